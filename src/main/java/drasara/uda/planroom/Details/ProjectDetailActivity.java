package drasara.uda.planroom.Details;

import android.support.v4.app.Fragment;

import drasara.uda.planroom.UI.SingleFragmentActivity;

/**
 * Shows one project. ProjectDetailFragment reads the "id_project" extra from this activity's
 * intent.
 */
public class ProjectDetailActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ProjectDetailFragment();
    }
}
