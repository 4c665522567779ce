package drasara.uda.planroom.UI;

import android.support.v4.app.Fragment;

/**
 * This represents the Activity that shows the user all of the archived projects they have.
 */


public class ArchiveProjectsActivity extends SingleFragmentActivity {

    //When this activity is created it holds the ArchiveProjectsFragment so we can see the UI of the layout
    @Override
    protected Fragment createFragment() {
        // Returns a new ArchiveProjectsFragment each time it is called.
        return new ArchiveProjectsFragment();
    }
}
