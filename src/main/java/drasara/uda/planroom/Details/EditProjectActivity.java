/*
 * Hosts an EditProjectFragment through SingleFragmentActivity and closes with a bottom slide
 * animation.
 */
package drasara.uda.planroom.Details;

import android.support.v4.app.Fragment;

import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.SingleFragmentActivity;

/**
 * Activity that hosts the project edit fragment.
 */
public class EditProjectActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {

        return new EditProjectFragment();
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Called after super.onBackPressed() so that the transition applies to the activity's
        // exit.
        overridePendingTransition(R.anim.exit_to_bottom, R.anim.enter_from_bottom);
    }
}
