// Stand-in for the Flurry analytics agent, written for this project: the static calls the app makes;
// nothing is sent, events are only written to the log when logging is on.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;
    private static boolean logEvents;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init");
    }

    public static void setUserId(String userId) {
        log("user " + userId);
    }

    public static void onStartSession(Context context) {
        log("session start");
    }

    public static void onEndSession(Context context) {
        log("session end");
    }

    public static void logEvent(String eventId) {
        if (logEvents) {
            log("event " + eventId);
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.v(TAG, message);
        }
    }
}
