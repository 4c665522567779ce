/*
 * Settings screen that turns the passcode on and off and lets the user change it. Tapping the
 * checkbox opens PasscodeActivity in create mode when no passcode is active and in remove mode
 * when one is; the edit entry opens it in change mode. On each resume, the checkbox is set to
 * match the flag stored in the user_pref file.
 */
package drasara.uda.planroom.UI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import drasara.uda.planroom.R;

public class PrefsFragment extends PreferenceFragment{

    CheckBoxPreference passcodeActive;
    Preference editPasscode;
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        // Passcode state is read from the user_pref file as the strings true and false, not from
        // the checkbox's own saved value.
        prefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        // Casts the host to SettingsActivity, so this fragment must be shown inside one.
        if (((SettingsActivity) getActivity()).getSupportActionBar() != null) {
            ((SettingsActivity) getActivity()).getSupportActionBar().show();
        }

        passcodeActive = (CheckBoxPreference) getPreferenceManager().findPreference("passcode_active");
        editPasscode = getPreferenceManager().findPreference("passcode_edit");

        passcodeActive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                // A missing or false flag means no passcode exists yet, so the tap starts
                // creation; otherwise it starts removal, which first asks for the current
                // passcode.
                if(prefs.getString("passcode_active", null) == null || prefs.getString("passcode_active", null).equals("false")) {
                    intent.putExtra(PasscodeFragment.STATE_ARG, PasscodeFragment.STATE_PASSCODE_SET);

                } else {
                    intent.putExtra(PasscodeFragment.STATE_ARG, PasscodeFragment.STATE_PASSCODE_UNSET);

                }
                startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });

        editPasscode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                intent.putExtra(PasscodeFragment.STATE_ARG, PasscodeFragment.STATE_EDIT);
                startActivity(intent);

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume because PasscodeActivity changes the flag while this screen
        // is paused, and the checkbox must match it.
        prefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        if(prefs.getString("passcode_active", null) == null || prefs.getString("passcode_active", null).equals("false")) {
            passcodeActive.setChecked(false);

        } else {
            passcodeActive.setChecked(true);
        }

    }
}
