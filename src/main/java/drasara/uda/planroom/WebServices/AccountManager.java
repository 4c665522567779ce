/*
 * Groups account web-service calls: the sign-up and user-update services are ColWebService
 * subclasses whose overrides only delegate to the base class, and userLoggedIn stores the login in
 * shared preferences.
 */
package drasara.uda.planroom.WebServices;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import drasara.uda.planroom.OnsiteLibrary.ColWebService;

public class AccountManager {

    /**
     * Each manager owns one of each service, created eagerly by its constructor.
     */
    public AccountCreator creator;
    public AccountAdjustment adjuster;

    public AccountManager() {
        creator = new AccountCreator();
        adjuster = new AccountAdjustment();
    }

    /**
     * The EMAIL and ID keys are written with apply(), which updates memory at once and writes to
     * disk in the background.
     */
    public boolean userLoggedIn(String email, String id, Context context) {

        SharedPreferences pref = context.getSharedPreferences("OnSiteSharedPreferences", Context.MODE_PRIVATE);

        //Edit shared preferences
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("EMAIL", email);
        editor.putString("ID", id);
        editor.apply();

        // The result is the constant false, whatever the input.
        return false;
    }


    // *** ACCOUNT CREATOR *** //

    public class AccountCreator extends ColWebService {

        /**
         * The inner classes are non-static, so an instance needs an enclosing AccountManager, as
         * the constructor supplies.
         */
        AccountCreator() {
            super("UserSignUp_V2");
        }

        @Override
        public void setParameters(Map<String, String> parameters) {
            super.setParameters(parameters);
        }

        @Override
        public String execute() {
            return super.execute();
        }
    }


    // *** ACCOUNT ADJUSTMENT *** //

    public class AccountAdjustment extends ColWebService {

        AccountAdjustment() {
            super("updateUser");
        }

        @Override
        public void setParameters(Map<String, String> parameters) {
            super.setParameters(parameters);
        }

        @Override
        public String execute() {
            return super.execute();
        }
    }
}
