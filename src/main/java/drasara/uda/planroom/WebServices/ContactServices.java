/*
 * Sends contact add, delete and lookup requests to a remote web service, then copies successful
 * results into the local ContactLab store and the calling screen. addContact, findContact and
 * addExistingContact each run their request in an AsyncTask. Its doInBackground checks
 * connectivity, opens the URL with an apikey header, reads the text response and parses values
 * into fields of the task; onPostExecute then reads those fields on the UI thread to show toasts,
 * update ContactLab or fragments, and navigate. deleteContact does the same steps in order inside
 * the call itself. addContact and deleteContact cast the Context to Activity, so callers of those
 * two must pass one.
 */
package drasara.uda.planroom.WebServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import drasara.uda.planroom.Details.AddExistingContactFragment;
import drasara.uda.planroom.Details.EditContactFragment;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.labs.ContactLab;

public class ContactServices {

    /**
     * Key for an extra on intents aimed at MainActivity; addContact and deleteContact both put the
     * value 1 under it.
     */
    public static final String RETURN_FRAGMENT = "return_fragment";


    /**
     * Calls AddContact_v3 with contactInfo as the whole query string. On success it stores the
     * contact locally under the id the server returned, goes back and dismisses the dialog; on
     * failure it shows a toast and dismisses the dialog.
     */
    public static void addContact(final Context context, final String currentUser, String password, String contactInfo, final Contact contact, final ProgressDialog progressDialog) {

        String url = "http://service-host.example/service/onsite.asmx/AddContact_v3?" + contactInfo;

        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
            // These fields are written in doInBackground and read in onPostExecute; AsyncTask
            // makes background writes visible to onPostExecute, so no extra synchronisation is
            // used.
            private boolean isOnline;
            private boolean hasFailed;
            Integer id;

            @Override
            protected Void doInBackground(Void... params) {

                // When offline, isOnline stays false and no request is made, so onPostExecute only
                // shows the no-connection toast.
                if (InternetUtils.checkInternetConnection(context)) {
                    isOnline = true;
                    try {


                        //start connection
                        URLConnection urlConnection = new URL(url).openConnection();

                        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

                        //API key
                        urlConnection.setRequestProperty("apikey", "API_KEY_PLACEHOLDER");

                        // Opening the input stream sends the request; any I/O or HTTP error throws
                        // here and is caught below as a failure.
                        InputStream response = urlConnection.getInputStream();

                        BufferedReader in = new BufferedReader(new InputStreamReader(response));

                        String line;

                        StringBuilder responseStrBuilder = new StringBuilder();


                        // readLine drops line breaks, so the markers searched below are matched in
                        // one joined string.
                        while ((line = in.readLine()) != null) {
                            responseStrBuilder.append(line);
                        }


                        in.close();

                        String asString = responseStrBuilder.toString();

                        // the new contact id follows "TRUE:" in the response
                        int startIndex = asString.indexOf("TRUE:");
                        int finaleIndex = asString.indexOf("</string>");


                        // "TRUE:" is 5 characters long, so the id runs from just past it up to the
                        // closing tag; for example, "...TRUE:17</string>" yields "17". A missing
                        // marker or a non-numeric id throws, and that sets hasFailed.
                        String customID = asString.substring(startIndex + 5, finaleIndex);
                        id = Integer.parseInt(customID);

                    } catch (Exception e) {
                        hasFailed = true;
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voidParam) {
                if (isOnline) {
                    if (!hasFailed) {

                        // The server id is set before the contact is stored, so the local copy
                        // matches the server record.
                        contact.setId(id);
                        ContactLab.get(context).addContact(contact);


                        //refresh
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra(RETURN_FRAGMENT, 1);
                        // Going back returns the user to the previous screen once the contact is
                        // saved.
                        Activity activity = (Activity)context;
                        activity.onBackPressed();
                        progressDialog.dismiss();


                    } else {
                        Toast.makeText(context, context.getString(R.string.failed_to_upload_contact), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();


                    }
                } else {
                    // The offline branch shows only a toast.
                    Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        };
        downloadTask.execute();
    }

    /**
     * Sends the delete as a PUT with action=DELETE, using Basic auth built from the saved login.
     * Unlike the other methods it runs in the calling thread, so the outcome is known before it
     * returns. On success it removes the contact from ContactLab, goes back and opens
     * MainActivity.
     */
    public static void deleteContact(Context context, Contact contact) {


        // the API deletes a contact by a PUT with the delete action, signed with the saved credentials
        String url = "http://service-host.example:8080/api/Contacts/" + contact.getId() + "?action=DELETE&contactInfo=0";
        SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        // Both values come from the "user_pref" preferences file; a missing entry becomes the text
        // "null" through string concatenation, giving for example "null:null".
        String credentials = preferences.getString("user_pref", null) + ":" + preferences.getString("password_pref", null);
        boolean hasFailed = false;
        boolean isOnline = false;

        if (InternetUtils.checkInternetConnection(context)) {
            isOnline = true;
            try {
                //start connection
                URLConnection urlConnection = new URL(url).openConnection();

                ((HttpURLConnection) urlConnection).setRequestMethod("PUT");

                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

                //API key
                urlConnection.setRequestProperty("apikey", "API_KEY_PLACEHOLDER");

                // NO_WRAP keeps the encoded credentials on one line, which an HTTP header value
                // needs.
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));

                // Only whether the request throws matters here; the response body is never read.
                urlConnection.getInputStream();

            } catch (Exception e) {
                hasFailed = true;
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();

        }

        // Local data changes only when the server call went through, so a failure leaves the
        // contact in ContactLab.
        if (isOnline) {
            if (!hasFailed) {

                ContactLab.get(context).deleteContact(contact);

                //refresh
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra(RETURN_FRAGMENT, 1);
                Activity activity = (Activity)context;
                activity.onBackPressed();
                // After going back, MainActivity is started again with the return_fragment extra
                // set to 1.
                activity.startActivity(intent);

            } else {
                Toast.makeText(context, context.getString(R.string.failed_to_upload_project), Toast.LENGTH_SHORT).show();

            }
        }
    }


    /**
     * Looks up a user by email through GetUserInfo and hands id, full name, username and company
     * to whichever of the two fragments is non-null. A failed lookup passes all nulls with false.
     */
    public static void findContact(final Context context, String currentUsername, String email, final AddExistingContactFragment addExistingContactFragment, final EditContactFragment editContactFragment) {



        String url = "http://service-host.example/service/onsite.asmx/GetUserInfo?username=" + email;

        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
            private boolean isOnline;
            Integer id;
            // The field email shadows the parameter; the URL has already been built from the
            // parameter, and this field later holds the USERNAME value from the response.
            String name, email, company;


            @Override
            protected Void doInBackground(Void... params) {

                if (InternetUtils.checkInternetConnection(context)) {
                    isOnline = true;
                    try {


                        //start connection
                        URLConnection urlConnection = new URL(url).openConnection();

                        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

                        //API key
                        urlConnection.setRequestProperty("apikey", "API_KEY_PLACEHOLDER");

                        InputStream response = urlConnection.getInputStream();

                        BufferedReader in = new BufferedReader(new InputStreamReader(response));

                        String line;

                        StringBuilder responseStrBuilder = new StringBuilder();


                        while ((line = in.readLine()) != null) {
                            responseStrBuilder.append(line);
                        }


                        in.close();

                        String asString = responseStrBuilder.toString();

                        // The keys are matched with their surrounding quotes, so each value is
                        // located by the position of its key and the key that follows it.
                        String tagID = "\"ID\"";
                        String tagUsername = "\"USERNAME\"";
                        String tagName = "\"FULLNAME\"";
                        String tagCompany = "\"COMPANY_NAME\"";
                        String tagType = "\"TYPE\"";


                        // each value lies between its key and the next key
                        int startIndex = asString.indexOf(tagID);
                        int finalIndex = asString.indexOf(tagUsername);
                        // The value starts at the key plus two characters and ends two characters
                        // before the next key. For "ID":"42","USERNAME" the key is at 0, the value
                        // starts at 6, and "USERNAME" is at 10, so substring(6, 8) gives "42".
                        this.id = Integer.parseInt(asString.substring(startIndex + 6, finalIndex - 2));

                        // Each search starts from the previous key, so the fields must appear in
                        // the order ID, USERNAME, FULLNAME, COMPANY_NAME, TYPE.
                        startIndex = finalIndex;
                        finalIndex = asString.indexOf(tagName);
                        this.email = asString.substring(startIndex + 12, finalIndex - 2);

                        startIndex = finalIndex;
                        finalIndex = asString.indexOf(tagCompany);
                        this.name = asString.substring(startIndex + 12, finalIndex - 2);

                        startIndex = finalIndex;
                        finalIndex = asString.indexOf(tagType);
                        // "COMPANY_NAME" with its quotes is 14 characters, hence the +16; TYPE
                        // serves only as the end marker for the company.
                        this.company = asString.substring(startIndex + 16, finalIndex - 2);

                    } catch (Exception e) {
                        // id is parsed first, so an error at a later field leaves id set and the
                        // remaining fields null, and that result is passed on as found.
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voidParam) {
                if (isOnline) {
                    // The add-existing fragment takes priority; editContactFragment is used only
                    // when addExistingContactFragment is null.
                    if (addExistingContactFragment != null) {
                        if (id != null) {
                            addExistingContactFragment.updateUI(id, name, email, company, true);
                        } else{
                            // A null id means the lookup failed, so the fragment gets nulls and
                            // false.
                            addExistingContactFragment.updateUI(null, null, null, null, false);
                        }
                    } else {
                        if (id != null) {
                            editContactFragment.updateUI(id, name, email, company, true);
                        } else{
                            editContactFragment.updateUI(null, null, null, null, false);
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        };
        downloadTask.execute();
    }

    /**
     * Calls AddContact_v3 with only currentUsername and email filled in and every other field
     * empty. The response is read but not parsed, so the caller gets no result apart from the
     * offline toast.
     */
    public static void addExistingContact(final Context context, String currentUsername, String email) {


        // The values are inserted into the URL as given, without URL encoding.
        String url = "http://service-host.example/service/onsite.asmx/AddContact_v3?" +
                "currentUsername=" + currentUsername +
                "&email=" + email +
                "&firstName=" +
                "&lastName=" +
                "&company=" +
                "&streetAddress=" +
                "&city=" +
                "&state=" +
                "&zip=" +
                "&type=" +
                "&phone=" +
                "&mobile=" +
                "&fax=" +
                "&provider=" +
                "&website=" +
                "&middleInitial=" +
                "&countrySetting=" +
                "&displayName=";

        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
            private boolean isOnline;
            Integer id;
            String name, email;


            @Override
            protected Void doInBackground(Void... params) {

                if (InternetUtils.checkInternetConnection(context)) {
                    isOnline = true;

                    try {


                        //start connection
                        URLConnection urlConnection = new URL(url).openConnection();

                        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

                        //API key
                        urlConnection.setRequestProperty("apikey", "API_KEY_PLACEHOLDER");

                        InputStream response = urlConnection.getInputStream();

                        BufferedReader in = new BufferedReader(new InputStreamReader(response));

                        String line;

                        StringBuilder responseStrBuilder = new StringBuilder();


                        // The response is drained and then dropped, and errors are only printed,
                        // so success and failure look the same to the user.
                        while ((line = in.readLine()) != null) {
                            responseStrBuilder.append(line);
                        }


                        in.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voidParam) {
                // The only feedback is the toast shown when there was no connection.
                if (!isOnline) {
                    Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        };
        downloadTask.execute();
    }


}
