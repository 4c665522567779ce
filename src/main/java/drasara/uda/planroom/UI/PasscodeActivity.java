/*
 * Hosts a PasscodeFragment whose mode comes from the launching intent's extras.
 */
package drasara.uda.planroom.UI;

import android.support.v4.app.Fragment;

public class PasscodeActivity extends SingleFragmentActivity{
    @Override
    protected Fragment createFragment() {
        PasscodeFragment passcodeFragment = new PasscodeFragment();

        // The extra is read through toString, so the int 3 becomes "3" and then 3 (STATE_EDIT).
        String state = getIntent().getExtras().get(PasscodeFragment.STATE_ARG).toString();
        passcodeFragment.setState(Integer.parseInt(state));

        return passcodeFragment;
    }
}
