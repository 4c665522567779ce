/*
 * Fetches three lookup lists from SOAP web services and stores them in singleton labs. Each public
 * method starts a thread that makes the blocking call and parses the returned JSON array into
 * model objects. It then hands a store step to finish, which runs on the activity's UI thread:
 * finish stores the list, then starts the optional intent, then dismisses the optional dialog. A
 * parse failure yields null, and the intent and dialog steps still run after it.
 */
package drasara.uda.planroom.WebServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import drasara.uda.planroom.Objects.ContactType;
import drasara.uda.planroom.Objects.Country;
import drasara.uda.planroom.Objects.MobileProvider;
import drasara.uda.planroom.OnsiteLibrary.ColWebService;
import drasara.uda.planroom.OnsiteLibrary.CountryListCallable;
import drasara.uda.planroom.labs.ContactTypeLab;
import drasara.uda.planroom.labs.CountryLab;
import drasara.uda.planroom.labs.MobileProviderLab;

/**
 * Loads the country, contact type and mobile provider lists the spinners show. Each web service
 * answers with a JSON array as its string result. A failed call leaves the lab as it was.
 * The work runs on a new thread each time, because the calls block. The context must be an
 * Activity.
 */
public class SpinnerServices {

    /**
     * Loads the countries with no screen to start and no dialog to close.
     */
    public static void downloadCountriesTest(Context context) {
        downloadCountries(context, null, null);
    }

    /**
     * The same flow for contact types, which never has an intent or a dialog.
     */
    public static void getContactTypesTest(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ContactType> types = parseContactTypes(new SpinnerCall("getContactTypes").call());
                finish((Activity) context, new Runnable() {
                    @Override
                    public void run() {
                        if (types != null) {
                            ContactTypeLab.get().setContactTypes(types);
                        }
                    }
                }, null, null);
            }
        }).start();
    }

    /**
     * Loads the countries, then starts the intent (if any) and dismisses the dialog (if any).
     */
    public static void downloadCountries(final Context context, final Intent intent, final ProgressDialog progressDialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The string from CountryListCallable.call is parsed as an array of objects with
                // id and text keys.
                final List<Country> countries = parseCountries(new CountryListCallable().call());
                finish((Activity) context, new Runnable() {
                    @Override
                    public void run() {
                        if (countries != null) {
                            CountryLab.get().setCountries(countries);
                        }
                    }
                }, intent, progressDialog);
            }
        }).start();
    }

    /**
     * Loads the mobile providers, then starts the intent and dismisses the dialog.
     */
    public static void getMobileProvider(final Context context, final Intent intent, final ProgressDialog progressDialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The same parameterless SpinnerCall shape as contact types, naming the
                // getMobileProviders service.
                final List<MobileProvider> providers = parseMobileProviders(new SpinnerCall("getMobileProviders").call());
                finish((Activity) context, new Runnable() {
                    @Override
                    public void run() {
                        if (providers != null) {
                            MobileProviderLab.get().setMobileProviders(providers);
                        }
                    }
                }, intent, progressDialog);
            }
        }).start();
    }

    // The labs are filled on the UI thread, which also reads them.
    private static void finish(final Activity activity, final Runnable store, final Intent intent, final ProgressDialog progressDialog) {
        // The context cast in the callers throws ClassCastException on the worker thread when it
        // isn't an Activity, and then nothing here runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The store runs before the intent, so the screen being started finds the list
                // already in its lab.
                store.run();
                if (intent != null) {
                    activity.startActivity(intent);
                }
                // Checking isShowing skips a dialog that has already been closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Any error, such as a missing key or a result that isn't a JSON array, discards the whole
     * list rather than keeping the rows read so far. For example, [{"id":1,"text":"Canada"}] gives
     * one Country(1, "Canada").
     */
    private static List<Country> parseCountries(String result) {
        try {
            JSONArray array = new JSONArray(result);
            List<Country> countries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                countries.add(new Country(item.getInt("id"), item.getString("text")));
            }
            return countries;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the id and value keys into each ContactType, with the same all-or-nothing result.
     */
    private static List<ContactType> parseContactTypes(String result) {
        try {
            JSONArray array = new JSONArray(result);
            List<ContactType> types = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                types.add(new ContactType(item.getInt("id"), item.getString("value")));
            }
            return types;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both fields are strings here: displayName first, then provider.
     */
    private static List<MobileProvider> parseMobileProviders(String result) {
        try {
            JSONArray array = new JSONArray(result);
            List<MobileProvider> providers = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                providers.add(new MobileProvider(item.getString("displayName"), item.getString("provider")));
            }
            return providers;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A SOAP call without parameters to the onsite web service.
     */
    private static class SpinnerCall extends ColWebService {

        SpinnerCall(String serviceName) {
            super(serviceName);
            // An empty map is set at construction, so every request goes out with no arguments.
            setParameters(new HashMap<String, String>());
        }

        /**
         * Called only from the worker threads above, never on the UI thread.
         */
        String call() {
            return execute();
        }
    }
}
