/*
 * Shows the settings screen: the stored user name and a row that toggles the passcode, both read
 * from the "user_pref" preferences file. onCreate publishes the live instance through the static
 * settingsFragment field and onStop clears it. Tapping the passcode row picks a PasscodeFragment
 * mode from whether "passcode_pref" holds a non-empty string, reveals its container and slides
 * that fragment in on the back stack. setPasscodeText refreshes the row's label from the same
 * check. logout asks for confirmation, opens LoginActivity, removes the stored user name and drops
 * the call log, folder file and contact tables.
 */
package drasara.uda.planroom.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import drasara.uda.planroom.R;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.FolderFileLab;

public class SettingsFragment extends Fragment
{
    View view;
    /**
     * Non-null only between onCreate and onStop, so any caller must check it for null before use.
     */
    public static SettingsFragment settingsFragment;
    TextView activeText;
    Switch passcodeSwitch;
    SharedPreferences prefs;
    TextView passcodeSetText;

    public SettingsFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        settingsFragment = this;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.settings, container, false);

        passcodeSwitch = (Switch) view.findViewById (R.id.passcodeSwitch);

        TextView userNameText = (TextView) view.findViewById (R.id.userNameText);
        SharedPreferences userPrefs = getActivity().getSharedPreferences ("user_pref", Context.MODE_PRIVATE);
        // The user name is stored under the key "user_pref", the same name as the file; a missing
        // key yields null, which TextView shows as empty text.
        String userName = userPrefs.getString ("user_pref", null);
        userNameText.setText (userName);

        passcodeSetText = (TextView) view.findViewById (R.id.passcodeText);

        // The same preferences file as userPrefs above.
        prefs = getActivity ().getSharedPreferences ("user_pref", Context.MODE_PRIVATE);

        // Needs both prefs and passcodeSetText to be assigned first, which is why it comes after
        // the two lines above.
        setPasscodeText ();

        view.findViewById (R.id.passCodeLayout).setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {

                PasscodeFragment passcodeFragment = new PasscodeFragment ();
                Bundle args = new Bundle ();

                // A stored passcode is removed, otherwise a new one is set
                if (prefs.getString ("passcode_pref", null) != null && !prefs.getString ("passcode_pref", null).equals (""))
                {
                    args.putInt(PasscodeFragment.STATE_ARG, PasscodeFragment.STATE_PASSCODE_UNSET);
                }
                else
                {
                    args.putInt(PasscodeFragment.STATE_ARG, PasscodeFragment.STATE_PASSCODE_SET);
                }

                // The container is made visible if it is not, so the fragment placed in it below
                // can be seen.
                if (!(view.findViewById (R.id.passcodeContainer).getVisibility () == View.VISIBLE))
                    view.findViewById (R.id.passcodeContainer).setVisibility (View.VISIBLE);

                passcodeFragment.setArguments (args);

                FragmentManager fm = getActivity ().getSupportFragmentManager ();
                // Added to the back stack, so Back removes the PasscodeFragment and returns to
                // this screen.
                fm.beginTransaction ().setCustomAnimations (R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace (R.id.passcodeContainer, passcodeFragment)
                        .addToBackStack(null)
                        .commit ();

            }
        });

        return view;
    }

    /**
     * A null or empty "passcode_pref" counts as no passcode, the same test the row's click
     * listener uses, so the label and the mode it opens agree.
     */
    public void setPasscodeText ()
    {
        if (prefs.getString ("passcode_pref", null) != null && !prefs.getString ("passcode_pref", null).equals (""))
        {
            passcodeSetText.setText (getString (R.string.turn_passcode_off));
        }
        else
        {
            passcodeSetText.setText (getString (R.string.turn_passcode_on));
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
        ((MainActivity)getActivity ()).setActionBarTitle (getString (R.string.settings));
    }

    private void logout()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle (getString (R.string.are_you_sure_you_want_to_logout));
        builder.setNegativeButton (getString (R.string.no), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                dialog.dismiss();

            }
        });
        builder.setPositiveButton (getString (R.string.yes), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();

                SharedPreferences prefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                // Only the "user_pref" key is removed, so other entries in the same file, such as
                // "passcode_pref", remain.
                prefs.edit().remove("user_pref").apply();

                // Each table is dropped through its lab's instance from get(Context).
                CallLogLab.get(getContext()).dropCallLogTable();
                FolderFileLab.get(getContext()).dropFolderFileTable();
                ContactLab.get(getContext()).dropContactTable();

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show() ;

    }

    @Override
    public void onStop ()
    {
        settingsFragment = null;
        super.onStop ();
    }
}
