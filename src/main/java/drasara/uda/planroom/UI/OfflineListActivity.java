/*
 * Activity whose single hosted fragment is a new OfflineListFragment, supplied through
 * createFragment.
 */
package drasara.uda.planroom.UI;

import android.support.v4.app.Fragment;

public class OfflineListActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new OfflineListFragment();
    }
}
