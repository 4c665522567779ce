/*
 * Picks the hosted fragment from the launching intent: an EditContactFragment if an isUser extra
 * is present, whatever its value, otherwise a ContactDetailFragment. Back plays a right-exit
 * animation.
 */
package drasara.uda.planroom.Details;

import android.support.v4.app.Fragment;

import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.SingleFragmentActivity;

public class ContactDetailActivity extends SingleFragmentActivity {

    EditContactFragment editContactFragment;

    @Override
    protected Fragment createFragment() {
        if (getIntent().hasExtra("isUser")){
            editContactFragment = new EditContactFragment();
            return editContactFragment;
        } else {
            return new ContactDetailFragment();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.exit_to_right, R.anim.enter_from_left);
    }
}
