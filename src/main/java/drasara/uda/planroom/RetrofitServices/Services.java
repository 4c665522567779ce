/*
 * Signs the user in against the remote service and keeps the local labs for projects, files,
 * contacts, comments and call logs in step with it. Sign-in runs verifyUser, then
 * getUserInformation, which starts the project, contact and call-log downloads; each kept project
 * then triggers downloadFiles, whose lists are merged by addFiles. A pull-to-refresh runs
 * refreshProjects, which starts refreshFiles for each changed project, alongside deleteProjects.
 * The static flags and counter let checkRefreshFinished stamp the refresh time and run the stored
 * UI runnable only after all three parts have ended. The "files_last_refreshed" preference links
 * runs, so each refresh asks only for changes since the time the previous one stored.
 */
package drasara.uda.planroom.RetrofitServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.Objects.Comment;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.ArchiveProjectsFragment;
import drasara.uda.planroom.UI.CallLogFragment;
import drasara.uda.planroom.UI.CommentsListFragment;
import drasara.uda.planroom.UI.ContactsListFragment;
import drasara.uda.planroom.UI.CreateAccountFragment;
import drasara.uda.planroom.UI.FilesListFragment;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.UI.PagerFragment;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.CommentLab;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.FolderFileLab;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles the requests to the server: verifies the user, downloads and refreshes projects, files,
 * contacts, comments and call logs, and stores the results in the local labs.
 */
public class Services {

    /**
     * Credentials kept by folderFileRefresh and folderFileRefreshArchive, so addFiles, which
     * receives no credentials, can still fetch a missing contact through getContactFromID.
     */
    static String mEmail;
    static String mPassword;
    /**
     * UI step for the current refresh. Each refresh entry point replaces it, and
     * checkRefreshFinished posts it to the main thread once all parts of the refresh are done.
     */
    static Runnable refreshRunnable;
    /**
     * Done flags for the three parts of a refresh: the file refreshes, the changed-projects
     * request and the deleted-projects request. The callbacks that end each part set its flag to
     * true, whether the part succeeded or failed.
     */
    static boolean refresh_files = false;
    // The file refreshes still running: refresh_files is set once the last of them ends
    static final AtomicInteger refresh_files_left = new AtomicInteger();
    static boolean refresh_projects = false;
    static boolean refresh_delete = false;

    /**
     * Clears all three done flags. It must run before a refresh starts its requests; otherwise
     * flags left true from the previous run would let checkRefreshFinished fire as soon as the
     * first new part ends.
     */
    static void setRefreshActive() {
        refresh_files = false;
        refresh_projects = false;
        refresh_delete = false;
    }

    /**
     * Called at the end of each refresh part, from both the main thread and worker threads, and
     * synchronized so the checks run one at a time. Only a call that sees all three flags set
     * records the current UTC time, with milliseconds, and posts refreshRunnable. The context must
     * be an Activity for the cast to succeed.
     */
    static synchronized void checkRefreshFinished(Context context) {
        if (refresh_delete && refresh_projects && refresh_files) {
            // The next folderFileRefresh passes this stamp as its from-date, so only changes made
            // after this moment are requested next time.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String nowDate = df.format(new Date());
            SharedPreferences prefs = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            prefs.edit().putString("files_last_refreshed", nowDate).apply();
            ((Activity)context).runOnUiThread(refreshRunnable);

        }
    }

    /**
     * Login entry point that checks connectivity before any request starts. When offline, it shows
     * a toast and closes the caller's dialog itself; otherwise verifyUser takes over the dialog.
     */
    public static void downloadAll(Context activity, String email, String password, ProgressDialog progressDialog) {
        if (InternetUtils.checkInternetConnection(activity)) {
            verifyUser(activity, email, password, progressDialog);
        } else {
            Toast.makeText(activity, activity.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }

    }

    public static void folderFileRefresh(final Context activity, String email, String password, final SwipeRefreshLayout swipeRefreshLayout, final FilesListFragment fragment) {

        final SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        // The from-date is read before setRefreshActive runs and the requests start, so it is the
        // stamp from the previous completed refresh. On the first refresh it is null.
        String lastRefreshedDate = prefs.getString("files_last_refreshed", null);
        setRefreshActive();
        // The runnable runs later, on the main thread, from checkRefreshFinished. It touches the
        // views only while the fragment is still attached to a MainActivity whose current fragment
        // is a PagerFragment, and it also redraws the file chooser dialog when that dialog is open
        // and added.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity activity = (MainActivity) fragment.getActivity();
                if (activity != null && activity.getFragment() instanceof PagerFragment) {
                    fragment.updateUI();
                    swipeRefreshLayout.setRefreshing(false);
                    if (FilesListFragment.fileChooserDialog != null && FilesListFragment.fileChooserDialog.isShowing && FilesListFragment.fileChooserDialog.isAdded()) {
                        FilesListFragment.fileChooserDialog.updateUI();
                    }
                }

            }
        };
        mEmail = email;
        mPassword = password;
        // quickRefresh and quickLogin are both false, so no toast appears, no MainActivity start
        // happens, and the null progress dialog is never touched. Project changes and deletions
        // are requested in parallel.
        refreshProjects(activity, email, password, lastRefreshedDate, false, false, null);
        deleteProjects(activity, email, password, lastRefreshedDate);
    }

    /**
     * Uses the same set-up as folderFileRefresh. Here, though, the project pass keeps only new and
     * newly archived projects and starts no file refreshes, and the fragment is redrawn from
     * refreshProjectsArchive's own callbacks.
     */
    public static void folderFileRefreshArchive(final Context activity, String email, String password, final SwipeRefreshLayout swipeRefreshLayout, final ArchiveProjectsFragment fragment) {

        final SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        String lastRefreshedDate = prefs.getString("files_last_refreshed", null);
        setRefreshActive();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity activity = (MainActivity) fragment.getActivity();
                // Runs only from checkRefreshFinished, and only while MainActivity's current
                // fragment is a FilesListFragment.
                if (activity != null && activity.getFragment() instanceof FilesListFragment) {
                    fragment.updateUI();
                    swipeRefreshLayout.setRefreshing(false);
                }

            }
        };
        mEmail = email;
        mPassword = password;
        refreshProjectsArchive(activity, email, password, lastRefreshedDate, swipeRefreshLayout, fragment, false);
        deleteProjects(activity, email, password, lastRefreshedDate);
    }

    /**
     * Checks the credentials with a plain HTTP GET run in an AsyncTask and judges the outcome from
     * the response text. Only a verified user goes on to getUserInformation.
     */
    public static void verifyUser(final Context context, final String email, final String password, final ProgressDialog progressDialog) {

        String tempUrl = "https://www.example-host.example/service/onsite.asmx/VerifyUser_V3?";
        final Activity activity = (Activity) context;

        try {
            // Both values are URL-encoded, so characters such as '&' or '+' in a password cannot
            // break the query. If encoding throws, the request goes to the base address without
            // parameters.
            tempUrl = tempUrl + "email=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&appName=PLANROOM&platform=ANDROID";
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String url = tempUrl;

        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
            // doInBackground writes these results and onPostExecute reads them. isOnline stays
            // false when there is no connection or the request throws, and onPostExecute reports
            // that case as no internet.
            boolean isVerified;
            boolean isOnline;
            String output = null;

            @Override
            protected Void doInBackground(Void... params) {
                if (InternetUtils.checkInternetConnection(context)) {
                    isOnline = true;
                    try {
                        URLConnection connection = new URL(url).openConnection();
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        connection.setRequestProperty("apikey", "YOUR_API_KEY");
                        InputStream response = connection.getInputStream();

                        BufferedReader in = new BufferedReader(new InputStreamReader(response));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so the whole response is joined into one
                        // string before the text checks.
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();

                        output = sb.toString();
                        // The response is not parsed. Either error phrase anywhere in the body
                        // marks the user as unverified, and any other reply counts as verified.
                        if (output.contains("Invalid Password") || output.contains("Username not found")) {
                            isVerified = false;
                            progressDialog.dismiss();
                        } else {
                            isVerified = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        isOnline = false;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread, so dialogs, toasts and fragment changes
                // happen here rather than in doInBackground.
                progressDialog.dismiss();
                if (isOnline) {
                    // Skips all UI when the activity is finishing, to avoid showing a dialog or
                    // toast on a screen that is going away.
                    if (!activity.isFinishing()) {
                        if (isVerified) {
                            Toast.makeText(activity, context.getString(R.string.verified), Toast.LENGTH_SHORT).show();
                            getUserInformation(context, email, password);
                        } else if (output != null && output.contains("Username not found")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.account_does_not_exist));
                            builder.setNegativeButton(context.getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setPositiveButton(context.getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                                    .setCustomAnimations(
                                                            R.anim.enter_from_right, R.anim.exit_to_left,
                                                            R.anim.exit_to_right, R.anim.enter_from_left)
                                                    .replace(R.id.loginFragContainer, new CreateAccountFragment(email))
                                                    .addToBackStack(null)
                                                    .commit();
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        } else {
                            // Any other rejection, such as a wrong password, gets only a toast.
                            Toast.makeText(context, context.getString(R.string.wrong_password_or_username), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // execute() returns at once; all results arrive in onPostExecute.
        downloadTask.execute();
    }

    /**
     * Fetches the signed-in user's own contact record. On success it stores the profile in
     * "user_pref" and starts the project, contact and call-log downloads, which run in parallel
     * and independently of each other.
     */
    private static void getUserInformation(final Context context, final String email, String password) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.getContactFromEmail(email)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Contact>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User downloaded : ", email);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error downloading : ", email);
                    }

                    @Override
                    public void onNext(Contact c) {
                        // The email stored under "user_pref" is what later methods here read as
                        // the account name. "passcode_pref" is reset to an empty string on each
                        // sign-in.
                        SharedPreferences prefs = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                        prefs.edit().putString("user_pref", c.getEmail()).apply();
                        prefs.edit().putString("passcode_pref", "").apply();
                        prefs.edit().putString("full_name_pref", c.getFirstName() + " " + c.getLastName()).apply();
                        prefs.edit().putInt("id_pref", c.getId()).apply();
                        prefs.edit().putString("company_name_pref", c.getCompany()).apply();
                        // The user's contact goes into the lab so it can later be found by the
                        // stored "id_pref", as refreshContacts does.
                        ContactLab.get(context).addContact(c);
                        // The three downloads start only after the profile is saved. On error
                        // nothing is stored and none of them start.
                        downloadProjects(context, email, password);
                        downloadContacts(context, email, password);
                        downloadCallLogs(context, email, password);
                    }
                });
    }

    /**
     * Full download of all projects at sign-in, followed by each project's files. The main screen
     * opens once the project list has been stored.
     */
    public static void downloadProjects(final Context activity, final String email, String password) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.getProjects()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FolderFile>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Project download ", "complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Project error: ", String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onNext(List<FolderFile> list) {
                        Log.v("Projects downloaded : ", String.valueOf(list.size()));
                        FolderFileLab lab = FolderFileLab.get(activity);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        for (FolderFile f : list) {
                            // A parent of -1 marks a top-level project; child items instead take
                            // their project id as parent in addFiles.
                            f.setIsProject(true);
                            f.setParent(-1);
                            // "Call Attachments", "Attachments" and template projects are neither
                            // stored nor have their files fetched.
                            if (!f.getName().equals("Call Attachments") && !f.getName().equals("Attachments") && !f.isTemplate()) {
                                try {
                                    // Server dates use the format without milliseconds and are
                                    // read as UTC. A value that fails to parse leaves the modified
                                    // date unset, and the project is still stored.
                                    f.setModifiedDate(df.parse(f.getmLModString()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                lab.addFolderFile(f);
                                // isNew is true, so this takes the getProjectFiles path of
                                // downloadFiles, which also parses file dates.
                                downloadFiles(activity, email, password, String.valueOf(f.getId()), true);
                            }
                        }
                        // MainActivity starts as soon as the list is stored, while the file
                        // downloads for each project may still be running.
                        Intent intent = new Intent(activity, MainActivity.class);
                        activity.startActivity(intent);
                    }
                });
    }

    /**
     * Adds every contact from the server to the lab. Unlike refreshContacts, it does not clear the
     * table first.
     */
    public static void downloadContacts(final Context activity, final String email, String password) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.getContacts()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Contact>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Contacts downloaded", "");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Contact download failed", String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onNext(List<Contact> list) {
                        Log.v("Contacts downloaded : ", String.valueOf(list.size()));
                        ContactLab lab = ContactLab.get(activity);
                        for (Contact f : list) {
                            lab.addContact(f);
                        }
                    }
                });
    }

    /**
     * Fetches one folder's content and passes it to addFiles on a worker thread, since both paths
     * observe on a new thread rather than the main thread; no UI is updated here. isNew picks the
     * project request, which also parses modified dates, over the plain folder request.
     */
    public static void downloadFiles(final Context activity, String email, String password, final String parentId, boolean isNew) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        if (isNew) {
            service.getProjectFiles(parentId, true)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.newThread())
                    .subscribe(new Subscriber<List<FolderFile>>() {
                        @Override
                        public void onCompleted() {
                            Log.v("Files downloaded", "");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("File download failed", String.valueOf(e.getMessage()));
                        }

                        @Override
                        public void onNext(List<FolderFile> list) {
                            Log.v("Files downloaded : ", String.valueOf(list.size()));
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            for (FolderFile f : list) {
                                try {
                                    // Uses the same UTC, no-millisecond format as for projects; a
                                    // bad date is logged and the file is kept.
                                    f.setModifiedDate(df.parse(f.getmLModString()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            addFiles(activity, list, parentId);
                        }
                    });
        } else {
            service.getFilesFromFolder(parentId)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.newThread())
                    .subscribe(new Subscriber<List<FolderFile>>() {
                        @Override
                        public void onCompleted() {
                            Log.v("Files downloaded", "");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("File download failed", String.valueOf(e.getMessage()));
                        }

                        @Override
                        public void onNext(List<FolderFile> list) {
                            Log.v("Files downloaded : ", String.valueOf(list.size()));
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // The folder path stores the list without setting modified dates.
                            addFiles(activity, list, parentId);
                        }
                    });
        }
    }

    /**
     * Makes the same two requests as downloadFiles, but observes on the main thread so the
     * callbacks can close the dialog and redraw the list directly. Dates are not parsed on either
     * path.
     */
    public static void downloadFilesUIThread(final Context activity, String email, String password, final String parentId, boolean isNew, final FilesListFragment filesListFragment, final ProgressDialog progressDialog) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        if (isNew) {
            service.getProjectFiles(parentId, true)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<FolderFile>>() {
                        @Override
                        public void onCompleted() {
                            Log.v("Files downloaded", "");
                            // The dialog is closed and the list redrawn on both completion and
                            // error, so a failed download also clears the dialog.
                            progressDialog.dismiss();
                            assert filesListFragment != null;
                            filesListFragment.updateUI();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("File download failed", String.valueOf(e.getMessage()));
                            progressDialog.dismiss();
                            filesListFragment.updateUI();
                        }

                        @Override
                        public void onNext(List<FolderFile> list) {
                            Log.v("Files downloaded : ", String.valueOf(list.size()));
                            addFiles(activity, list, parentId);
                        }
                    });
        } else {
            service.getFilesFromFolder(parentId)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<FolderFile>>() {
                        @Override
                        public void onCompleted() {
                            Log.v("Files downloaded", "");
                            progressDialog.dismiss();
                            assert filesListFragment != null;
                            filesListFragment.updateUI();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("File download failed", String.valueOf(e.getMessage()));
                            progressDialog.dismiss();
                            filesListFragment.updateUI();
                        }

                        @Override
                        public void onNext(List<FolderFile> list) {
                            Log.v("Files downloaded : ", String.valueOf(list.size()));
                            addFiles(activity, list, parentId);
                        }
                    });
        }
    }

    /**
     * Fetches projects changed since lastRefreshDate, merges them into the lab, then starts
     * refreshFiles for every returned project. It drives two of the three refresh flags:
     * refresh_projects in its terminal callbacks, and refresh_files through the counter set in
     * onNext. progressDialog is used only when quickLogin is true, so other callers may pass null.
     */
    public static void refreshProjects(final Context activity, final String email, String password, String lastRefreshDate, final boolean quickRefresh, final boolean quickLogin, final ProgressDialog progressDialog) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.getProjectsFromDate(lastRefreshDate)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FolderFile>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Projects downloaded", "");
                        refresh_projects = true;
                        if (quickRefresh) {
                            Toast.makeText(activity, "Projects Refreshed", Toast.LENGTH_SHORT).show();
                        }
                        // Quick login opens the main screen from this callback.
                        // FLAG_ACTIVITY_NEW_TASK lets the start work even when the context is not
                        // an Activity.
                        if (quickLogin) {
                            Intent intent = new Intent(activity, MainActivity.class);
                            intent.putExtra("quick_login", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            progressDialog.dismiss();
                        }
                        checkRefreshFinished(activity);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Project Download error:", String.valueOf(e.getMessage()));
                        // Quick login treats a failed request like a finished one. onCompleted
                        // then also sets refresh_projects and runs the finish check, so the return
                        // keeps them from running twice.
                        if (quickLogin) {
                            // The start still opens the main screen, with the projects stored here
                            onCompleted();
                            return;
                        }
                        refresh_projects = true;
                        checkRefreshFinished(activity);
                    }

                    @Override
                    public void onNext(List<FolderFile> list) {
                        FolderFileLab lab = FolderFileLab.get(activity);
                        // With no changed projects, no refreshFiles call starts, so the file part
                        // is marked done here or it would never finish.
                        if (list.size() == 0) {
                            refresh_files = true;
                        } else {
                            // The counter is set to the full list size, templates included,
                            // because refreshFiles below starts for every item and each one counts
                            // down once when it ends. For example, with 3 changed projects it
                            // starts at 3, and the third finished file refresh brings it to 0.
                            refresh_files_left.set(list.size());
                            for (FolderFile f : list) {
                                // Looked up before the checks: a project not yet stored is added,
                                // while a stored one is replaced.
                                FolderFile tempFile = lab.getFolderFile(f.getId());
                                f.setIsProject(true);
                                f.setParent(-1);
                                if (tempFile == null && !f.isTemplate()) {
                                    lab.addFolderFile(f);
                                } else if (!f.isTemplate()) {
                                    // The stored children are copied onto the incoming record
                                    // before the old one is deleted, so the replacement keeps its
                                    // links to files already in the lab.
                                    List<Integer> children = tempFile.getChildren();
                                    lab.deleteFolderFile(tempFile);
                                    f.setChildren(children);
                                    lab.addFolderFile(f);
                                }
                                refreshFiles(activity, email, password, lastRefreshDate, String.valueOf(f.getId()));
                            }
                        }
                    }
                });
    }

    /**
     * Variant used from the archive screen. It observes on a worker thread, so each UI update is
     * posted with runOnUiThread, and with quickRefresh true no UI is touched at all. It sets
     * refresh_files only for an empty list and starts no file refreshes.
     */
    public static void refreshProjectsArchive(final Context activity, final String email, String password, String lastRefreshDate, final SwipeRefreshLayout swipeRefreshlayout, final ArchiveProjectsFragment fragment, final boolean quickRefresh) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.getProjectsFromDate(lastRefreshDate)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Subscriber<List<FolderFile>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Projects downloaded", "");
                        // The same redraw runs after success and after failure, so the spinner
                        // stops either way when quickRefresh is false.
                        if (!quickRefresh) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.updateUI();
                                    swipeRefreshlayout.setRefreshing(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Project Download error:", String.valueOf(e.getMessage()));
                        if (!quickRefresh) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.updateUI();
                                    swipeRefreshlayout.setRefreshing(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onNext(List<FolderFile> list) {
                        FolderFileLab lab = FolderFileLab.get(activity);
                        if (list.size() == 0) {
                            refresh_files = true;
                        } else {
                            for (FolderFile f : list) {
                                FolderFile tempFile = lab.getFolderFile(f.getId());
                                f.setIsProject(true);
                                f.setParent(-1);
                                // New projects are added as in refreshProjects. A stored project
                                // is replaced only when it has become archived since it was saved,
                                // and it is then also put on the archived list; other stored
                                // projects are left as they are.
                                if (tempFile == null && !f.isTemplate()) {
                                    lab.addFolderFile(f);
                                } else if (!f.isTemplate() && f.isArchived() && !tempFile.isArchived()) {
                                    List<Integer> children = tempFile.getChildren();
                                    lab.deleteFolderFile(tempFile);
                                    f.setChildren(children);
                                    lab.addFolderFile(f);
                                    lab.addArchivedProject(f.getId());
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the files of one project changed since fromDate and merges them with addFilesRefresh
     * on a worker thread. Each run counts down refresh_files_left once, on completion or on error.
     */
    public static void refreshFiles(final Context activity, String email, String password, String fromDate, final String parentId) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.getProjectFilesFromDate(parentId, true, fromDate)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Subscriber<List<FolderFile>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Files downloaded", "");
                        // Both terminal paths count down, so a failed project still lets the file
                        // part finish. decrementAndGet is atomic, which matters because these
                        // callbacks run on separate threads.
                        if (refresh_files_left.decrementAndGet() == 0) {
                            refresh_files = true;
                        }
                        checkRefreshFinished(activity);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("File download failed", String.valueOf(e.getMessage()));
                        if (refresh_files_left.decrementAndGet() == 0) {
                            refresh_files = true;
                        }
                        checkRefreshFinished(activity);
                    }

                    @Override
                    public void onNext(List<FolderFile> list) {
                        Log.v("Files downloaded : ", String.valueOf(list.size()));
                        addFilesRefresh(activity, list, parentId);
                    }
                });
    }

    /**
     * Requests all files changed since lastRefreshDate; the list is only logged, so the lab is not
     * changed here. On completion the refresh stamp moves to now, and the list and spinner are
     * updated on the UI thread.
     */
    public static void downloadFilesFromDate(final Context activity, String email, String password, String lastRefreshDate, final FilesListFragment fragment, final SwipeRefreshLayout swipeRefreshLayout) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.getFilesFromDate(lastRefreshDate)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Subscriber<List<FolderFile>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Files downloaded", "");
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String nowDate = df.format(new Date());
                        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                        prefs.edit().putString("files_last_refreshed", nowDate).apply();
                        ((Activity) activity).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.updateUI();
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("File download failes : ", String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onNext(List<FolderFile> list) {
                        Log.v("Files downloaded : ", String.valueOf(list.size()));
                    }
                });
    }

    /**
     * Removes from the lab any projects the server reports as deleted since lastRefreshDate. Both
     * terminal paths mark the delete part done, so the refresh can finish even if this request
     * fails.
     */
    public static void deleteProjects(final Context activity, String email, String password, String lastRefreshDate) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.getDeletedProjectsFromDate(lastRefreshDate)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Subscriber<List<FolderFile>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Deleted Projects gotten", "");
                        refresh_delete = true;
                        checkRefreshFinished(activity);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Deleted Projects error:", String.valueOf(e.getMessage()));
                        refresh_delete = true;
                        checkRefreshFinished(activity);
                    }

                    @Override
                    public void onNext(List<FolderFile> list) {
                        Log.v("Deleted Projects get : ", String.valueOf(list.size()));
                        FolderFileLab lab = FolderFileLab.get(activity);
                        for (FolderFile f : list) {
                            // Only projects present locally are deleted; the rest of the list is
                            // ignored.
                            if (lab.getFolderFile(f.getId()) != null) {
                                lab.deleteFolderFile(f);
                            }
                        }
                    }
                });
    }

    /**
     * Fallback for addFiles when the contact behind a client upload folder is not stored locally.
     * It fetches the contact, stores it, then renames the folder to first name, last name and
     * "Upload Folder" and saves it. The name is built from the lab entry found by tempid, so
     * tempid must be the fetched contact's id.
     */
    public static void getContactFromID(Context activity, String email, String password, String id, final int tempid, final FolderFile file) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.getContactFromID(id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Subscriber<Contact>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Contact Downloaded", "");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("File download failed", String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onNext(Contact f) {
                        Log.v("Files downloaded : ", "");
                        ContactLab lab = ContactLab.get(activity);
                        lab.addContact(f);
                        FolderFileLab fileLab = FolderFileLab.get(activity);
                        Contact tempContact = lab.getContact(tempid);
                        String newName = tempContact.getFirstName() + " " + tempContact.getLastName() + " Upload Folder";

                        file.setFullName(newName);
                        file.setName(newName);
                        fileLab.updateFolderFile(file);
                    }
                });
    }

    /**
     * Asks the server to delete the contact and removes it from the lab only after the request
     * completes; on error the local copy stays. The id must be numeric for the local lookup.
     */
    public static void deleteContact(final Context activity, String email, String password, final String id) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.deleteContact(id, "DELETE", "0", "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Delete complete maybe", "");
                        ContactLab lab = ContactLab.get(activity);
                        ContactLab.get(activity).deleteContact(lab.getContact(Integer.parseInt(id)));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Delete contact error", String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onNext(String s) {
                        Log.v("Delete result : ", s);
                    }
                });
    }

    /**
     * Merges a downloaded folder listing into the lab and links each stored item to its parent
     * folder. The whole batch sits in one try, so any exception, such as a missing parent record,
     * logs and stops processing the rest, and the parent is then not marked downloaded.
     */
    private static void addFiles(Context activity, List<FolderFile> list, String parentId) {
        try {
            FolderFileLab lab = FolderFileLab.get(activity);
            FolderFile parent = lab.getFolderFile(Integer.valueOf(parentId));
            for (FolderFile f : list) {
                // Items the server flags as deleted are removed instead of stored, but they still
                // pass through the video and downloaded-flag steps below.
                if (f.isDeleted()) {
                    lab.deleteFolderFile(f);
                } else {
                    // Placeholder folder names are replaced by localized display names from the
                    // resources.
                    if (f.getName().contains("ProjectClientFolder")) {
                        f.setName(activity.getResources().getString(R.string.client_link_folder));
                        f.setFullName(activity.getResources().getString(R.string.client_link_folder));
                    }
                    if (f.getName().contains("ProjectSubFolder")) {
                        f.setName(activity.getResources().getString(R.string.team_link_folder));
                        f.setFullName(activity.getResources().getString(R.string.team_link_folder));
                    }
                    if (f.getName().contains("ClientUploadFolder")) {
                        // The contact id follows the "ClientUploadFolder" marker in the name
                        int temp = f.getName().indexOf("ClientUploadFolder");
                        // "ClientUploadFolder" is 18 characters long, so the text after it is the
                        // contact id. For example, with "ClientUploadFolder42" indexOf gives 0,
                        // substring(18) gives "42" and tempid is 42. A non-numeric remainder makes
                        // parseInt throw, which ends the whole batch through the outer catch.
                        String tempname = f.getName().substring(temp + 18);
                        int tempid = Integer.parseInt(tempname);
                        ContactLab clab = ContactLab.get(activity);
                        try {
                            Contact tempContact = clab.getContact(tempid);
                            FolderFileLab fileLab = FolderFileLab.get(activity);
                            String newName = tempContact.getFirstName() + " " + tempContact.getLastName() + " Upload Folder";
                            f.setFullName(newName);
                            f.setName(newName);
                            fileLab.updateFolderFile(f);
                        } catch (Exception e) {
                            e.printStackTrace();
                            getContactFromID(activity, mEmail, mPassword, tempname, tempid, f);
                        }
                    }
                    // Items without a parent are attached to the requested folder only when that
                    // folder is a project.
                    if (f.getParent() == null) {
                        if (parent.isProject()) {
                            f.setParent(Integer.valueOf(parentId));
                        }
                    }
                    // "Attachments" folders and templates are not stored. The others are stored
                    // and, when their parent is the requested folder, added to its children once;
                    // the contains check prevents duplicate ids.
                    if (!f.getName().equals("Attachments") && !f.isTemplate()) {
                        lab.addFolderFile(f);
                        if (f.getParent().equals(parent.getId())) {
                            if (!parent.getChildren().contains(f.getId())) {
                                parent.addChild(f.getId());
                            }
                        }
                    }
                }
                // Extensions are compared exactly, so only a lower-case ".mp4" is flagged as
                // video.
                if (f.getExt().equals(".mp4")) {
                    f.setIsVideo(true);
                }
                f.setFilesDownloaded(true);
            }
            // Saving the parent persists both its downloaded flag and the children added above.
            parent.setFilesDownloaded(true);
            lab.updateFolderFile(parent);
        } catch (Exception e) {
            Log.e("File Adding Error : ", e.getMessage());
        }
    }

    /**
     * Refresh variant of addFiles, used by refreshFiles. It renames the two link-folder markers to
     * fixed English names and does no client upload folder renaming. It also links items whose
     * parent is a different folder in the lab.
     */
    private static void addFilesRefresh(Context activity, List<FolderFile> list, String parentId) {
        try {
            FolderFileLab lab = FolderFileLab.get(activity);
            FolderFile parent = lab.getFolderFile(Integer.valueOf(parentId));
            for (FolderFile f : list) {
                FolderFile newParent = null;
                if (f.isDeleted()) {
                    lab.deleteFolderFile(f);
                } else {
                    if (f.getName().contains("ProjectClientFolder")) {
                        f.setName("Project Clients");
                    }
                    if (f.getName().contains("ProjectSubFolder")) {
                        f.setName("Project Sub Folder");
                    }
                    // Uses the same parent rule as addFiles: an item with no parent goes under the
                    // requested folder only if that folder is a project.
                    if (f.getParent() == null) {
                        if (parent.isProject()) {
                            f.setParent(Integer.valueOf(parentId));
                        }
                    }
                    if (!f.getName().equals("Attachments") && !f.isTemplate()) {
                        lab.addFolderFile(f);
                        if (f.getParent().equals(parent.getId())) {
                            if (!parent.getChildren().contains(f.getId())) {
                                parent.addChild(f.getId());
                            }
                        }
                        try {
                            // An item that belongs to a deeper folder is added to that folder's
                            // children. If that folder is not in the lab, the lookup throws and
                            // only this linking step is skipped.
                            if (!f.getParent().equals(parent.getId())) {
                                if (!lab.getFolderFile(f.getParent()).getChildren().contains(f.getId())) {
                                    newParent = lab.getFolderFile(f.getParent());
                                    newParent.addChild(f.getId());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (f.getExt().equals(".mp4")) {
                    f.setIsVideo(true);
                }
                f.setFilesDownloaded(true);
                // The deeper folder is saved after each item, so its new child is stored.
                if (newParent != null) {
                    newParent.setFilesDownloaded(true);
                    lab.updateFolderFile(newParent);
                }
            }
            // Reached only when no item threw outside the inner try.
            parent.setFilesDownloaded(true);
            lab.updateFolderFile(parent);
        } catch (Exception e) {
            Log.e("File Adding Error : ", e.getMessage());
        }
    }

    /**
     * Loads a project's comments using the email and password stored in preferences. The comment
     * lab is emptied before the request, so the fragment shows only this project's comments, and
     * the lab stays empty if the request fails.
     */
    public static void downloadCommentsFromProject(final Context activity, String id, final CommentsListFragment commentsListFragment) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        final String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);
        final CommentLab lab = CommentLab.get();
        lab.clearComments();

        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.getCommentsFromProject(id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Comment>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User downloaded : ", email);
                        commentsListFragment.updateUI();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error downloading : ", email);
                    }

                    @Override
                    public void onNext(List<Comment> c) {
                        for (Comment comment : c) {
                            // All three dates are read as UTC without milliseconds. If one fails
                            // to parse, the dates after it are not set, but the comment is still
                            // added.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            try {
                                comment.setLastEditDate(df.parse(comment.getmLastEditDateString()));
                                comment.setLmod(df.parse(comment.getmLmodString()));
                                comment.setCreationDate(df.parse(comment.getmCreationDateString()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            lab.addComment(comment);
                        }
                    }
                });
    }

    /**
     * Does the same as downloadCommentsFromProject, for the comments of a single file.
     */
    public static void downloadCommentsFromFile(final Context activity, String id, final CommentsListFragment commentsListFragment) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        final String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);
        final CommentLab lab = CommentLab.get();
        lab.clearComments();
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.getCommentsFromFile(id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Comment>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User downloaded : ", email);
                        commentsListFragment.updateUI();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error downloading : ", email);
                    }

                    @Override
                    public void onNext(List<Comment> c) {
                        for (Comment comment : c) {
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            try {
                                comment.setLastEditDate(df.parse(comment.getmLastEditDateString()));
                                comment.setLmod(df.parse(comment.getmLmodString()));
                                comment.setCreationDate(df.parse(comment.getmCreationDateString()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            lab.addComment(comment);
                        }
                    }
                });
    }

    /**
     * Sends the JSON to the server as an "UPDATE" of the given file id. The reply is only logged,
     * and the local lab is not changed.
     */
    public static void updateFile(Context activity, String id, String json) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        final String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);

        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.updateFile(id, "UPDATE", json, "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FolderFile>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User downloaded : ", email);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error downloading : ", email);
                    }

                    @Override
                    public void onNext(FolderFile c) {
                        Log.e("You did that thang dawg", email);
                    }
                });
    }

    /**
     * Sends the JSON through the client-link update request; as with updateFile, only the log sees
     * the result.
     */
    public static void updateFileClientLink(Context activity, String id, String json) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        final String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);

        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.updateFileClient(id, json, "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FolderFile>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User downloaded : ", email);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error downloading : ", email);
                    }

                    @Override
                    public void onNext(FolderFile c) {
                        Log.e("You did that thang dawg", email);
                    }
                });
    }

    /**
     * Deletes a project on the server, then, once the request completes, removes it from the lab
     * and, if archived, from the archived list. On error only the dialog is closed and the local
     * project stays.
     */
    public static void deleteProject(final Context activity, String email, String password, final String id, final ProgressDialog progressDialog) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.deleteProject(id, "DELETE", "0", "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Delete complete maybe", "");
                        FolderFileLab lab = FolderFileLab.get(activity);
                        // The id must name a project already in the lab, since its archived flag
                        // is read before deletion.
                        FolderFile file = lab.getFolderFile(Integer.parseInt(id));
                        if (file.isArchived()) {
                            lab.removeArchivedProject(file.getId());
                        }
                        lab.deleteFolderFile(file);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Delete project error", String.valueOf(e.getMessage()));
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(String s) {
                        Log.v("Delete result : ", "");
                    }
                });
    }

    /**
     * Does the same as deleteProject and also redraws the archive list on the UI thread, because
     * this subscriber runs on a worker thread.
     */
    public static void deleteProjectArchive(final Context activity, String email, String password, final String id, final ProgressDialog progressDialog, final ArchiveProjectsFragment fragment) {
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        assert service != null;
        service.deleteProject(id, "DELETE", "0", "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Delete complete maybe", "");
                        FolderFileLab lab = FolderFileLab.get(activity);
                        FolderFile file = lab.getFolderFile(Integer.parseInt(id));
                        if (file.isArchived()) {
                            lab.removeArchivedProject(file.getId());
                        }
                        lab.deleteFolderFile(file);

                        if (fragment != null) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.updateUI();
                                }
                            });
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Delete project error", String.valueOf(e.getMessage()));
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(String s) {
                        Log.v("Delete result : ", "");
                    }
                });
    }


    public void copyToClientLink(Context activity) {
    }

    /**
     * Downloads all call logs at sign-in and adds them to the lab. On completion it records the
     * time, in UTC with milliseconds, under "logs_last_refreshed".
     */
    public static void downloadCallLogs(final Context activity, String username, String password) {
        COLAPI.APIInterface service = COLAPI.createService(username, password);
        assert service != null;
        service.getCallLogs()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<CallLog>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Call Logs Download ", "complete");
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String nowDate = df.format(new Date());
                        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                        prefs.edit().putString("logs_last_refreshed", nowDate).apply();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Call Log error: ", String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onNext(List<CallLog> list) {
                        Log.v("Call Logs Downloaded : ", String.valueOf(list.size()));
                        CallLogLab lab = CallLogLab.get(activity);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        for (CallLog cl : list) {
                            lab.addCallLog(cl);
                        }
                    }
                });
    }

    /**
     * Replaces the local call logs with the server's list. The table is dropped and recreated
     * first, so entries removed on the server disappear locally too. Credentials come from
     * preferences.
     */
    public static void refreshCallLogs(final Context activity, final CallLogFragment callLogFragment, final SwipeRefreshLayout swipeRefreshLayout) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        final String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);

        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.getCallLogs()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<CallLog>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User refreshing Logs : ", email);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error logging call : ", email);
                    }

                    @Override
                    public void onNext(List<CallLog> logs) {
                        final CallLogLab lab = CallLogLab.get(activity);
                        lab.dropCallLogTable();
                        lab.initializeCallLogTable();
                        for (CallLog log : logs) {
                            lab.addCallLog(log);
                        }
                        // Runs on the main thread, so the spinner and the fragment's call list can
                        // be updated directly.
                        swipeRefreshLayout.setRefreshing(false);
                        callLogFragment.grabLocalCalls();
                    }
                });
    }

    /**
     * Posts a new call log as JSON and stores the record returned by the server rather than the
     * sent JSON.
     */
    public static void addCallLog(final Context activity, String json) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        final String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);

        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.addCallLog(json, "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CallLog>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User Posting Log : ", email);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error logging call : ", email);
                    }

                    @Override
                    public void onNext(CallLog c) {
                        CallLogLab lab = CallLogLab.get(activity);
                        lab.addCallLog(c);
                        Log.e("You did that thang dawg", email);
                    }
                });
    }

    /**
     * Does the same as addCallLog, then redraws the fragment right after storing the record, when
     * a fragment is given.
     */
    public static void addCallLogRefresh(final Context activity, String json, final CallLogFragment fragment) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        final String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);

        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.addCallLog(json, "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CallLog>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User Posting Log : ", email);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error logging call : ", email);
                    }

                    @Override
                    public void onNext(CallLog c) {
                        CallLogLab lab = CallLogLab.get(activity);
                        lab.addCallLog(c);
                        Log.e("You did that thang dawg", email);
                        if (fragment != null) {
                            fragment.updateUI();
                        }
                    }
                });
    }

    /**
     * Makes the same post as addCallLog, but redraws the fragment in onCompleted, after the stream
     * ends.
     */
    public static void addCreatedCallLog(final Context activity, String json, final CallLogFragment fragment) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        final String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);

        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.addCallLog(json, "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CallLog>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User Posting Log : ", email);
                        if (fragment != null) {
                            fragment.updateUI();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error logging call : ", email);
                    }

                    @Override
                    public void onNext(CallLog c) {
                        final CallLogLab lab = CallLogLab.get(activity);
                        lab.addCallLog(c);
                        Log.e("You did that thang dawg", email);
                    }
                });
    }

    /**
     * Sends the call log's JSON with the given action for that log's id. The lab is not changed
     * here, and the saved toast appears only for the "UPDATE" action.
     */
    public static void updateCallLog(final Context activity, String json, CallLog callLog, final String action) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);

        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.updateCallLog(callLog.getmId().toString(), json, action, "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        Log.v("Update Complete", "UHHHHH");
                        if (action.equals("UPDATE")) {
                            Toast.makeText(activity, "Call Log Saved", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        Log.v("Update Result : ", "");
                    }
                });
    }

    /**
     * Rebuilds the contact table from the server's list. The spinner is stopped on both completion
     * and error, so a failed refresh does not leave it spinning.
     */
    public static void refreshContacts(final Context activity, final ContactsListFragment fragment, final SwipeRefreshLayout swipeRefreshLayout) {
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        final String email = prefs.getString("user_pref", null);
        String password = prefs.getString("password_pref", null);

        final ContactLab lab = ContactLab.get(activity);
        COLAPI.APIInterface service = COLAPI.createService(email, password);
        service.getContacts()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Contact>>() {
                    @Override
                    public void onCompleted() {
                        Log.v("User refreshing : ", email);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error logging call : ", email);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(List<Contact> mContacts) {
                        // Keep the signed-in user's own contact across the table reset
                        Contact user = lab.getContact(prefs.getInt("id_pref", -1));
                        // Dropping the table removes every stored contact, including the user's
                        // own, which is why that contact is read first and added back.
                        lab.dropContactTable();
                        lab.initializeContactTable();
                        lab.addContact(user);
                        for (Contact contact : mContacts) {
                            lab.addContact(contact);
                        }
                        swipeRefreshLayout.setRefreshing(false);

                        fragment.updateUI();
                    }
                });
    }
}
