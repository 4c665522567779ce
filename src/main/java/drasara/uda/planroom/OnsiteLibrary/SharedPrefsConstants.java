package drasara.uda.planroom.OnsiteLibrary;

/**
 * A key that maps all of the shared preferences in the app.
 */

public class SharedPrefsConstants {

    public final static String SHARED_PREFS_NAME = "OnSiteSharedPreferences";


    public final static String USER_ID_KEY = "ID";
    public final static String EMAIL_KEY = "EMAIL";



}
