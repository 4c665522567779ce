package drasara.uda.planroom.UI;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the preferences. PrefsFragment is a platform PreferenceFragment, so it goes through the
 * platform fragment manager.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
        }
    }
}
