/*
 * Drives the login screen end to end: each test builds a LoginActivity, fills its form through
 * type, presses a button, drains the main looper, then checks toasts, dialogs, stored preferences,
 * the local database or the next started activity. The helpers read state the app itself writes,
 * namely the "user_pref" preferences file, the latest toast and the latest dialog, so each check
 * must come after the step that produces it. Results that depend on a server answer are awaited
 * with waitFor conditions, such as those built by toast, rather than asserted at once.
 */
package drasara.uda.planroom.jobs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

import drasara.uda.planroom.R;
import drasara.uda.planroom.RobolectricCase;
import drasara.uda.planroom.UI.LoginActivity;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.UI.PagerFragment;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.FolderFileLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, resume at start, recover password, create account and sign out, from the login screen. */
public class LoginJobsTest extends RobolectricCase {

    /**
     * The application context is used for preferences, strings and system services, so checks work
     * even after the activity that started a job is gone.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the private preferences file "user_pref" that the app writes; the tests also read a
     * key of the same name inside it, which holds the stored e-mail.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    /** Types into the login form and presses the given view (log in, or the recover link). */
    private static LoginActivity type(LoginActivity login, String email, String password, int press) {
        ((EditText) login.findViewById(R.id.email_edit_login)).setText(email);
        ((EditText) login.findViewById(R.id.password_edit_login)).setText(password);
        // The fields are set before the click so its handler reads the new text; idleMainLooper
        // then runs what the click posted to the main thread, so validation toasts can be asserted
        // straight after the call returns.
        login.findViewById(press).performClick();
        ShadowLooper.idleMainLooper();
        return login;
    }

    private static LoginActivity start() {
        // setup() takes the activity through create, start and resume, so its views exist and any
        // start logic, such as resuming a stored user, has run.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Callable<Boolean> toast(final int text) {
        // The condition re-reads the newest toast on every call, so waitFor can poll it until the
        // string resource's text appears.
        return () -> app().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Whether the latest dialog (a spinner, or the not-found question) is still up. */
    private static boolean spinnerShowing() {
        // The latest dialog is kept even after it is dismissed, so isShowing tells a dialog still
        // up from one that has ended; it is null when no dialog was shown.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** The subjects of the rows the project list shows. */
    private static String rows(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.files_recycler_view);
        // The list is measured and laid out by hand with a tall bound (4000 px) so that view
        // holders exist for the rows, and findViewHolderForAdapterPosition has something to
        // return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each subject is appended with a '|' after it, so two projects give "A|B|", and
            // contains can match one name within the result.
            TextView subject = (TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.list_item_file_subject_textview);
            if (subject != null) rows.append(subject.getText()).append('|');
        }
        return rows.toString();
    }

    @Test
    public void logInStoresTheUserAndDataAndOpensTheProjectList() throws Exception {
        final MainActivity main = logIn();
        // "user_pref" holds the e-mail and "id_pref" the user id; the default of 0 makes a missing
        // id fail the check against 1.
        assertEquals(USER, prefs().getString("user_pref", null));
        assertEquals(1, prefs().getInt("id_pref", 0));
        assertEquals(USER, ((TextView) main.findViewById(R.id.email)).getText().toString());
        // The data arrives after the main screen opens, so the test waits until folder 10 has
        // children, contact 1 exists among three contacts, and two call logs are stored.
        waitFor(() -> FolderFileLab.get(main).getFolderFile(10) != null
                && FolderFileLab.get(main).getFolderFile(10).getChildren().size() > 0
                && ContactLab.get(main).getContact(1) != null && ContactLab.get(main).getContacts().size() == 3
                && CallLogLab.get(main).getCallLogs().size() == 2);
        assertTrue(rows(main).contains("Maple Street House"));
        // Every dialog shown during the login, including progress spinners, must be dismissed by
        // the end.
        for (Dialog spinner : ShadowDialog.getShownDialogs()) assertFalse(spinner.isShowing());
    }

    /** Another device of the user's adds a folder to a project (ASMX, as the app's own calls go). */
    private static int addFolderOnServer(String name, int project) throws Exception {
        // Calls the service directly with the test user's name, as a second device would, so the
        // app's local copy no longer matches the server.
        try (InputStream in = new URL("http://www.example-host.example/service/onsite.asmx/Files_CreateFolderOrAlbum?userName="
                + USER + "&name=" + name + "&prjId=" + project).openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole reply as one token.
            String reply = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // Takes the digits after "TRUE:" as the new folder's id; for example, a reply
            // containing "TRUE:57" gives 57. Without that mark the replacement leaves the reply
            // unchanged and parseInt throws, which fails the test.
            return Integer.parseInt(reply.replaceAll("(?s).*TRUE:(\\d+).*", "$1"));
        }
    }

    /** Pulls the project list down, as the user refreshes it. */
    private static void pullToRefresh(MainActivity main) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Item 0 of the pager adapter is the files page, whose view holds the swipe layout.
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((PagerFragment.MyAdapter) pager.getAdapter()).getItem(0)
                .getView().findViewById(R.id.swipe_container);
        // The refresh listener sits in a private field, so reflection reads it to call onRefresh
        // the way a real pull would, after the spinner has been turned on.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The spinner was switched on by the test, so its turning off marks the end of the app's
        // refresh.
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void resumeAtStartSyncsChangedFilesAndOpensTheMainScreen() throws Exception {
        // An uncaught error on any of the app's threads would end the app on a device.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler records the error instead of ending the process; the previous
        // handler is restored in finally, so later tests keep the normal behaviour.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // The user refreshed earlier in this process, left the app, and someone added a folder.
            pullToRefresh(logIn());
            final int folder = addFolderOnServer("Permits", 10);
            // A second login screen in the same process, with the user still stored, takes the
            // resume path rather than showing the form, and starts MainActivity with QUICK_LOGIN
            // set.
            start();
            assertTrue(nextStarted(MainActivity.class).getBooleanExtra(LoginActivity.QUICK_LOGIN, false));
            // Waits until the sync has stored the folder added on the server and linked it under
            // project 10.
            waitFor(() -> FolderFileLab.get(app()).getFolderFile(folder) != null
                    && FolderFileLab.get(app()).getFolderFile(10).getChildren().contains(folder));
            // The pause and the looper drain let trailing background work and posted callbacks
            // run, so a late error reaches the recording handler before it is replaced.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An error recorded on any thread during the steps above fails the test here.
        assertNull(crash[0]);
    }

    @Test
    public void recoverPasswordSendsTheMailOrAsksForTheEmail() throws Exception {
        // An empty e-mail is refused locally with an immediate toast; once the e-mail is given,
        // the request goes to the server and the check-email toast has to be awaited.
        LoginActivity login = type(start(), "", "", R.id.recoverPassword);
        assertEquals(login.getString(R.string.email_required_recovery), ShadowToast.getTextOfLatestToast());
        type(login, USER, "", R.id.recoverPassword);
        waitFor(toast(R.string.check_email));
    }

    @Test
    public void unknownUserIsLedToCreateAccountAndCanThenLogIn() throws Exception {
        final LoginActivity login = type(start(), "nia@planroom.example", "pw1", R.id.login_button_login);
        // An unknown user gets a question dialog; the wait is for that AlertDialog to be showing
        // before its positive button is pressed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && spinnerShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The create-account form comes up already holding the e-mail typed at login.
        assertEquals("nia@planroom.example", ((EditText) login.findViewById(R.id.create_account_email)).getText().toString());
        ((EditText) login.findViewById(R.id.create_account_password)).setText("pw1");
        ((EditText) login.findViewById(R.id.create_account_first_name)).setText("Nia");
        ((EditText) login.findViewById(R.id.create_account_last_name)).setText("Park");
        login.findViewById(R.id.create_account_button).performClick();
        // Once the account is created the login form is back; logging in with the same credentials
        // stores the full name as first and last name joined by a space.
        waitFor(() -> login.findViewById(R.id.login_button_login) != null);
        type(login, "nia@planroom.example", "pw1", R.id.login_button_login);
        nextStarted(MainActivity.class);
        assertEquals("Nia Park", prefs().getString("full_name_pref", null));
    }

    @Test
    public void signOutClearsTheUserAndReturnsToTheLoginForm() throws Exception {
        MainActivity main = logIn();
        // Signed out once the main screen's refresh has ended: Robolectric never destroys the finished screen.
        finishBackgroundWork();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nvView);
        main.selectDrawerItem(drawer.getMenu().findItem(R.id.signout));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login screen the app started is built from its intent, so its start logic runs
        // against the cleared state.
        Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup();
        // Sign-out must empty the whole preferences file and drop the files, contacts and
        // call_logs tables; the query counts those names in sqlite_master, so 0 means none remain.
        assertTrue(prefs().getAll().isEmpty());
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app().getDatabasePath("itemBase.db").getPath(), null, 0);
        try (android.database.Cursor tables = db.rawQuery(
                "select name from sqlite_master where name in ('files', 'contacts', 'call_logs')", null)) {
            assertEquals(0, tables.getCount());
        } finally {
            db.close();
        }
        // No stored user: the login form, not the "welcome back" sync.
        assertFalse(spinnerShowing());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordAndNoConnection() throws Exception {
        // Empty-field checks answer at once with a toast, while the wrong password needs a server
        // answer and is awaited; in every case no spinner may be left showing.
        LoginActivity login = type(start(), "", PASSWORD, R.id.login_button_login);
        assertEquals(login.getString(R.string.no_email_entered), ShadowToast.getTextOfLatestToast());
        type(login, USER, "", R.id.login_button_login);
        assertEquals(login.getString(R.string.no_password_entered), ShadowToast.getTextOfLatestToast());
        type(login, USER, "wrong", R.id.login_button_login);
        waitFor(toast(R.string.wrong_password_or_username));
        assertFalse(spinnerShowing());

        // A null active network makes the app see no connection, so the login is refused
        // immediately without a request or a spinner.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, USER, PASSWORD, R.id.login_button_login);
        assertEquals(login.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(spinnerShowing());
    }

    /** The user leaves the login screen before the recovery request has answered. */
    @Test
    public void recoverPasswordAnswersAfterTheLoginScreenIsGone() throws Exception {
        // The controller is kept so that, after the click, the activity can be paused, stopped and
        // destroyed while the request is still running.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.email_edit_login)).setText(USER);
        screen.get().findViewById(R.id.recoverPassword).performClick();
        screen.pause().stop().destroy();
        // The check-email toast is still expected after the screen is destroyed.
        waitFor(toast(R.string.check_email));
    }

    /** A start whose sync the server refuses still opens the main screen, with what is stored. */
    @Test
    public void resumeAtStartOpensTheMainScreenWhenTheSyncFails() throws Exception {
        logIn();
        // The stored password is changed after login so that the start's sync is refused by the
        // server; commit writes synchronously, before start reads it.
        prefs().edit().putString("password_pref", "wrong").commit();
        start();
        assertTrue(nextStarted(MainActivity.class).getBooleanExtra(LoginActivity.QUICK_LOGIN, false));
        // Even with the sync refused, the main screen opens in quick-login mode and no spinner is
        // left up.
        assertFalse(spinnerShowing());
    }
}
