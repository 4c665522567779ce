package drasara.uda.planroom.Utilities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class PlanroomApplication extends Application {

    public static ArrayList<String> userProjectIds;

	@Override
	public void onCreate() {
		super.onCreate();

        Fabric.with(this, new Crashlytics());

        Picasso.Builder builder = new Picasso.Builder(this);

        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		
		builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));
		Picasso built = builder.build();
		built.setLoggingEnabled(true);
		Picasso.setSingletonInstance(built);

	}
	
	/**
     * Constants for used names for shared preferences
     * Use these to find shared preferences
     */
    public static class Preferences {
                    
        // Preference for username for API functions
        public static final String USER_PREF = "user_pref";
        // Preference for password for API functions
        public static final String PASSWORD_PREF = "password_pref";
        // Preference for user ID from login
        public static final String ID_PREF = "id_pref";
        // Preference for user name from login
        public static final String FULL_NAME_PREF = "full_name_pref";
        // Preference storing last time the files were refreshed
        public static final String LAST_REFRESHED = "files_last_refreshed";
        // Preference for last refreshed.
        public static final String DATE_PREF = "files_last_refreshed";

		public static final String COMPANY_NAME_PREF = "company_name_pref";
        //Preference for passcode from lock screen
        public static final String PASSCODE_PREF = "passcode_pref";
    }

    /**
     * Get the authentication info from shared preferences to create the HTTP client.
     * @param context context used to read the shared preferences
     * @return AsyncHttpClient with authentication.
     */
    @Deprecated
    public static AsyncHttpClient createClient(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        String userPref = preferences.getString(Preferences.USER_PREF, null);
        String passwordPref = preferences.getString(Preferences.PASSWORD_PREF, null);

        AsyncHttpClient client = new AsyncHttpClient();

        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        client.addHeader("apikey", COLAPI.API_KEY);
        client.setBasicAuth(userPref, passwordPref);

        return client;
    }

    /**
     * Old API Stuff/Addresses
     */
    @Deprecated
    public static class COLAPI {
        public static final String BASE_URL = "http://planhub.example:8080/";
        public static final String OLD_BASE_URL = "http://www.planhub.example/service/onsite.asmx";
        public static final String API_KEY = "YOUR_API_KEY";
        public static final String FILES = "api/Files";
        public static final String CONTACTS = "api/Contacts";
    }

	public static class ImageURL {

        // Prefix for large images
        @Deprecated
        public static final String LARGE_IMAGE = "http://files.planhub.example/picture/PREVIEW/";
        // Prefix for tiny images
        @Deprecated
        public static final String TINY_IMAGE = "http://files.planhub.example/picture/TINY/";
		// Profile image prefix
		public static final String PROFILE_IMAGE_LARGE = "http://www.planhub.example/callProfileImageLarge/";

        // Gallery image prefix
        public static final String GALLERY_SM = "http://img.planhub.example/THUMB/SM/";
        public static final String GALLERY_MEDIUM = "http://img.planhub.example/THUMB/MD/";
        public static final String GALLERY_FULL = "http://img.planhub.example/THUMB/FL/";

	}
	
}
