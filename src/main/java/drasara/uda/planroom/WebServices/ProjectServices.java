/*
 * Creates, updates, archives and deletes projects through a remote web service, then applies the
 * outcome to the local FolderFileLab and to navigation. Each method builds its URL from query text
 * supplied by the caller and runs the request in an AsyncTask. doInBackground records connectivity
 * and success in fields of the task, and onPostExecute reads them on the UI thread to update
 * FolderFileLab, show toasts and move between screens. addProject and updateProject cast the
 * Context to Activity. changeArchivedStatus also reads the saved login and installs a process-wide
 * default Authenticator before its request.
 */
package drasara.uda.planroom.WebServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.ArchiveProjectsFragment;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.labs.FolderFileLab;

public class ProjectServices {
    /**
     * Extra key on the MainActivity intent that updateProject starts; the value put is 0.
     */
    private static final String RETURN_FRAGMENT_PRJ_SERV = "return_fragment_prj_serv";


    /**
     * Creates the project on the server and stores it locally with the id the server returns.
     */
   public static void addProject(final Context context, String currentUser, String password, String fileInfo, final FolderFile project) {

        // fileInfo is the whole query string, so the caller must build and encode it.
        String url = "http://service-host.example/service/onsite.asmx/AddProject_V6?" + fileInfo;

        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
            private boolean isOnline;
            // There is no failure flag in this task: a null id after the request marks failure,
            // because id is set only by a successful parse.
            Integer id;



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


                        while((line =  in.readLine()) != null) {
                            responseStrBuilder.append(line);
                        }

                        in.close();

                        String asString = responseStrBuilder.toString();

                        String tags = "PROJECT_ID";
                        String endTag = "</string>";
                        int startIndex = asString.indexOf(tags);
                        int finaleIndex = asString.indexOf(endTag);

                        // "PROJECT_ID" is 10 characters; the id starts 3 characters after it and
                        // ends 2 before the closing tag. For example, in
                        // PROJECT_ID":"88"}</string> the id spans positions 13 to 15 and gives
                        // "88".
                        String customID = asString.substring(startIndex+13, finaleIndex-2);
                        id=Integer.parseInt(customID);

                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voidParam) {
                if (isOnline && id == null) {
                    // no id came back, so the server did not create the project
                    Toast.makeText(context, context.getString(R.string.failed_to_upload_project), Toast.LENGTH_SHORT).show();
                    ((Activity) context).onBackPressed();
                } else if (isOnline) {

                    // The server id, the project flag and parent -1 are set before the project is
                    // stored locally.
                    project.setId(id);
                    project.setIsProject(true);
                    project.setParent(-1);

                    // If storing fails, the project already exists on the server; the user gets a
                    // duplicate-name toast and the code still goes back.
                    try {
                        FolderFileLab.get(context).addFolderFile(project);
                    } catch (Exception ex) {
                        Toast.makeText(context, context.getResources().getString(R.string.duplicate_file_name), Toast.LENGTH_LONG).show();
                    }


                    //refresh
                    Activity activity = (Activity)context;
                    activity.onBackPressed();



                } else {
                    Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        };
        downloadTask.execute();
    }


    /**
     * Calls updateProject_v3 with fileInfo as the query. When online, it finishes the current
     * Activity and restarts MainActivity whether the call succeeded or not; only success updates
     * the local copy.
     */
    public static void updateProject(final Context context, String currentUser, String password, String fileInfo, final FolderFile project) {

        String url = "http://service-host.example/service/onsite.asmx/updateProject_v3?" + fileInfo;

        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
            private boolean isOnline;
            private boolean hasFailed;
            Integer id;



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

                        // The body is not read; a thrown exception is the only sign of failure.
                        urlConnection.getInputStream();

                    } catch(Exception e) {
                        hasFailed = true;
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voidParam) {
                if (isOnline) {
                    // The failure toast and the local update are exclusive, but the restart below
                    // runs in both cases.
                    if (hasFailed) {
                        Toast.makeText(context, context.getString(R.string.failed_to_upload_project), Toast.LENGTH_SHORT).show();
                    } else {
                        FolderFileLab.get(context).updateFolderFile(project);
                    }

                    //refresh
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra(RETURN_FRAGMENT_PRJ_SERV, 0);

                    Activity activity = (Activity)context;
                    // The current Activity is finished before MainActivity is started, so back
                    // does not return to it.
                    activity.finish();
                    activity.startActivity(intent);


                } else {
                    Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        };
        downloadTask.execute();
    }

    /**
     * Archives or un-archives the project on the server, or deletes it there and locally when
     * isDelete is set.
     */
    public static void changeArchivedStatus(final Context context, final Integer id, String projectInfo, final boolean isArchive, final ArchiveProjectsFragment archiveProjectsFragment,
                                            final ProgressDialog progressDialog, final FolderFile folderFile, final boolean isDelete) {

        // projectInfo is appended without encoding, and action=DELETE is added only when isDelete
        // is set. The URL already has a "?", so later parameters join with "&".
        String url = "http://www.service-host.example:8080/api/Projects/" + id + "?projectInfo=" + projectInfo + (isDelete ? "&action=DELETE" : "");

        SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        // Both values are final so the Authenticator and the background task can read them; a
        // missing one is null.
        final String username = preferences.getString("user_pref", null);
        final String password = preferences.getString("password_pref", null);

        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
            private boolean isOnline;
            private boolean hasFailed;


            @Override
            protected Void doInBackground(Void... params) {

                if (InternetUtils.checkInternetConnection(context)) {
                    isOnline = true;
                    try {
                        // Deleting the last project is blocked before any request. isOnline is
                        // already true and hasFailed stays false, so onPostExecute reaches the
                        // delete branch, finds one or no projects and shows the "at least one
                        // project" toast.
                        if (isDelete && FolderFileLab.get(context).getProjects().size() <= 1) return null;

                        // setDefault replaces the Authenticator for the whole process, so later
                        // connections anywhere in the app use these credentials.
                        Authenticator.setDefault (new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(username, password.toCharArray());
                            }
                        });

                        // The login also goes into the query, URL-encoded as UTF-8; a null
                        // username or password throws here and counts as a failure.
                        String query = String.format("username=%s&password=%s",

                                URLEncoder.encode(username, "UTF-8"),

                                URLEncoder.encode(password, "UTF-8"));

                        //start connection
                        URLConnection urlConnection = new URL(url + "&" + query).openConnection();

                        ( (HttpURLConnection) urlConnection).setRequestMethod ("PUT");

                        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

                        //API key
                        urlConnection.setRequestProperty("apikey", "API_KEY_PLACEHOLDER");

                        // The request counts as done if opening the stream does not throw; the
                        // response body is ignored.
                        urlConnection.getInputStream();

                    } catch(Exception e) {
                        hasFailed = true;
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voidParam) {
                // Every failure and offline path dismisses the dialog before showing its toast.
                if (isOnline && hasFailed) {
                    Toast.makeText(context, context.getString(R.string.failed_to_upload_project), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else if (isOnline) {
                    if (!isDelete) {

                        progressDialog.dismiss();

                        // Archiving updates the local flag, records the id as archived and reopens
                        // MainActivity; un-archiving reverses the flag and id and refreshes the
                        // archive fragment in place.
                        if (isArchive) {

                            folderFile.setIsArchived(true);
                            FolderFileLab.get(context).updateFolderFile(folderFile);
                            FolderFileLab.get(context).addArchivedProject(folderFile.getId());

                            Intent intent = new Intent(context, MainActivity.class);
                            context.startActivity(intent);


                        } else {
                            folderFile.setIsArchived(false);
                            FolderFileLab.get(context).updateFolderFile(folderFile);
                            FolderFileLab.get(context).removeArchivedProject(folderFile.getId());
                            archiveProjectsFragment.updateUI();
                        }

                    } else {
                        // The project count is checked again before the local delete, so the last
                        // remaining project is never removed from FolderFileLab.
                        if (FolderFileLab.get(context).getProjects().size() > 1) {
                            FolderFileLab.get(context).deleteFolderFile(folderFile);

                            Intent intent = new Intent(context, MainActivity.class);
                            context.startActivity(intent);

                        } else {
                            Toast.makeText(context, "Must have at least one project", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    }

                } else {
                    Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        };
        downloadTask.execute();
    }



}
