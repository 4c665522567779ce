/*
 * Runs a PIN screen in one of four modes: create a passcode, remove it, change it, or check it at
 * login. Each press of continue moves the flow one step, using confirming to tell a first entry
 * from a check and curPasscode as the value to compare against. The passcode and its on/off flag
 * are stored as strings in the user_pref shared preferences, and these are written only when a
 * create or remove is confirmed. On stop, the screen hides the keyboard and, except after a login,
 * asks the settings screen to refresh its passcode text.
 */
package drasara.uda.planroom.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import drasara.uda.planroom.R;

public class PasscodeFragment extends Fragment{

    /**
     * Key for the mode, used both as the intent extra that PasscodeActivity reads and in this
     * fragment's arguments.
     */
    public static final String STATE_ARG = "current_state";

    /**
     * UNSET removes the passcode once the current one is entered; SET creates one in two entries;
     * LOGIN checks the stored one; EDIT checks the current one and then switches to SET.
     */
    public static final int STATE_PASSCODE_UNSET = 0;
    public static final int STATE_PASSCODE_SET = 1;
    public static final int STATE_LOGIN = 2;
    public static final int STATE_EDIT = 3;

    /**
     * Set in onCreate and cleared in onStop, so it points at a fragment only between those two
     * calls.
     */
    public static PasscodeFragment passcodeFragment = null;

    boolean confirming;  // True if currently confirming pin number
    private int state;
    /**
     * The value compared against on confirm. It is loaded from prefs when a passcode is active, or
     * taken from the first entry in SET mode, and it stays 0 if neither happened.
     */
    private int curPasscode;

    EditText pinField;
    TextView prompt;
    Button cancelButton;
    Button continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passcodeFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.passcode_fragment, container, false);

        prompt = v.findViewById(R.id.prompt);
        pinField = v.findViewById(R.id.pinField);
        cancelButton = v.findViewById(R.id.cancelButton);
        continueButton = v.findViewById(R.id.continueButton);

        pinField.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard up so the PIN can be typed at once; cancel, success and onStop each
        // hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        // The arguments written by setState take priority over the field, so a fragment that is
        // created again keeps its mode.
        if(getArguments() != null) {
            state = getArguments().getInt(STATE_ARG);
        }

        final SharedPreferences prefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);

//        0 = Passcode Unset
//        1 = Passcode Set
//        2 = Login

        switch(state) {
            // Removing requires the current passcode, so this mode starts directly in confirm mode
            // against the stored value.
            case STATE_PASSCODE_UNSET:
                prompt.setText(getString(R.string.confirm_pin));
                // The stored passcode is parsed only when passcode_active holds the string true;
                // otherwise curPasscode keeps its default.
                if("true".equals(getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("passcode_active", null)))
                    curPasscode = Integer.parseInt(prefs.getString("passcode_pref", null));

                confirming = true;
                break;
            // Creating starts unconfirmed: the first entry becomes curPasscode and the second must
            // match it.
            case STATE_PASSCODE_SET:
                prompt.setText(getString(R.string.create_passcode));

                confirming = false;
                break;
            case STATE_EDIT:
                prompt.setText(getString(R.string.enter_current_passcode));
                if("true".equals(getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("passcode_active", null)))
                    curPasscode = Integer.parseInt(prefs.getString("passcode_pref", null));

                confirming = false;
                break;
            // LOGIN, and any other value, checks the entry against the stored passcode and offers
            // no cancel button.
            default:
                prompt.setText(getString(R.string.enter_pin));
                if("true".equals(getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("passcode_active", null)))
                    curPasscode = Integer.parseInt(prefs.getString("passcode_pref", null));

                cancelButton.setVisibility(View.GONE);

                confirming = true;
                break;
        }

        // When hosted by PasscodeActivity, the screen closes along with that activity; otherwise
        // it is popped off the back stack.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pinField.getWindowToken(),0);

                if(getActivity() instanceof PasscodeActivity) {
                    getActivity().onBackPressed();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press moves one step. For example, in SET mode entering 1234 stores it and
                // asks for confirmation; entering 1234 again saves it and closes the screen, while
                // any other entry of four or more characters shows the no-match toast and keeps
                // waiting.
                String pin = pinField.getText().toString();

                // In EDIT mode only equality with the current passcode is checked, before the
                // length rule. On a match, the same screen carries on as SET, so the new passcode
                // is entered twice.
                if(state == STATE_EDIT) {
                    if(pin.equals("") || Integer.parseInt(pin) != curPasscode) {
                        Toast.makeText(getActivity(), getString(R.string.incorrect_passcode), Toast.LENGTH_SHORT).show();
                    } else {
                        // We have now established that this user knew the original passcode
                        // Now we will set this as the new passcode
                        state = STATE_PASSCODE_SET;
                        prompt.setText(getString(R.string.create_passcode));

                        confirming = false;
                    }

                    pinField.setText("");
                } else if(pin.equals("") || pin.length() < 4) {
                    Toast.makeText(getActivity(), getString(R.string.invalid_passcode), Toast.LENGTH_SHORT).show();

                    pinField.setText("");
                } else {
                    if(confirming) {
                        // Compared as integers, so an entry of 0123 matches a stored 123; the
                        // length rule still stops 123 itself from being accepted.
                        if(Integer.parseInt(pin) != curPasscode) {
                            if(state == STATE_LOGIN)
                                Toast.makeText(getActivity(), getString(R.string.incorrect_passcode), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getActivity(), getString(R.string.toast_no_match), Toast.LENGTH_SHORT).show();


                        } else {
                            SharedPreferences prefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                            // Only SET and UNSET write prefs; a matching LOGIN entry just closes
                            // the screen.
                            if(state == STATE_PASSCODE_SET) {
                                // Save passcode as Shared Preference
                                prefs.edit().putString("passcode_pref", String.valueOf(curPasscode)).apply();

                                // Active passcode has been set
                                prefs.edit().putString("passcode_active", "true").apply();
                                Toast.makeText(getActivity(), getString(R.string.passcode_set_successful), Toast.LENGTH_SHORT).show();
                            } else if (state == STATE_PASSCODE_UNSET) {
                                // Remove passcode shared preference
                                prefs.edit().putString("passcode_pref", "").apply();

                                // Inactive passcode
                                prefs.edit().putString("passcode_active", "false").apply();
                                Toast.makeText(getActivity(), getString(R.string.passcode_removed), Toast.LENGTH_SHORT).show();
                            }

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(pinField.getWindowToken(),0);

                            if(getActivity() instanceof PasscodeActivity) {
                                getActivity().onBackPressed();
                            } else {
                                getFragmentManager().popBackStack();
                            }
                        }
                    } else {
                        // First entry of a new passcode, held only in memory until the confirming
                        // entry matches it.
                        curPasscode = Integer.parseInt(pin);

                        pinField.setText("");
                        prompt.setText(getString(R.string.confirm_pin));

                        confirming = true;
                    }
                }
            }
        });
        return v;
    }

    /**
     * Called by PasscodeActivity right after it constructs the fragment and before the fragment is
     * added.
     */
    public void setState(int stateIn) {
        state = stateIn;
        // Kept in the arguments too, so a fragment made anew keeps its mode.
        Bundle args = new Bundle();
        args.putInt(STATE_ARG, stateIn);
        setArguments(args);
    }


    @Override
    public void onStop() {

        // Hides the keyboard before the view goes away; the settings screen is refreshed for every
        // mode except LOGIN, since only the other modes can change the passcode.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pinField.getWindowToken(),0);

        if(SettingsFragment.settingsFragment != null)
            if(state != STATE_LOGIN)
                SettingsFragment.settingsFragment.setPasscodeText();

        // Cleared here so the static reference does not outlast the stopped screen.
        passcodeFragment = null;
        super.onStop();
    }
}
