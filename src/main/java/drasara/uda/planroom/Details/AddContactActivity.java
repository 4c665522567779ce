/*
 * Hosts an AddContactFragment through SingleFragmentActivity, and on back plays the exit_to_bottom
 * and enter_from_bottom animations instead of the default transition.
 */
package drasara.uda.planroom.Details;

import android.support.v4.app.Fragment;

import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.SingleFragmentActivity;

public class AddContactActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new AddContactFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.exit_to_bottom, R.anim.enter_from_bottom);

    }
}
