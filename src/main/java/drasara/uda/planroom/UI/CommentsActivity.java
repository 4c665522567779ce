/*
 * Hosts a CommentsListFragment as this activity's single fragment.
 */
package drasara.uda.planroom.UI;

import android.support.v4.app.Fragment;

public class CommentsActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new CommentsListFragment();
    }
}
