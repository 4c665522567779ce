package drasara.uda.planroom.Details;

import android.support.v4.app.Fragment;

import drasara.uda.planroom.UI.SingleFragmentActivity;

/**
 * Shows one call log. CallLogDetailFragment reads the "log_id" and "contact_id" extras from this
 * activity's intent.
 */
public class CallLogDetailActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new CallLogDetailFragment();
    }
}
