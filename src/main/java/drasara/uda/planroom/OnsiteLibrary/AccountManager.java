/*
 * Saves the signed-in user's email and id to a private preferences file, and holds two
 * ColWebService subclasses for separate remote operations. Each subclass's setParameters only
 * forwards to the base class, so a caller sets a parameter map first and then runs the inherited
 * execute.
 */
package drasara.uda.planroom.OnsiteLibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class AccountManager {

    public AccountCreator creator = new AccountCreator();
    public AccountAdjustment adjuster = new AccountAdjustment();


    /**
     * Stores the logged in user's email and id in shared preferences.
     */
    public boolean userLoggedIn(String username, String id, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                SharedPrefsConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SharedPrefsConstants.EMAIL_KEY, username);
        editor.putString(SharedPrefsConstants.USER_ID_KEY, id);
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a read right after this call already sees the new email and id.
        editor.apply();

        return false;
    }

    private class AccountCreator extends ColWebService {

        AccountCreator() {
            super("UserSignUp_V2");
        }

        @Override
        public void setParameters(Map<String, String> parameters) {
            super.setParameters(parameters);

        }
    }


    private class AccountAdjustment extends ColWebService {

        AccountAdjustment() {
            super("UPDATEUSER");
        }

        @Override
        public void setParameters(Map<String, String> parameters) {
            super.setParameters(parameters);
        }

    }
}
