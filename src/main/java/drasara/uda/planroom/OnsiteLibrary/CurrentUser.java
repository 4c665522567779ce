/*
 * Keeps one shared record of the signed-in user's profile, subscription level and app flags,
 * stored in the preferences file named by CurrentUserPrefs. updateSettings loads the fields, and
 * when the device is online it also verifies the user on a background thread through
 * VerifyUserV3Service. That login rewrites the fields and saves them back. updateSettingsNoRefresh
 * does only the load. isOnline combines the user's offline switch with the device's network state,
 * and toContact copies the reloaded fields into a Contact and writes it to the database.
 */
package drasara.uda.planroom.OnsiteLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

/**
 * A class to keep track of the current user and some information about them
 */
public class CurrentUser {

    /**
     * The only instance, created eagerly. The private constructor stops other code from creating
     * more, so every caller reads and writes the same fields.
     */
    public static CurrentUser currentUser = new CurrentUser();


    // The appropriate information for the current user as well as their subscriptions
    public String id, firstName, lastName, displayName, middleInitial, companyName, streetAddress, city, zip;
    public String state, field, country, username, password, icon, passcode, website, phone, mobile, fax;
    /**
     * This is a Boolean object, so it stays null until one of the load methods runs. saveSettings
     * unboxes it and throws NullPointerException if it is called before any load.
     */
    public Boolean passcodeActive;
    /**
     * When true, isOnline returns false whatever the network state, which also keeps
     * updateSettings from starting a refresh.
     */
    public Boolean offline = false;

    public static final int MIN_PRO_FEATURE_LEVEL = 2;
    public static final int MIN_OFFLINE_LEVEL = 1;
    /**
     * This is 0 when the preferences file has no stored level.
     */
    public int level;

    // Name of the app sent to the web service when the user is verified
    public String appName;

    // Will determine whether or not the current user gets notifications sent to their device
    public Boolean notifcationsActive = true;

    private CurrentUser() {}

    /**
     * Updated the current user to all the settings that are stored in shared preferences files,
     * then refreshes them from the web service when online.
     */
    public void updateSettings(final Context context) {
        // Each missing key falls back to an empty string, false or 0, so on first run the string
        // fields are empty rather than null. appName is not loaded here and keeps its in-memory
        // value.
        final SharedPreferences settings = context.getSharedPreferences(CurrentUserPrefs.USERPREFS, Context.MODE_MULTI_PROCESS);
        id = settings.getString(CurrentUserPrefs.ID, "");
        firstName = settings.getString(CurrentUserPrefs.FIRST_NAME, "");
        lastName = settings.getString(CurrentUserPrefs.LAST_NAME, "");
        displayName = settings.getString(CurrentUserPrefs.DISPLAY_NAME, "");
        middleInitial = settings.getString(CurrentUserPrefs.MIDDLE_INITIAL, "");
        companyName = settings.getString(CurrentUserPrefs.COMPANY_NAME, "");
        streetAddress = settings.getString(CurrentUserPrefs.STREET_ADDRESS, "");
        city = settings.getString(CurrentUserPrefs.CITY, "");
        zip = settings.getString(CurrentUserPrefs.ZIP, "");
        state = settings.getString(CurrentUserPrefs.STATE, "");
        field = settings.getString(CurrentUserPrefs.FIELD, "");
        country = settings.getString(CurrentUserPrefs.COUNTRY, "");
        username = settings.getString(CurrentUserPrefs.USERNAME, "");
        website = settings.getString(CurrentUserPrefs.WEBSITE, "");
        phone = settings.getString(CurrentUserPrefs.PHONE, "");
        mobile = settings.getString(CurrentUserPrefs.MOBILEPHONE, "");
        fax = settings.getString(CurrentUserPrefs.FAX, "");
        password = settings.getString(CurrentUserPrefs.PASSWORD, "");
        icon = settings.getString(CurrentUserPrefs.ICON, "");
        passcode = settings.getString(CurrentUserPrefs.PASSCODE, "");
        level = settings.getInt(CurrentUserPrefs.SUBSCRIPTION_LEVEL, 0);
        passcodeActive = settings.getBoolean(CurrentUserPrefs.PASSCODE_ACTIVE, false);
        offline = settings.getBoolean(CurrentUserPrefs.OFFLINE_MODE, false);
        // This literal matches CurrentUserPrefs.NOTIFICATIONS, the key saveSettings writes. A
        // missing entry leaves notifications on.
        notifcationsActive = settings.getBoolean("notifications", true);

        // Do they have the latest updated information?
        if (isOnline(context)) {
            if (appName == null || appName.equals("")) {
                setAppName(AppNames.TODO);
            }

            // Refresh the subscription based on if they are connected or not
            AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
                // The network call runs here, off the calling thread. The task returns null and
                // defines no onPostExecute, so the caller gets no signal when the fields change.
                @Override
                protected String doInBackground(String... args) {
                    // Create service to update the information of the current user
                    VerifyUserV3Service userInfoService
                            = new VerifyUserV3Service(username, password, appName, context);

                    // executeLogin reloads with updateSettingsNoRefresh, not updateSettings, so
                    // this refresh does not start another one. On a parsed response it overwrites
                    // the fields and saves them.
                    userInfoService.executeLogin();

                    return null;
                }
            };

            // AsyncTask expects execute to be invoked on the main thread, so an online
            // updateSettings call has to come from there. execute returns at once.
            task.execute();
        }
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }


    /**
     * Works just like {@link CurrentUser#updateSettings(android.content.Context)}, except without
     * an async task.
     * @param context
     */
    public void updateSettingsNoRefresh(Context context) {
        // Loads exactly what updateSettings loads but skips the online refresh, so the background
        // verification can call it without starting another refresh.
        SharedPreferences settings = context.getSharedPreferences(CurrentUserPrefs.USERPREFS, 
                Context.MODE_MULTI_PROCESS);
        id = settings.getString(CurrentUserPrefs.ID, "");
        firstName = settings.getString(CurrentUserPrefs.FIRST_NAME, "");
        lastName = settings.getString(CurrentUserPrefs.LAST_NAME, "");
        displayName = settings.getString(CurrentUserPrefs.DISPLAY_NAME, "");
        middleInitial = settings.getString(CurrentUserPrefs.MIDDLE_INITIAL, "");
        companyName = settings.getString(CurrentUserPrefs.COMPANY_NAME, "");
        streetAddress = settings.getString(CurrentUserPrefs.STREET_ADDRESS, "");
        city = settings.getString(CurrentUserPrefs.CITY, "");
        zip = settings.getString(CurrentUserPrefs.ZIP, "");
        state = settings.getString(CurrentUserPrefs.STATE, "");
        field = settings.getString(CurrentUserPrefs.FIELD, "");
        country = settings.getString(CurrentUserPrefs.COUNTRY, "");
        username = settings.getString(CurrentUserPrefs.USERNAME, "");
        website = settings.getString(CurrentUserPrefs.WEBSITE, "");
        phone = settings.getString(CurrentUserPrefs.PHONE, "");
        mobile = settings.getString(CurrentUserPrefs.MOBILEPHONE, "");
        fax = settings.getString(CurrentUserPrefs.FAX, "");
        password = settings.getString(CurrentUserPrefs.PASSWORD, "");
        icon = settings.getString(CurrentUserPrefs.ICON, "");
        passcode = settings.getString(CurrentUserPrefs.PASSCODE, "");
        level = settings.getInt(CurrentUserPrefs.SUBSCRIPTION_LEVEL, 0);
        passcodeActive = settings.getBoolean(CurrentUserPrefs.PASSCODE_ACTIVE, false);
        offline = settings.getBoolean(CurrentUserPrefs.OFFLINE_MODE, false);
        notifcationsActive = settings.getBoolean("notifications", true);
    }

    /**
     * Writes every field back under the CurrentUserPrefs keys. apply updates memory at once and
     * writes the file in the background, so this method returns before the disk write finishes.
     */
    public void saveSettings(Context context) {
        SharedPreferences settings = context.getSharedPreferences(CurrentUserPrefs.USERPREFS, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CurrentUserPrefs.ID, id);
        editor.putString(CurrentUserPrefs.FIRST_NAME, firstName);
        editor.putString(CurrentUserPrefs.LAST_NAME, lastName);
        editor.putString(CurrentUserPrefs.DISPLAY_NAME, displayName);
        editor.putString(CurrentUserPrefs.MIDDLE_INITIAL, middleInitial);
        editor.putString(CurrentUserPrefs.COMPANY_NAME, companyName);
        editor.putString(CurrentUserPrefs.STREET_ADDRESS, streetAddress);
        editor.putString(CurrentUserPrefs.CITY, city);
        editor.putString(CurrentUserPrefs.ZIP, zip);
        editor.putString(CurrentUserPrefs.STATE, state);
        editor.putString(CurrentUserPrefs.FIELD, field);
        editor.putString(CurrentUserPrefs.COUNTRY, country);
        editor.putString(CurrentUserPrefs.USERNAME, username);
        editor.putString(CurrentUserPrefs.WEBSITE, website);
        editor.putString(CurrentUserPrefs.PHONE, phone);
        editor.putString(CurrentUserPrefs.MOBILEPHONE, mobile);
        editor.putString(CurrentUserPrefs.FAX, fax);
        editor.putString(CurrentUserPrefs.PASSWORD, password);
        editor.putString(CurrentUserPrefs.ICON, icon);
        editor.putString(CurrentUserPrefs.PASSCODE, passcode);
        editor.putInt(CurrentUserPrefs.SUBSCRIPTION_LEVEL, level);
        editor.putBoolean(CurrentUserPrefs.PASSCODE_ACTIVE, passcodeActive);
        editor.putBoolean(CurrentUserPrefs.OFFLINE_MODE, offline);
        editor.putBoolean(CurrentUserPrefs.NOTIFICATIONS, notifcationsActive);
        editor.apply();
    }

    /**
     * Returns true only when the offline switch is off and the device has an active network. It
     * does not check that the web service can be reached.
     */
    public boolean isOnline(Context context) {

        final ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no default network is active. A network that is
        // present but not yet connected gives a non-null value and counts as online here.
        final NetworkInfo ni = cm.getActiveNetworkInfo();

        // If they have offline turned on then they are offline or if there is not a network
        // connection.
        if (offline || ni == null) {
            // The offline switch is checked together with the network, so a user with offline on
            // gets false even on a working connection.
            return false;
        }

        return true;

    }

    /**
     * Reloads the fields first so the contact reflects the last saved settings, and when online
     * this also starts the background refresh. id becomes the contact's ColId and middleInitial
     * its middle name. updateItem writes the row before the contact is returned.
     */
    public Contact toContact(Context context, SQLiteDatabase db) {

        updateSettings(context);

        Contact contact = new Contact();

        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        contact.setMiddleName(middleInitial);
        contact.setDisplayName(displayName);
        contact.setCompany(companyName);
        contact.setStreetAddress(streetAddress);
        contact.setCity(city);
        contact.setState(state);
        contact.setZip(zip);
        contact.setCountry(country);
        contact.setWebsite(website);
        contact.setPhone(phone);
        contact.setMobile(mobile);
        contact.setFax(fax);
        contact.setIcon(icon);
        contact.setColId(id);

        // Update the DB's copy of the contact.
        contact.updateItem(db);

        return contact;

    }

    /**
     * Categories for the user's line of work. The trailing comma after Other is allowed in Java.
     */
    public enum FieldType {
        Architect,
        Attorney,
        Builder,
        Company,
        ConstructionManagement,
        Consultant,
        Contractor,
        DesignBuild,
        Developer,
        Engineer,
        GeneralContractor,
        Lender,
        Owner,
        Realtor,
        Remodeler,
        Subcontractor,
        Supplier,
        Vendor,
        Other,

    };

    /**
     * USERPREFS is the file name and the rest are keys within it. Renaming a key leaves settings
     * already saved under the old name unread, so existing users would load empty or default
     * values.
     */
    public class CurrentUserPrefs {
        public static final String USERPREFS = "user_prefs",
                                   ID =  "id",
                                   FIRST_NAME = "firstName",
                                   LAST_NAME = "lastName",
                                   DISPLAY_NAME = "displayName",
                                   MIDDLE_INITIAL = "middleInitial",
                                   COMPANY_NAME = "companyName",
                                   STREET_ADDRESS = "streetAddress",
                                   CITY = "city",
                                   ZIP = "zip",
                                   STATE = "state",
                                   FIELD = "field",
                                   COUNTRY = "country",
                                   USERNAME = "username",
                                   WEBSITE = "website",
                                   PHONE = "phone",
                                   MOBILEPHONE = "mobile",
                                   FAX = "fax",
                                   PASSWORD = "password",
                                   ICON = "icon",
                                   PASSCODE = "passcode",
                                   SUBSCRIPTION_LEVEL = "sub",
                                   PASSCODE_ACTIVE = "passcodeActive",
                                   OFFLINE_MODE = "OFFLINE_MODE",
                                   NOTIFICATIONS = "notifications";
    }

}
