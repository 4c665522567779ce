/*
 * Exercises the call log features end to end: a logged-in MainActivity, its contact pager with
 * contacts on page 0, call logs on page 1 and the keypad on page 2, the add-log dialog, and the
 * detail screens. DeviceCalls plays the phone's call log; deviceCalls fills its shared static
 * rows, registers it under the call log authority and grants READ_CALL_LOG, so imports and
 * refreshes read exactly those rows. Views are reached through list and row, which lay a
 * RecyclerView out at a fixed size so view holders exist to read. serverLogs clears the local
 * CallLogLab table and pulls to refresh until a condition holds, which shows that the server, not
 * only the local copy, holds a change.
 */
package drasara.uda.planroom.jobs;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import drasara.uda.planroom.Details.CallLogDetailActivity;
import drasara.uda.planroom.Details.ContactDetailActivity;
import drasara.uda.planroom.Dialogs.AddCallLogDialog;
import drasara.uda.planroom.Dialogs.CreateCallLogDialog;
import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RobolectricCase;
import drasara.uda.planroom.UI.CallLogFragment;
import drasara.uda.planroom.UI.ContactPager;
import drasara.uda.planroom.UI.KeypadFragment;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call log jobs (list, device import, hand-made log, details, keypad) against the stand-in backend. */
public class CallLogJobsTest extends RobolectricCase {

    /** The phone's call log, as the app queries it (CallLog.Calls.CONTENT_URI): rows as listed, or by date when the query names that order. */
    public static class DeviceCalls extends ContentProvider {
        /**
         * Shared by every provider instance and the test; each row is number, start millis as a
         * Long, duration in seconds, call type, in the order of the cursor's columns.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * The rows are copied before sorting so the test's listing order is kept for later
         * queries; only the exact order "date ASC" sorts, and any other order, including
         * descending, returns rows as listed.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE});
            List<Object[]> listed = new ArrayList<>(rows);
            // The cast needs the date as a Long; the test passes long values, which autobox to
            // Long.
            if ((Calls.DATE + " ASC").equals(o)) listed.sort((x, y) -> Long.compare((Long) x[1], (Long) y[1]));
            for (Object[] row : listed) c.addRow(row);
            return c;
        }
        /**
         * Writes are ignored: insert gives null and delete and update report zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone's call log holds these calls (number, start millis, seconds, type), and the app may read it. */
    private static void deviceCalls(Object[]... calls) {
        // Clearing first means each call states the whole call log; calling it with no rows leaves
        // the log empty but still readable.
        DeviceCalls.rows.clear();
        for (Object[] c : calls) DeviceCalls.rows.add(c);
        // Registering under CallLog.AUTHORITY makes queries on Calls.CONTENT_URI reach
        // DeviceCalls.
        Robolectric.setupContentProvider(DeviceCalls.class, android.provider.CallLog.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
    }

    /** Logs in, waits for the call logs and contacts the login downloads, and opens the drawer's contact pager on its call log page. */
    private static CallLogFragment openCallLogs() throws Exception {
        // After login the lab must hold the server's two call logs and three contacts before the
        // pager is opened, since the pages list from the lab.
        final MainActivity main = logIn();
        waitFor(() -> CallLogLab.get(main).getCallLogs().size() == 2 && ContactLab.get(main).getContacts().size() == 3);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nvView);
        // Picking the contact pager item through the activity's handler swaps the content; the
        // pager view appears only afterwards.
        main.selectDrawerItem(drawer.getMenu().findItem(R.id.contact_pager));
        waitFor(() -> main.findViewById(R.id.pager) != null);
        return (CallLogFragment) page(main, 1);
    }

    /**
     * Moves the pager to a page and returns the adapter's fragment for it; 0 is contacts, 1 call
     * logs, 2 the keypad.
     */
    private static Object page(MainActivity main, int page) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        // waitFor with a condition that holds at once is used throughout as a single settle step
        // after an action, before views are read.
        waitFor(() -> true);
        return ((ContactPager.MyAdapter) pager.getAdapter()).getItem(page);
    }

    private static RecyclerView list(View root, int id) {
        RecyclerView list = (RecyclerView) root.findViewById(id);
        // measure(0, 0) passes UNSPECIFIED for both sizes, and the fixed 480 by 1600 layout makes
        // the RecyclerView create holders for the rows that fit; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static RecyclerView list(CallLogFragment f) {
        return list(f.getView(), R.id.call_log_recycler);
    }

    /**
     * Lays the list out again first because the adapter may have changed since the last layout; a
     * position with no holder makes this throw NullPointerException.
     */
    private static View row(RecyclerView list, int position, int view) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(view);
    }

    private static String text(RecyclerView list, int position, int view) {
        return ((TextView) row(list, position, view)).getText().toString();
    }

    private static void pullToRefresh(CallLogFragment f) throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a swipe would; a renamed field makes this
        // throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(f.getView().findViewById(R.id.log_refresh))).onRefresh();
    }

    /** Forgets the stored logs and pulls to refresh until the server's logs, as loaded, meet the condition. */
    private static CallLogLab serverLogs(final CallLogFragment f, final Callable<Boolean> done) throws Exception {
        // Dropping and recreating the local table means any log that meets the condition was
        // loaded again from the server.
        final CallLogLab lab = CallLogLab.get(f.getContext());
        lab.dropCallLogTable();
        lab.initializeCallLogTable();
        // A one-element array, because the lambda can only capture effectively final locals;
        // starting at 0 makes the first check pull at once.
        final long[] next = {0};
        waitFor(() -> {
            if (done.call()) return true;
            // Pulls at most once every 1.5 seconds, so a slow answer is not overrun by refresh
            // after refresh.
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 1500;
                pullToRefresh(f);
            }
            return false;
        });
        return lab;
    }

    /** The log with this number that isn't one of the stand-in's own (40, 41). */
    private static CallLog added(CallLogLab lab, String number) {
        // Returns the first match or null; the lookup is by number because a new log's id comes
        // from the server.
        for (CallLog l : lab.getCallLogs())
            if (number.equals(l.getmCallerNumber()) && l.getmId() != 40 && l.getmId() != 41) return l;
        return null;
    }

    /**
     * The adapter's items are compared as strings; a missing text throws AssertionError carrying
     * that text.
     */
    private static int position(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (text.equals(spinner.getAdapter().getItem(i))) return i;
        throw new AssertionError(text);
    }

    @Test
    public void listSearchesAndRefreshesWithTheDevicesNewCalls() throws Exception {
        // Registers an empty call log, so the refresh in this test reads the provider instead of
        // failing on it.
        deviceCalls();
        final CallLogFragment f = openCallLogs();
        final RecyclerView list = list(f);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Casey Kim", text(list, 0, R.id.list_item_contact_subject_textview));
        // Row 1's duration of 330 seconds shows as "5 min 30 sec".
        assertEquals("5 min 30 sec", text(list, 1, R.id.log_duration));

        ((EditText) f.getView().findViewById(R.id.contact_search)).setText("rIV");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("555-0123", text(list, 0, R.id.log_phone_number));

        // Casey's mobile calls, and a number stored in another form; a refresh reloads the server's
        // logs and adds the contact's call, which the server keeps.
        long now = System.currentTimeMillis();
        deviceCalls(new Object[]{"555-0144", now, 90, Calls.INCOMING_TYPE}, new Object[]{"5550123", now, 20, Calls.INCOMING_TYPE});
        pullToRefresh(f);
        // Two device calls but only one new row: the list grows from two to three.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("1 min 30 sec", text(list, 0, R.id.log_duration));
        assertEquals("Casey Kim", text(list, 0, R.id.list_item_contact_subject_textview));
        // Confirms the server kept the added call: after a fresh load the lab again holds three
        // logs.
        serverLogs(f, () -> CallLogLab.get(f.getContext()).getCallLogs().size() == 3);
    }

    @Test
    public void contactDetailsShowTheContactsCallLogs() throws Exception {
        deviceCalls();
        CallLogFragment f = openCallLogs();
        MainActivity main = (MainActivity) f.getActivity();
        page(main, 0);
        // The contacts page is reached through the pager view, since each page's views sit under
        // it.
        RecyclerView contacts = list(main.findViewById(R.id.pager), R.id.contacts_recycler);
        int sam = 0;
        while (!"Sam Rivera".equals(text(contacts, sam, R.id.list_item_contact_subject_textview))) sam++;
        row(contacts, sam, R.id.contact_list_item_layout).performClick();
        // The contact row's click starts the detail activity; the inherited nextStarted supplies
        // the intent it used, and the activity is built from it.
        final ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                nextStarted(ContactDetailActivity.class)).setup().get();
        detail.findViewById(R.id.view_call_logs).performClick();
        // The call log list is added as a fragment tagged "call_logs" after the click, so the test
        // waits for the tag.
        waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("call_logs") != null);
        RecyclerView logs = list(detail.getSupportFragmentManager().findFragmentByTag("call_logs").getView(), R.id.call_log_recycler);
        assertEquals(1, logs.getAdapter().getItemCount());
        assertEquals("555-0123", text(logs, 0, R.id.log_phone_number));

        // Back from a screen put over the list: the list's view is made anew and shows its rows.
        Fragment logsPage = detail.getSupportFragmentManager().findFragmentByTag("call_logs");
        // Replacing the list's fragment with an empty one and adding to the back stack destroys
        // its view; popping the stack builds it again.
        detail.getSupportFragmentManager().beginTransaction().replace(logsPage.getId(), new Fragment()).addToBackStack(null).commit();
        detail.getSupportFragmentManager().executePendingTransactions();
        detail.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> true);
        logs = list(logsPage.getView(), R.id.call_log_recycler);
        assertEquals(1, logs.getAdapter().getItemCount());
    }

    @Test
    public void addLogsFromTheDeviceImportsContactsCallsOnce() throws Exception {
        // The list opens before the call log may be read, so this is the first import.
        final CallLogFragment f = openCallLogs();
        // Yesterday at 00:30 UTC; with a 65-second duration the expected end is 00:31:05, the
        // "T00:30:00" and "T00:31:05" suffixes asserted below.
        long lastNightUtc = LocalDate.now(ZoneOffset.UTC).minusDays(1).atTime(0, 30).toInstant(ZoneOffset.UTC).toEpochMilli();
        // Three phone calls, yet the list grows from two to three, so only one of them is
        // imported.
        deviceCalls(new Object[]{"555-0144", Instant.parse("2024-05-03T09:15:02Z").toEpochMilli(), 70, Calls.INCOMING_TYPE},
                new Object[]{"555-0123", lastNightUtc, 65, Calls.MISSED_TYPE},
                new Object[]{"555-9999", System.currentTimeMillis(), 30, Calls.INCOMING_TYPE});
        MainActivity main = (MainActivity) f.getActivity();
        // The add button shows the choice dialog tagged "upload_file_dialog" on the platform
        // fragment manager, not the support one.
        main.findViewById(R.id.addCall).performClick();
        waitFor(() -> true);
        main.getFragmentManager().findFragmentByTag("upload_file_dialog").getView().findViewById(R.id.uploadFile).performClick();
        // The toast is read straight after the click, with no wait, so it is shown during the
        // click.
        assertEquals("Call logs from COL contacts imported", ShadowToast.getTextOfLatestToast());

        final RecyclerView list = list(f);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        CallLogLab lab = CallLogLab.get(main);
        assertEquals(3, lab.getCallLogs().size());
        CallLog sam = added(lab, "555-0123");
        assertNotNull(sam.getmId());
        // The message of this assertion is the start time itself, so a failure shows the stored
        // value.
        assertTrue(sam.getmStartTime(), sam.getmStartTime().endsWith("T00:30:00"));
        assertTrue(sam.getmEndTime().endsWith("T00:31:05"));
        assertEquals(Calls.MISSED_TYPE, sam.getType());
        // 65 seconds shows as "1 min 5 sec" in row 0, the newest of the three.
        assertEquals("1 min 5 sec", text(list, 0, R.id.log_duration));
    }

    @Test
    public void createCallLogByHand() throws Exception {
        // The default zone is JVM-wide, so it is saved here and put back in finally, or later
        // tests would run in the changed zone.
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is morning now: the form's hours must not depend on the time of day.
        int offset = Math.floorMod(8 - Instant.now().atZone(ZoneOffset.UTC).getHour(), 24);
        // Offsets above 14 become negative, so the chosen offset lies from -9 to +14.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
        try {
            final CallLogFragment f = openCallLogs();
            MainActivity main = (MainActivity) f.getActivity();
            main.findViewById(R.id.addCall).performClick();
            waitFor(() -> true);
            main.getFragmentManager().findFragmentByTag("upload_file_dialog").getView().findViewById(R.id.createFile).performClick();
            waitFor(() -> true);
            View form = main.getFragmentManager().findFragmentByTag("create_call_log_dialog").getView();
            Spinner contact = (Spinner) form.findViewById(R.id.select_contact);
            // Choosing the contact fills the number field, checked below as that contact's number.
            contact.setSelection(position(contact, "Sam Rivera"));
            Spinner project = (Spinner) form.findViewById(R.id.select_project);
            project.setSelection(position(project, "Maple Street House"));
            ((EditText) form.findViewById(R.id.log_notes)).setText("Quote for rewiring");
            waitFor(() -> true);
            assertEquals("555-0123", ((EditText) form.findViewById(R.id.log_number)).getText().toString());

            form.findViewById(R.id.select_date).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months count from 0, so 5 is June, and the field then shows month
            // 6.
            date.updateDate(2024, 5, 3);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
            assertEquals("6/3/2024", ((TextView) form.findViewById(R.id.select_date)).getText().toString());
            // Each entry is a view id, an hour and a minute: start 9:05, end 9:20, a 15-minute
            // call.
            for (int[] pick : new int[][]{{R.id.select_start, 9, 5}, {R.id.select_end, 9, 20}}) {
                form.findViewById(pick[0]).performClick();
                TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
                time.updateTime(pick[1], pick[2]);
                time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                waitFor(() -> true);
            }
            assertEquals("9:05", ((TextView) form.findViewById(R.id.select_start)).getText().toString());
            form.findViewById(R.id.save_call_log).performClick();
            assertEquals("Call Log Created", ShadowToast.getTextOfLatestToast());

            final RecyclerView list = list(f);
            waitFor(() -> list.getAdapter().getItemCount() == 3);
            assertEquals("Jun 3, 9:05 AM", text(list, 0, R.id.log_time));
            // 9:05 to 9:20 is 900 seconds, shown as "15 min 0 sec".
            assertEquals("15 min 0 sec", text(list, 0, R.id.log_duration));
            assertEquals("Sam Rivera", text(list, 0, R.id.list_item_contact_subject_textview));
            CallLog made = added(serverLogs(f, () -> CallLogLab.get(f.getContext()).getCallLogs().size() == 3), "555-0123");
            assertEquals("Quote for rewiring", made.getmNotes());
            // The project chosen in the form is stored on the server with id 10.
            assertEquals(Integer.valueOf(10), made.getmProjectId());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void detailsEditSaveAndDelete() throws Exception {
        final CallLogFragment f = openCallLogs();
        RecyclerView list = list(f);
        // Row 1 holds the server's log with id 40, checked by that id below.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        CallLogDetailActivity detail = Robolectric.buildActivity(CallLogDetailActivity.class,
                nextStarted(CallLogDetailActivity.class)).setup().get();
        assertEquals("Sam Rivera", ((TextView) detail.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("5 min 30 sec", ((TextView) detail.findViewById(R.id.log_duration)).getText().toString().trim());
        ((EditText) detail.findViewById(R.id.log_notes)).setText("Bring the ladder");
        Spinner project = (Spinner) detail.findViewById(R.id.log_project);
        project.setSelection(position(project, "Harbor Office Fit-out"));
        waitFor(() -> true);
        shadowOf(detail).clickMenuItem(R.id.save_call_log);
        // The save answer is asynchronous; the toast's text shows when it has come back.
        waitFor(() -> "Call Log Saved".equals(ShadowToast.getTextOfLatestToast()));
        // Reloading from the server confirms log 40 kept the new notes and project id 20.
        serverLogs(f, () -> {
            CallLog saved = CallLogLab.get(f.getContext()).getCallLog(40);
            return saved != null && "Bring the ladder".equals(saved.getmNotes()) && Integer.valueOf(20).equals(saved.getmProjectId());
        });

        shadowOf(detail).clickMenuItem(R.id.delete_call_log);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The detail activity finishes once the deletion is done.
        waitFor(detail::isFinishing);
        serverLogs(f, () -> CallLogLab.get(f.getContext()).getCallLogs().size() == 1);
        // Only the other server log, id 41, remains.
        assertEquals(Integer.valueOf(41), CallLogLab.get(f.getContext()).getCallLogs().get(0).getmId());
    }

    @Test
    public void keypadDialsNumberOrContactAndLogsTheCall() throws Exception {
        final CallLogFragment f = openCallLogs();
        MainActivity main = (MainActivity) f.getActivity();
        View keypad = ((KeypadFragment) page(main, 2)).getView();
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);

        // The seven key presses form 5550123, which the field shows with a dash.
        for (int key : new int[]{R.id.dialpad_5, R.id.dialpad_5, R.id.dialpad_5, R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3})
            keypad.findViewById(key).performClick();
        assertEquals("555-0123", ((TextView) keypad.findViewById(R.id.current_number)).getText().toString());
        RecyclerView found = list(keypad, R.id.found_contacts);
        assertEquals(1, found.getAdapter().getItemCount());
        keypad.findViewById(R.id.start_call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent carries the digits without the dash.
        assertEquals("tel:5550123", call.getDataString());
        // Moving the phone from off-hook to idle ends the call; the wait for four logs below
        // depends on this pair for each call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // A contact found by part of its number is dialled from its row.
        keypad.findViewById(R.id.backspace).performLongClick();
        for (int key : new int[]{R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_1}) keypad.findViewById(key).performClick();
        assertEquals("Jordan Lee", text(found, 0, R.id.list_item_contact_subject_textview));
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A contact row dials that contact's stored number as is, dash included.
        assertEquals("tel:555-0110", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // The lab keeps the server's answers, one for each call.
        final CallLogLab lab = CallLogLab.get(main);
        // Two server logs plus one for each of the two calls.
        waitFor(() -> lab.getCallLogs().size() == 4);
        for (CallLog l : lab.getCallLogs()) assertNotNull(l.getmId());
        // Each log is tied to its contact's id: 3 for the dialled number, 2 for the contact called
        // from its row.
        assertEquals(Integer.valueOf(3), added(lab, "555-0123").getmConId());
        assertEquals(Integer.valueOf(2), added(lab, "555-0110").getmConId());
    }

    @Test
    public void rowsShowCallTypeAndLongDurationsOnRecycledRows() throws Exception {
        CallLogFragment f = openCallLogs();
        // Starts 1 hour 2 minutes 5 seconds after its start time, 3725 seconds, and has no call
        // type set.
        CallLog other = new CallLog();
        other.setmId(99);
        other.setmConId(3);
        other.setmStartTime("2024-06-01T10:00:00");
        other.setmEndTime("2024-06-01T11:02:05");
        CallLogLab.get(f.getContext()).addCallLog(other);
        // updateUI rebuilds the list from the lab; the new log sorts first as the newest.
        f.updateUI();
        RecyclerView list = list(f);
        assertEquals("1 hours 2 min 5 sec", text(list, 0, R.id.log_duration));
        ImageView type = (ImageView) row(list, 0, R.id.log_type);
        // A log with no type hides its type icon.
        assertEquals(View.GONE, type.getVisibility());
        // The log in row 2 shows the outgoing-call icon.
        assertEquals(R.drawable.call_made, shadowOf(((ImageView) row(list, 2, R.id.log_type)).getDrawable()).getCreatedFromResId());

        // The row's views are bound again to Casey's incoming call.
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        assertEquals(View.VISIBLE, type.getVisibility());
        assertEquals(R.drawable.call_received, shadowOf(type.getDrawable()).getCreatedFromResId());
    }

    /** A call placed from the keypad ends after the user has turned to another page, which drops the keypad's. */
    @Test
    public void keypadCallEndsAfterTheKeypadPageIsGone() throws Exception {
        final CallLogFragment f = openCallLogs();
        MainActivity main = (MainActivity) f.getActivity();
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        View keypad = ((KeypadFragment) page(main, 2)).getView();
        keypad.findViewById(R.id.dialpad_5).performClick();
        keypad.findViewById(R.id.start_call).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Turning to the contacts page while the call is still off-hook; the call then ends with
        // the keypad page gone.
        page(main, 0);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // The keypad made anew logs its own calls, once each.
        keypad = ((KeypadFragment) page(main, 2)).getView();
        for (int key : new int[]{R.id.dialpad_5, R.id.dialpad_5, R.id.dialpad_5, R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3})
            keypad.findViewById(key).performClick();
        keypad.findViewById(R.id.start_call).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        final CallLogLab lab = CallLogLab.get(main);
        waitFor(() -> added(lab, "555-0123") != null);
        // Two server logs plus exactly one from the keypad's second call: the call ended after the
        // page change adds none, and the second call is not logged twice.
        assertEquals(3, lab.getCallLogs().size());
    }

    /** An import with no calls on the phone finds none; a later import and a refresh take the calls made since, though the phone lists its newest call first. */
    @Test
    public void laterImportsTakeNewCallsFromAPhoneListingNewestFirst() throws Exception {
        final CallLogFragment f = openCallLogs();
        MainActivity main = (MainActivity) f.getActivity();
        deviceCalls();
        choose(main, null, R.id.uploadFile);
        // With no calls on the phone the import reports that nothing new was found.
        assertEquals("No new logs found since last import", ShadowToast.getTextOfLatestToast());

        Object[] old = {"555-0144", Instant.parse("2024-05-03T09:15:02Z").toEpochMilli(), 70, Calls.INCOMING_TYPE};
        long now = System.currentTimeMillis();
        Object[] sam = {"555-0123", now, 65, Calls.INCOMING_TYPE};
        // The newest call comes first, as a phone may list it; only a query ordered "date ASC"
        // would sort these rows.
        deviceCalls(sam, old);
        choose(main, null, R.id.uploadFile);
        assertEquals("Call logs from COL contacts imported", ShadowToast.getTextOfLatestToast());
        final RecyclerView list = list(f);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Six seconds on: a call up to five seconds after a stored log's start is taken for that log.
        deviceCalls(new Object[]{"555-0144", now + 6000, 90, Calls.INCOMING_TYPE}, sam, old);
        pullToRefresh(f);
        // The list grows from three to four: only the call six seconds on is new, and the two
        // calls seen before are not added again.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("1 min 30 sec", text(list, 0, R.id.log_duration));
    }

    /** The FAB's dialog as the system makes it anew, with no list to hand: an import and a log made by hand still go in. */
    @Test
    public void addCallLogDialogMadeAnewImportsAndCreates() throws Exception {
        final CallLogFragment f = openCallLogs();
        final MainActivity main = (MainActivity) f.getActivity();
        deviceCalls(new Object[]{"555-0123", System.currentTimeMillis(), 65, Calls.INCOMING_TYPE});
        // A fresh dialog shown by the test under the FAB's tag, with no list passed to it.
        choose(main, new AddCallLogDialog(), R.id.uploadFile);
        assertEquals("Call logs from COL contacts imported", ShadowToast.getTextOfLatestToast());
        waitFor(() -> CallLogLab.get(main).getCallLogs().size() == 3);
        // An import must log nothing under this error tag.
        assertTrue(ShadowLog.getLogsForTag("Error logging call : ").isEmpty());

        choose(main, new AddCallLogDialog(), R.id.createFile);
        View form = main.getFragmentManager().findFragmentByTag("create_call_log_dialog").getView();
        Spinner contact = (Spinner) form.findViewById(R.id.select_contact);
        contact.setSelection(position(contact, "Casey Kim"));
        waitFor(() -> true);
        form.findViewById(R.id.save_call_log).performClick();
        assertEquals("Call Log Created", ShadowToast.getTextOfLatestToast());
        // The import made three logs, and the hand-made log makes four.
        waitFor(() -> CallLogLab.get(main).getCallLogs().size() == 4);
    }

    /** A log filed under a project that isn't listed (an archived one) shows no project, and saving its notes keeps its project. */
    @Test
    public void detailsOfALogUnderAnArchivedProjectKeepItsProject() throws Exception {
        final CallLogFragment f = openCallLogs();
        CallLogLab lab = CallLogLab.get(f.getContext());
        CallLog log = lab.getCallLog(40);
        // Project 30 is not among the projects the detail screen lists; the change is saved in the
        // local lab only.
        log.setmProjectId(30);
        log.setmProjectName("Old Barn");
        lab.updateCallLog(log);
        f.updateUI();
        list(f).findViewHolderForAdapterPosition(1).itemView.performClick();
        CallLogDetailActivity detail = Robolectric.buildActivity(CallLogDetailActivity.class,
                nextStarted(CallLogDetailActivity.class)).setup().get();
        waitFor(() -> true);
        // With no matching entry the spinner stays on its "Select Project" item.
        assertEquals("Select Project", ((Spinner) detail.findViewById(R.id.log_project)).getSelectedItem());
        ((EditText) detail.findViewById(R.id.log_notes)).setText("Barn roof too");
        shadowOf(detail).clickMenuItem(R.id.save_call_log);
        // Read from the lab straight after the save, with no wait for the server: saving the notes
        // left project 30 in place.
        assertEquals(Integer.valueOf(30), lab.getCallLog(40).getmProjectId());
    }

    /** Taps a choice of the FAB's dialog, or of the given one shown in its place. */
    private static void choose(MainActivity main, AddCallLogDialog dialog, int choice) throws Exception {
        // With no dialog given the FAB shows its own; otherwise the given one is shown under the
        // same tag so the lookup on the next lines finds it either way.
        if (dialog == null) main.findViewById(R.id.addCall).performClick();
        else dialog.show(main.getFragmentManager(), "upload_file_dialog");
        waitFor(() -> true);
        main.getFragmentManager().findFragmentByTag("upload_file_dialog").getView().findViewById(choice).performClick();
        waitFor(() -> true);
    }
}
