/*
 * Login form that checks the entered email and password, prepares local tables, and saves the
 * password and refresh times. It then hands both values to the hosting LoginActivity to download
 * data. The login button and the Enter key both run login. The create-account link swaps in
 * CreateAccountFragment, and the recover-password link sends the email to a recovery service on a
 * background thread. login casts getActivity to LoginActivity, so this fragment must be hosted
 * there.
 */
package drasara.uda.planroom.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import drasara.uda.planroom.OnsiteLibrary.RecoverPasswordService;
import drasara.uda.planroom.R;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.FolderFileLab;

public class LoginFragment extends Fragment {

    private Button mLoginButton;
    private TextView createAccount;
    private TextView recoverPassword;
    private EditText mEmailEdit, mPasswordEdit;
    private String mUser, mPassword;
    private boolean firstRun;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login_fragment, container, false);

        mPasswordEdit = (EditText) view.findViewById(R.id.password_edit_login);
        mPasswordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Only the key-down of Enter runs login and is consumed, so one press runs login once.
        // Every other key and action returns false and is handled normally.
        mPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            login();
                            return true;
                    }
                }
                return false;
            }
        });

        mEmailEdit = (EditText) view.findViewById(R.id.email_edit_login);
        mEmailEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mLoginButton = (Button) view.findViewById(R.id.login_button_login);
        createAccount=(TextView)view.findViewById(R.id.createAccount);
        recoverPassword=(TextView)view.findViewById(R.id.recoverPassword);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left, R.anim.exit_to_right, R.anim.enter_from_left)
                        .replace(R.id.loginFragContainer, new CreateAccountFragment()).addToBackStack(null).commit();
            }
        });

        recoverPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = mEmailEdit.getText().toString();
                // An empty email shows a toast and sends no request.
                if(email.equals("")){
                    Toast.makeText(getActivity(), getString(R.string.email_required_recovery), Toast.LENGTH_LONG).show();
                }
                else {
                    // The answer may come after the user has left this screen.
                    final Context context = getActivity().getApplicationContext();
                    AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {

                            // Runs off the main thread. The service gets the email under the
                            // "userName" parameter, and its response string is returned to
                            // onPostExecute.
                            RecoverPasswordService recoverPasswordService = new RecoverPasswordService();
                            Map<String, String> parameters = new HashMap<>();
                            parameters.put("userName", email);
                            recoverPasswordService.setParameters(parameters);

                            return recoverPasswordService.execute();
                        }

                        @Override
                        public void onPostExecute(String back) {

                            // Any response containing "SUCCESS" shows the check-email toast; every
                            // other response produces no message.
                            if(back.contains("SUCCESS")){
                                Toast.makeText(context, context.getString(R.string.check_email), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    async.execute();
                }
            }
        });

        return view;
    }

    /**
     * Trace: with an email entered and an empty password, the first three checks pass but
     * mPasswordEdit.length() is 0. The no-password toast is then shown, and nothing is stored or
     * downloaded.
     */
    public void login() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard before validation starts.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Cleared before any check, so a failed validation also leaves the flag false.
        LoginActivity.isSuccessfulDownload=false;
            // Email is checked before password. For each field, null and empty text give the same
            // toast.
            if (mEmailEdit.getText() != null) {
                if (mEmailEdit.getText().length() > 0) {
                    if (mPasswordEdit.getText() != null) {
                        if (mPasswordEdit.length() > 0) {
                            ProgressDialog progress = new ProgressDialog(getActivity());
                            String message2 = getResources().getString(R.string.verifying_password);
                            progress.setMessage(message2);
                            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // The user cannot dismiss this dialog with Back or an outside tap
                            // while the login runs.
                            progress.setCancelable(false);
                            progress.setCanceledOnTouchOutside(false);
                            progress.show();
                            // These local table calls run on the main thread and finish before
                            // downloadData starts.
                            FolderFileLab.get(getActivity()).setParentCurrent(-1);
                            CallLogLab.get(getActivity()).initializeCallLogTable();
                            FolderFileLab.get(getActivity()).initializeFolderFileTable();
                            ContactLab.get(getActivity()).initializeContactTable();
                            SharedPreferences prefs = getActivity().getSharedPreferences("user_pref", Activity.MODE_PRIVATE);
                            // Only the password is saved here. The next LoginActivity start reads
                            // "password_pref" together with "user_pref" for its auto sync.
                            prefs.edit().putString("password_pref", mPasswordEdit.getText().toString()).apply();
                            // Pattern: four-digit year, month and day, a literal T, then hours,
                            // minutes, seconds and milliseconds, all in UTC. The same string is
                            // stored for files and contacts, and it is written before the download
                            // runs.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String format= dateFormat.format(new Date());
                            prefs.edit().putString(LoginActivity.FILES_LAST_REFRESHED, format).apply();
                            prefs.edit().putString(LoginActivity.CONTACTS_LAST_REFRESHED, format).apply();

                            ((LoginActivity) getActivity()).downloadData(progress, mEmailEdit.getText().toString(), mPasswordEdit.getText().toString());


                        } else {

                            String message = getString(R.string.no_password_entered);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        String message = getString(R.string.no_password_entered);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } else {

                    String message = getString(R.string.no_email_entered);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                String message = getString(R.string.no_email_entered);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
    }


}
