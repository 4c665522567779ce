/*
 * Entry screen that hosts the login fragments and starts syncing projects at once when a user name
 * is already saved. onCreate reads the saved credentials and the last file refresh time, then
 * shows a progress dialog and calls the two refresh services. Only after that does it place
 * LoginFragment in the container. LoginFragment calls downloadData for a manual login. The static
 * isSuccessfulDownload flag is shared: this class sets it to true on auto sync and LoginFragment
 * resets it to false.
 */
package drasara.uda.planroom.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;

public class LoginActivity extends AppCompatActivity {


    /**
     * Preference keys in "user_pref". LoginFragment writes the files and contacts keys at login,
     * and onCreate reads the files key.
     */
    public static final String FILES_LAST_REFRESHED = "files_last_refreshed";
    public static final String CONTACTS_LAST_REFRESHED = "contacts_last_refreshed";
    public static final String CALLLOGS_LAST_REFRESHED = "logs_last_refreshed";

    public static final String QUICK_LOGIN = "quick_login";
    public static boolean isSuccessfulDownload = false;
    public LoginFragment loginFragment;
    public CreateAccountFragment createAccountFragment;

    @Override
    public void onBackPressed() {

            // Asks before leaving. Yes finishes this activity and every activity below it in the
            // task with the same affinity, then runs the normal back handling. No has a null
            // listener, so it only closes the dialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.are_you_sure_you_want_to_exit_the_app))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginActivity.super.finishAffinity();
                            LoginActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each start of the app asks for the passcode again.
        MainActivity.hidePasscode = false;
        SharedPreferences prefs = this.getSharedPreferences("user_pref", Activity.MODE_PRIVATE);
        String user = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);
        String lastRefreshed=prefs.getString(FILES_LAST_REFRESHED, null);

        // Auto sync runs only for a saved user name that is non-null and non-empty; the password
        // and timestamp may still be null here. The login form is shown in either case.
        if ((user != null) && (user.length() > 0)) {
            isSuccessfulDownload = true;
            ProgressDialog progress=new ProgressDialog(this);
            progress.setIndeterminate(true);
            String message = "Welcome back!\nSyncing Projects from Construction Online";
            progress.setMessage(message);
            progress.show();
            Services.refreshProjects(this, user, password, lastRefreshed, false, true, progress);
            // The archive refresh uses the application context and is given no dialog.
            Services.refreshProjectsArchive(getApplicationContext(),user, password, lastRefreshed, null, null, true );
        }
        setContentView(R.layout.login_screen);
        getSupportFragmentManager().beginTransaction().replace(R.id.loginFragContainer, new LoginFragment()).setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left).commit();
    }
    /**
     * Called by LoginFragment.login after it has stored the password and refresh times; the
     * progress dialog shown there is passed on to downloadAll.
     */
    public void downloadData(ProgressDialog progress, String emailInput, String passwordInput) {
        Services.downloadAll(this, emailInput, passwordInput, progress);
        }


}
