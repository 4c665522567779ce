/*
 * Exercises the files pager of MainActivity end to end: tests log in, move through projects and
 * folders by clicking rows, drive popup menus, dialogs and the move chooser, and check the rows
 * shown against the items the server returns as JSON. The first group of helpers finds rows by
 * their subject text after forcing a layout, picks popup items from the last window the window
 * manager holds, and answers the latest AlertDialog. The second group reads the server directly or
 * changes it as a second user. State passes between steps through the server, FolderFileLab and
 * the main looper, so most checks poll with waitFor and idle the looper after taps.
 */
package drasara.uda.planroom.jobs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import drasara.uda.planroom.Details.ImageViewPager;
import drasara.uda.planroom.Dialogs.FileDetailFragment;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.RobolectricCase;
import drasara.uda.planroom.UI.CommentsActivity;
import drasara.uda.planroom.UI.FilesListFragment;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.UI.PagerFragment;
import drasara.uda.planroom.labs.FolderFileLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the files page (issue 11): browse, sync, open, offline, folders, rename, move, delete, comments. */
public class FilesJobsTest extends RobolectricCase {

    // ---------------------------------------------------------------- what the user sees and touches

    private static Object page(MainActivity main, int index) {
        // The pager's adapter hands back the page fragment at that index. Index 0 is the files
        // list and index 1 is the offline page, a support-library fragment.
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return ((PagerFragment.MyAdapter) pager.getAdapter()).getItem(index);
    }

    private static FilesListFragment files(MainActivity main) {
        return (FilesListFragment) page(main, 0);
    }

    private static RecyclerView laidOut(View root, int id) {
        RecyclerView rv = (RecyclerView) root.findViewById(id);
        // Measuring at exactly 480 by 4000 and laying out makes the RecyclerView bind holders for
        // its rows; before a layout, findViewHolderForAdapterPosition finds none.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    /** The row names a list shows, top to bottom. */
    private static List<String> rows(RecyclerView rv) {
        // A holder with no subject text view adds nothing, so the names can be fewer than the item
        // count. Message rows such as the empty-list text do carry a subject and are listed.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView t = (TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.list_item_file_subject_textview);
            if (t != null) names.add(t.getText().toString());
        }
        return names;
    }

    private static List<String> rows(MainActivity main) {
        return rows(laidOut(files(main).getView(), R.id.files_recycler_view));
    }

    private static View row(RecyclerView rv, String name) {
        // Returns the first row whose subject equals the name exactly, so a shown "schedule.txt"
        // must be asked for with its extension.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            TextView t = (TextView) v.findViewById(R.id.list_item_file_subject_textview);
            if (t != null && t.getText().toString().equals(name)) return v;
        }
        // The error lists the names that were shown.
        throw new AssertionError(name + " not in " + rows(rv));
    }

    private static View row(MainActivity main, String name) {
        return row(laidOut(files(main).getView(), R.id.files_recycler_view), name);
    }

    private static void waitForRows(final MainActivity main, final boolean shown, final String... names) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> now = rows(main);
                // With shown true the poll passes when every name is listed, with false when none
                // is. The list is laid out again on each poll, so late changes are seen.
                for (String n : names) if (now.contains(n) != shown) return false;
                return true;
            }
        });
    }

    /** Opens a folder or project row and waits for one of its children. */
    private static void open(MainActivity main, String name, String child) throws Exception {
        // Opening replaces the list's contents, so waiting for a known child is what marks the
        // folder as loaded.
        row(main, name).performClick();
        waitForRows(main, true, child);
    }

    /** Taps a row's ⓘ and picks an item of the menu that pops up. */
    private static void menu(MainActivity main, View row, String item) {
        row.findViewById(R.id.info_button_project_list_item).performClick();
        // The ⓘ tap opens a popup in a window of its own; the last view held by the shadow window
        // manager is taken as that popup, and its ListView is found by a depth-first search.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView items = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items match on their toString text; performItemClick runs the menu's handler, and
            // idling lets the dialog or work it posts run before returning.
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // An item missing from the popup fails with the item's name.
        throw new AssertionError(item);
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth-first and pre-order: the view itself wins if it matches, then each child's subtree
        // in order; null when nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Types into the latest dialog's text field (if given) and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null the field keeps its prefilled text, as a rename of the current name does; an
        // empty string clears it.
        if (text != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pullToRefresh(MainActivity main) throws Exception {
        // Same private-listener reflection as a pull gesture, but the spinner is not set to
        // refreshing first.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(files(main).getView().findViewById(R.id.swipe_container))).onRefresh();
    }

    /** Waits for the app to hand a file to a viewer; returns that intent. */
    private static Intent viewer(final MainActivity main) throws Exception {
        final Intent[] seen = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll takes one started intent off the shadow's queue and drops any that is
                // not ACTION_VIEW, such as a photo pager. The one-element array carries the match
                // out of the anonymous class.
                Intent i = shadowOf(main).getNextStartedActivity();
                if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) seen[0] = i;
                return seen[0] != null;
            }
        });
        return seen[0];
    }

    /** The move dialog: taps the named folder in it, then its confirm button. */
    private static void moveInto(MainActivity main, String folder) {
        ShadowLooper.idleMainLooper();
        // Idling first lets the menu's handler attach the chooser fragment, which is then found by
        // its tag.
        DialogFragment chooser = (DialogFragment) main.getFragmentManager().findFragmentByTag("file_chooser_dialog");
        row(laidOut(chooser.getView(), R.id.dialogFileRecycler), folder).performClick();
        chooser.getView().findViewById(R.id.confirmButton).performClick();
    }

    // ---------------------------------------------------------------- what the server holds

    private static String get(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://service.example:8080" + pathAndQuery
                + (pathAndQuery.contains("?") ? "&" : "?") + "username=" + USER + "&password=" + PASSWORD).openConnection();
        // The "\A" delimiter makes the scanner return the whole body as one token; an empty body
        // gives "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** The live item of the project with that name on the server, or null. */
    private static JSONObject onServer(int project, String name) throws Exception {
        // The project is listed with recurse=true and names are matched exactly on NAME. Server
        // names have no extension, so callers ask for "schedule", not "schedule.txt".
        JSONArray items = new JSONArray(get("/api/Files?projectId=" + project + "&recurse=true"));
        for (int i = 0; i < items.length(); i++) {
            if (name.equals(items.getJSONObject(i).optString("NAME"))) return items.getJSONObject(i);
        }
        return null;
    }

    /** Another user adds a folder on the server. */
    private static void otherUserAddsFolder(String name) throws Exception {
        // Acts as the second user, making a folder in the root (parent 0) of project 10.
        HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/service/onsite.asmx/FILES_CreateFolderOrAlbum"
                + "?userName=jordan@planroom.example&name=" + URLEncoder.encode(name, "UTF-8") + "&prjId=10&parentId=0&type=folder").openConnection();
        // Closing the response stream after getInputStream sends the request and waits for its
        // answer.
        c.getInputStream().close();
    }

    /** Another user uploads a file into project 10, in its root (parent 0) or a folder. */
    private static void otherUserUploads(int parent, String name, String content) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://service.example:8080/api/Files?projectID=10&parentID=" + parent
                + "&username=jordan@planroom.example&password=secret2").openConnection();
        // The body is one hand-built multipart part with boundary XyZ: its header naming the file,
        // a blank line, the content, then the closing boundary ending in two dashes.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        c.getOutputStream().write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes("UTF-8"));
        // Reading the response completes the upload before the caller goes on.
        c.getInputStream().close();
    }

    // ---------------------------------------------------------------- one test a job

    @Test
    public void browseIntoFoldersAndBackUp() throws Exception {
        MainActivity main = logIn();
        // The root lists the account's projects sorted by name.
        assertEquals("[Harbor Office Fit-out, Maple Street House]", rows(main).toString());
        open(main, "Maple Street House", "Site Photos");
        assertEquals("[Project Clients, Site Photos, schedule.txt]", rows(main).toString());
        open(main, "Site Photos", "front.png");
        // The action bar's title follows the folder being shown.
        assertEquals("Site Photos", main.getSupportActionBar().getTitle());

        // Each back press goes up one level until the project list is shown again.
        main.onBackPressed();
        assertEquals("Maple Street House", main.getSupportActionBar().getTitle());
        main.onBackPressed();
        assertEquals("[Harbor Office Fit-out, Maple Street House]", rows(main).toString());
        // At the root, back does not finish at once; it asks first, and confirming with the
        // positive button finishes the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        answer(null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pullToRefreshAndResumeShowServerChanges() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "Site Photos");
        // Each change is made more than a second after the previous refresh, so that its time
        // falls after the stamp the refresh keeps.
        Thread.sleep(1100);
        otherUserAddsFolder("Permits");
        pullToRefresh(main);
        waitForRows(main, true, "Permits");

        Thread.sleep(1100);
        otherUserAddsFolder("Invoices");
        // A pause followed by a resume reloads the folder without a pull.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitForRows(main, true, "Invoices");
    }

    @Test
    public void openPhotoVideoAndFile() throws Exception {
        // The video is uploaded before login, so it is part of the first sync.
        otherUserUploads(0, "walkthrough.mp4", "video bytes");
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        row(main, "schedule.txt").performClick();
        Intent view = viewer(main);
        // A plain file is opened from a downloaded copy with its own MIME type; the content is
        // read from the file the intent names.
        assertEquals("text/plain", view.getType());
        assertEquals("Pour footings on Monday.\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));

        row(main, "walkthrough.mp4").performClick();
        Intent video = viewer(main);
        assertEquals("video/*", video.getType());
        assertEquals("video bytes", new String(Files.readAllBytes(new File(video.getData().getPath()).toPath()), "UTF-8"));
        // The opening dialog closes with the download. The kept copy then opens from its file, and is fetched again once gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        File kept = new File(video.getData().getPath());
        row(main, "walkthrough.mp4").performClick();
        // The second tap opens the kept copy straight from its file URI.
        assertEquals(Uri.fromFile(kept), viewer(main).getData());
        assertTrue(kept.delete());
        row(main, "walkthrough.mp4").performClick();
        // Once the kept copy is deleted, the next tap downloads it again to the same path.
        assertEquals(kept.getPath(), viewer(main).getData().getPath());
        assertTrue(kept.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        open(main, "Site Photos", "front.png");
        row(main, "front.png").performClick();
        Intent photo = shadowOf(main).getNextStartedActivity();
        // A photo starts ImageViewPager instead of a viewer; built from that intent, it pages only
        // through the one photo in Site Photos.
        ImageViewPager pager = Robolectric.buildActivity(ImageViewPager.class, photo).setup().get();
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.picture_detail_pager)).getAdapter().getCount());
    }

    @Test
    public void keepFileOfflineOpenAndRemoveIt_savePhotoToDownloads() throws Exception {
        final MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        // Offline Use downloads the file and records it in FolderFileLab, so the offline count is
        // polled.
        menu(main, row(main, "schedule.txt"), "Offline Use");
        final FolderFileLab lab = FolderFileLab.get(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lab.getOfflineFiles().size() == 1;
            }
        });
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        View offlinePage = ((android.support.v4.app.Fragment) page(main, 1)).getView();
        RecyclerView offline = laidOut(offlinePage, R.id.offline_recyclerview);
        assertEquals("[schedule.txt]", rows(offline).toString());
        // Drawn where the empty list's message was, the row still shows its menu button.
        assertEquals(View.VISIBLE, row(offline, "schedule.txt").findViewById(R.id.info_button_project_list_item).getVisibility());
        row(offline, "schedule.txt").performClick();
        Intent view = viewer(main);
        File kept = new File(view.getData().getPath());
        assertEquals("Pour footings on Monday.\n", new String(Files.readAllBytes(kept.toPath()), "UTF-8"));

        row(offline, "schedule.txt").findViewById(R.id.info_button_project_list_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // With nothing kept, the offline list shows only its empty message, and the downloaded
        // file is deleted.
        assertEquals("[" + main.getString(R.string.there_are_no_files_marked_for_offline_use) + "]", rows(laidOut(offlinePage, R.id.offline_recyclerview)).toString());
        assertFalse(kept.exists());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        open(main, "Site Photos", "front.png");
        // The legacy provider is registered under the media store's authority, so the app's insert
        // reaches it.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        menu(main, row(main, "front.png"), "Save to Downloads");
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "front.png");
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The download reports on notification id 2; the wait ends when the saved file has
                // content and that notification says the download finished.
                Notification n = shadowOf(notifications).getNotification(2);
                return saved.length() > 0 && n != null
                        && main.getString(R.string.download_finished).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        });
        // The insert records the saved file's path under DATA and a type of image/jpeg.
        assertEquals("image/jpeg", LegacyMediaStore.added.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(saved.getPath(), LegacyMediaStore.added.getAsString(MediaStore.MediaColumns.DATA));
    }

    /**
     * The media store as the devices the app targets (23, before scoped storage) have it: it takes
     * the path of a file the app wrote. Robolectric's own refuses any path.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Holds the values of the last insert. It is static because Robolectric creates the
         * provider instance, while the test reads the values through the class.
         */
        static ContentValues added;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Appending id 1 gives the caller a row URI that is not null.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { added = values; return ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void createFolderAndAlbumFromTheFab() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "Site Photos");
        main.findViewById(R.id.addFolder).performClick();
        answer("Permits");
        waitForRows(main, true, "Permits");
        // The folder made from the FAB reaches the server flagged as a folder.
        assertTrue(onServer(10, "Permits").getBoolean("IS_FOLDER"));

        // In a folder, and no name given: the album gets the default name.
        open(main, "Site Photos", "front.png");
        main.findViewById(R.id.addAlbum).performClick();
        answer("");
        // A blank name makes the album take the new_album string as its name.
        waitForRows(main, true, main.getString(R.string.new_album));
        JSONObject album = onServer(10, main.getString(R.string.new_album));
        assertTrue(album.getBoolean("IS_ALBUM"));
        // PARENT_ID 11 is the server id of Site Photos, the folder the album was made in.
        assertEquals(11, album.getInt("PARENT_ID"));
    }

    @Test
    public void renameFile() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        menu(main, row(main, "schedule.txt"), "Rename");
        // Only the base name is typed; the extension stays, so the row becomes "timeline.txt" and
        // the server's name becomes "timeline".
        answer("timeline");
        waitForRows(main, true, "timeline.txt");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return onServer(10, "timeline") != null;
            }
        });
    }

    @Test
    public void moveOneFileThenSeveral() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        menu(main, row(main, "schedule.txt"), "Move");
        moveInto(main, "Site Photos");
        waitForRows(main, false, "schedule.txt");
        // After the move the list stays in the project, and on the server the file's parent
        // becomes 11, which is Site Photos.
        assertEquals("Maple Street House", main.getSupportActionBar().getTitle());
        assertEquals(11, onServer(10, "schedule").getInt("PARENT_ID"));

        // Both back to the project, chosen by long press.
        open(main, "Site Photos", "schedule.txt");
        waitForRows(main, true, "front.png");
        row(main, "schedule.txt").performLongClick();
        row(main, "front.png").performLongClick();
        FilesListFragment files = files(main);
        // The selection bar's move item is handed to the fragment's action-mode callback directly.
        files.onActionItemClicked(files.actionMode, files.actionMode.getMenu().findItem(R.id.selection_file_move_icon));
        ShadowLooper.idleMainLooper();
        DialogFragment chooser = (DialogFragment) main.getFragmentManager().findFragmentByTag("file_chooser_dialog");
        // navigateUp takes the chooser from Site Photos up to the project, so confirming moves
        // both items to parent 10; root items carry the project id as their parent.
        chooser.getView().findViewById(R.id.navigateUp).performClick();
        chooser.getView().findViewById(R.id.confirmButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return onServer(10, "schedule").getInt("PARENT_ID") == 10 && onServer(10, "front").getInt("PARENT_ID") == 10;
            }
        });
        waitForRows(main, false, "schedule.txt", "front.png");
        // The action mode ends once the move completes.
        assertNull(files.actionMode);
        main.onBackPressed();
        // Going back to the project shows both moved items beside the folder they came from.
        waitForRows(main, true, "schedule.txt", "front.png", "Site Photos");
    }

    @Test
    public void moveIntoAFolderMadeInTheMoveDialog() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        // The folder's refresh ends between the tap on Move and the dialog being attached.
        Field refreshEnd = Services.class.getDeclaredField("refreshRunnable");
        refreshEnd.setAccessible(true);
        new Handler(Looper.getMainLooper()).post((Runnable) refreshEnd.get(null));
        menu(main, row(main, "schedule.txt"), "Move");
        ShadowLooper.idleMainLooper();
        final DialogFragment chooser = (DialogFragment) main.getFragmentManager().findFragmentByTag("file_chooser_dialog");
        // The chooser's own add-folder button makes the folder, which the chooser's list must then
        // show.
        chooser.getView().findViewById(R.id.dialogAddFolder).performClick();
        answer("Permits");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(laidOut(chooser.getView(), R.id.dialogFileRecycler)).contains("Permits");
            }
        });
        moveInto(main, "Permits");
        waitForRows(main, false, "schedule.txt");
        // The file leaves the project's list and the new folder is listed there.
        waitForRows(main, true, "Permits");
    }

    @Test
    public void deleteOneFileThenSeveral() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        menu(main, row(main, "schedule.txt"), "Delete");
        answer(null);
        waitForRows(main, false, "schedule.txt");
        // After the confirmed delete, the server no longer lists the file.
        assertNull(onServer(10, "schedule"));

        open(main, "Site Photos", "front.png");
        // Site Photos is opened and left before being deleted; its child front.png must be gone
        // from the server too.
        main.onBackPressed();
        main.findViewById(R.id.addFolder).performClick();
        answer("Permits");
        waitForRows(main, true, "Permits");
        row(main, "Permits").performLongClick();
        row(main, "Site Photos").performLongClick();
        FilesListFragment files = deleteSelection(main);
        waitForRows(main, false, "Permits", "Site Photos");
        // Only the client folder is left, since it cannot be deleted.
        assertEquals("[Project Clients]", rows(main).toString());
        assertNull(files.actionMode);
        assertNull(onServer(10, "Permits"));
        assertNull(onServer(10, "front"));
    }

    @Test
    public void projectCommentsListedAndAdded() throws Exception {
        MainActivity main = logIn();
        // The project has one comment before the new one is posted.
        postComment(main, "Maple Street House", 1, "Tiles ordered");
        assertTrue(get("/api/Comments?projectID=10").contains("Tiles ordered"));
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    public void projectsAndClientFolderRefuseSelectionRenameAndDelete() throws Exception {
        MainActivity main = logIn();
        row(main, "Maple Street House").performLongClick();
        // Long-pressing a project is refused with a toast, so no selection starts.
        assertEquals(main.getString(R.string.cant_move_projects_from_project_directory), ShadowToast.getTextOfLatestToast());
        open(main, "Maple Street House", "Project Clients");
        int toasts = ShadowToast.shownToastCount();
        row(main, "Project Clients").performLongClick();
        menu(main, row(main, "Project Clients"), "Rename");
        menu(main, row(main, "Project Clients"), "Delete");
        // The long press, the rename and the delete on the client folder each show a toast, three
        // in all, the last one saying the action is not permitted.
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.not_permitted), ShadowToast.getTextOfLatestToast());
        assertNull(files(main).actionMode);
        // The client folder is shown as Project Clients, but its name on the server is
        // ProjectClientFolder.
        assertNotNull(onServer(10, "ProjectClientFolder"));
    }

    @Test
    public void aFileArrivingInAnEmptyFolderShowsItsMenuButton() throws Exception {
        otherUserAddsFolder("Permits");
        MainActivity main = logIn();
        open(main, "Maple Street House", "Permits");
        // An empty folder lists only its empty-folder message row.
        open(main, "Permits", main.getString(R.string.this_folder_is_empty));
        Thread.sleep(1100);
        // The upload goes into the folder by its server ID, read back by name.
        otherUserUploads(onServer(10, "Permits").getInt("ID"), "permit.txt", "Approved");
        pullToRefresh(main);
        waitForRows(main, true, "permit.txt");
        // The file's row must show its menu button even though it replaced the empty-folder
        // message.
        assertEquals(View.VISIBLE, row(main, "permit.txt").findViewById(R.id.info_button_project_list_item).getVisibility());
    }

    @Test
    public void folderNameTakenOrReservedIsRefused() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "Site Photos");
        main.findViewById(R.id.addFolder).performClick();
        // The trailing space is not enough to make a new name; it still counts as a duplicate of
        // Site Photos.
        answer("Site Photos ");
        assertEquals(main.getString(R.string.duplicate_folder_name), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.addAlbum).performClick();
        // Attachments is a reserved name, refused with its own toast.
        answer("Attachments");
        assertEquals(main.getString(R.string.toast_invalid_folder_name), ShadowToast.getTextOfLatestToast());
        // Neither refused name reached the server: project 10 still holds its four items, the
        // client folder, Site Photos, schedule and front.
        assertEquals(4, new JSONArray(get("/api/Files?projectId=10&recurse=true")).length());
    }

    @Test
    public void renameSavedUnchangedKeepsTheName() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        menu(main, row(main, "schedule.txt"), "Rename");
        // Saving the rename dialog with its prefilled name changes nothing in the list.
        answer(null);
        assertEquals("[Project Clients, Site Photos, schedule.txt]", rows(main).toString());
    }

    @Test
    public void selectionDeletesTheRowsLeftSelectedBesideHiddenFolders() throws Exception {
        // The hidden folder is present on the server but shown in no list.
        otherUserAddsFolder("Call Attachments"); // listed by nobody, sorted before the rest
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        row(main, "schedule.txt").performLongClick();
        row(main, "Site Photos").performLongClick();
        // A selected row's layout gets the #E0E0E0 background.
        assertEquals(Color.parseColor("#E0E0E0"), ((ColorDrawable) row(main, "Site Photos").findViewById(R.id.folderfile_list_item_layout).getBackground()).getColor());
        // While a selection is active, a plain click toggles that row off, and its background is
        // cleared.
        row(main, "Site Photos").performClick(); // unselected again
        assertNull(row(main, "Site Photos").findViewById(R.id.folderfile_list_item_layout).getBackground());
        deleteSelection(main);
        waitForRows(main, false, "schedule.txt");
        // Only the row still selected is deleted; the hidden folder is not deleted along with it.
        assertEquals("[Project Clients, Site Photos]", rows(main).toString());
        assertNull(onServer(10, "schedule"));
        assertNotNull(onServer(10, "Site Photos"));
    }

    @Test
    public void detailDialogRenameSavedUnchangedKeepsTheName() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        FolderFile schedule = null;
        for (FolderFile f : FolderFileLab.get(main).getFolderFiles()) if ("schedule".equals(f.getName())) schedule = f;
        // The detail dialog is made directly for the file's id with the files list as its host and
        // is shown on the support fragment manager.
        FileDetailFragment detail = FileDetailFragment.newInstance(schedule.getId(), files(main), null);
        detail.show(main.getSupportFragmentManager(), "file_detail");
        ShadowLooper.idleMainLooper();
        detail.getView().findViewById(R.id.rename_button_file_detail).performClick();
        ShadowLooper.idleMainLooper();
        answer(null);
        assertEquals("[Project Clients, Site Photos, schedule.txt]", rows(main).toString());
        // The dialog's rename, saved unchanged, keeps both the row and FolderFileLab's name.
        assertEquals("schedule", FolderFileLab.get(main).getFolderFile(schedule.getId()).getName());
    }

    @Test
    public void aFileModifiedOnTodaysWeekdayEarlierInTheMonthShowsItsDate() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        // A week back keeps the weekday and, after the month's first week, the month; in that week, a week on.
        Calendar day = Calendar.getInstance();
        // On the 20th the date becomes the 13th, the same weekday in the same month; on the 3rd it
        // becomes the 10th.
        day.add(Calendar.DATE, day.get(Calendar.DATE) > 7 ? -7 : 7);
        FolderFileLab lab = FolderFileLab.get(main);
        // Only children of the folder being shown are searched, since that is the list the row
        // comes from.
        for (Integer id : lab.getFolderFile(lab.getParentCurrent()).getChildren()) {
            FolderFile file = lab.getFolderFile(id);
            if (file.getName().equals("schedule")) {
                file.setModifiedDate(day.getTime());
                lab.updateFolderFile(file);
            }
        }
        // updateUI rebinds the rows from FolderFileLab, so the row shows the new date.
        files(main).updateUI();
        TextView date = (TextView) row(main, "schedule.txt").findViewById(R.id.list_item_file_date_modified);
        // "KK" gives hours 00 to 11, so 12:30 in the afternoon shows as "00:30 PM".
        assertEquals(main.getString(R.string.last_modified) + ": " + new SimpleDateFormat("MM/dd/yy KK:mm a").format(day.getTime()), date.getText().toString());
    }

    @Test
    public void selectionEndingOnMyDocumentsDeletesTheRestAndClosesItsDialog() throws Exception {
        otherUserAddsFolder("Invoices");
        otherUserAddsFolder("My Documents");
        MainActivity main = logIn();
        open(main, "Maple Street House", "My Documents");
        row(main, "Invoices").performLongClick();
        row(main, "My Documents").performLongClick();
        deleteSelection(main);
        // The selection includes My Documents, which is refused with a toast while Invoices is
        // deleted.
        assertEquals(main.getString(R.string.my_documents_required), ShadowToast.getTextOfLatestToast());
        waitForRows(main, false, "Invoices");
        // My Documents stays listed, sorted among the rest.
        assertEquals("[My Documents, Project Clients, Site Photos, schedule.txt]", rows(main).toString());

        row(main, "My Documents").performLongClick();
        deleteSelection(main);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // A selection holding only My Documents deletes nothing and must leave no progress
            // dialog showing.
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        assertNotNull(onServer(10, "My Documents"));
    }

    /** Made anew by a rotation, the move dialog has lost the files to move; it closes and leaves the list's folder. */
    @Test
    public void moveDialogMadeAnewByARotationCloses() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "schedule.txt");
        menu(main, row(main, "schedule.txt"), "Move");
        ShadowLooper.idleMainLooper();
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // Saving the state and building a new MainActivity from the same intent with it has the
        // effect of a rotation.
        MainActivity turned = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        ShadowLooper.idleMainLooper();
        assertNull(turned.getFragmentManager().findFragmentByTag("file_chooser_dialog"));
        // The chooser is gone, and the files list stays in project 10.
        assertEquals(10, FolderFileLab.get(turned).getParentCurrent().intValue());
    }

    /** A video kept for offline use opens from the offline page as a file. */
    @Test
    public void offlineVideoOpensAsAFile() throws Exception {
        otherUserUploads(0, "walkthrough.mp4", "video bytes");
        MainActivity main = logIn();
        open(main, "Maple Street House", "walkthrough.mp4");
        menu(main, row(main, "walkthrough.mp4"), "Offline Use");
        waitFor(() -> FolderFileLab.get(main).getOfflineFiles().size() == 1);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        row(laidOut(((android.support.v4.app.Fragment) page(main, 1)).getView(), R.id.offline_recyclerview), "walkthrough.mp4").performClick();
        Intent video = viewer(main);
        // The offline copy is handed to the viewer as a file URI.
        assertEquals("file", video.getData().getScheme());
        assertEquals("video bytes", new String(Files.readAllBytes(new File(video.getData().getPath()).toPath()), "UTF-8"));
    }

    /** Another user deletes the named item of project 10 on the server. */
    private static void otherUserDeletes(String name) throws Exception {
        // The item's server ID is looked up by name, then deleted as the second user.
        new URL("http://service.example/service/onsite.asmx/FILES_DeleteFile?userName=jordan@planroom.example&fileID="
                + onServer(10, name).getInt("ID")).openConnection().getInputStream().close();
    }

    private static void waitForNotification(final MainActivity main, final int text) throws Exception {
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Downloads report on notification id 2; the wait ends when its text is the given
                // string resource.
                Notification n = shadowOf(notifications).getNotification(2);
                return n != null && main.getString(text).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        });
    }

    @Test
    public void filesGoneFromTheServerAreNeitherOpenedNorKeptOffline() throws Exception {
        otherUserUploads(0, "walkthrough.mp4", "video bytes");
        otherUserUploads(0, "plan.png", "photo bytes");
        final MainActivity main = logIn();
        open(main, "Maple Street House", "walkthrough.mp4");
        // Background work is left to finish first, so the list still shows the files the server is
        // about to lose.
        finishBackgroundWork();
        otherUserDeletes("walkthrough");
        otherUserDeletes("plan");
        otherUserDeletes("schedule");

        row(main, "walkthrough.mp4").performClick();
        // A removed video reports its failure in the notification, as does a removed photo asked
        // for offline use.
        waitForNotification(main, R.string.download_failed);
        menu(main, row(main, "plan.png"), "Offline Use");
        waitForNotification(main, R.string.download_failed);
        row(main, "schedule.txt").performClick();
        // A removed plain file reports its failure as a toast instead.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Nothing was opened, no dialog is left showing, and nothing is kept for offline use.
        assertTrue(FolderFileLab.get(main).getOfflineFiles().isEmpty());
    }

    /** A photo kept offline is stored as its own file; one that can't be written there isn't kept, and the download says so. */
    @Test
    public void photoKeptOfflineIsStoredAsItsOwnFile() throws Exception {
        final MainActivity main = logIn();
        open(main, "Maple Street House", "Site Photos");
        open(main, "Site Photos", "front.png");
        // A directory named 12, the photo's id, is made in imageDir where its file would go, so
        // writing the photo there fails.
        File blocking = new File(main.getDir("imageDir", Context.MODE_PRIVATE), "12");
        assertTrue(blocking.mkdir());
        menu(main, row(main, "front.png"), "Offline Use");
        waitForNotification(main, R.string.download_failed);
        assertTrue(FolderFileLab.get(main).getOfflineFiles().isEmpty());

        assertTrue(blocking.delete());
        menu(main, row(main, "front.png"), "Offline Use");
        waitForNotification(main, R.string.download_finished);
        // With that directory gone, the photo is kept at the path FolderFileLab records, and that
        // path is a regular file.
        File kept = new File(FolderFileLab.get(main).getFolderFile(12).getFilePath());
        assertTrue(kept.isFile());
    }

    @Test
    public void fileCommentsListedAndAddedToTheFile() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "Site Photos");
        open(main, "Site Photos", "front.png");
        postComment(main, "front.png", 1, "Keep the porch light");
        // The comment is stored against file 12, the photo.
        assertTrue(get("/api/Comments?fileID=12").contains("Keep the porch light"));
    }

    /** Opens a row's comments, waits for the ones listed, and posts one more, which the list then shows. */
    private static void postComment(MainActivity main, String name, final int listed, String text) throws Exception {
        // The row menu's Comments item starts CommentsActivity, which is built from the recorded
        // intent.
        menu(main, row(main, name), "Comments");
        Intent intent = shadowOf(main).getNextStartedActivity();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) comments.findViewById(R.id.comments_recycler);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is set only after the comments load, so it is checked for null
                // before its count.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == listed;
            }
        });
        comments.findViewById(R.id.fab_add_comment).performClick();
        answer(text);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The new comment makes the list one longer.
                return list.getAdapter().getItemCount() == listed + 1;
            }
        });
    }

    /** A folder whose items the server refuses to send closes its Opening dialog. */
    @Test
    public void refusedFolderDownloadClosesItsDialog() throws Exception {
        MainActivity main = logIn();
        open(main, "Maple Street House", "Site Photos");
        // The wrong password makes the server refuse the folder's items.
        main.getSharedPreferences("user_pref", 0).edit().putString("password_pref", "wrong").commit();
        row(main, "Site Photos").performClick();
        // The dialog is taken right after the tap, before the failure arrives.
        final android.app.Dialog opening = ShadowDialog.getLatestDialog();
        waitFor(() -> !opening.isShowing());
    }

    /** A pull-to-refresh that finds two changed projects ends once, when the files of both are in. */
    @Test
    public void refreshOfTwoChangedProjectsEndsOnce() throws Exception {
        final MainActivity main = logIn();
        Thread.sleep(1100);
        // The refresh started by the main screen is let to end first, so it is not counted.
        ShadowLooper.idleMainLooper(); // the refresh that the main screen starts ends
        otherUserAddsFolder("Permits");
        // Drawings goes into project 20's root, so two projects have changed.
        new URL("http://service.example/service/onsite.asmx/FILES_CreateFolderOrAlbum"
                + "?userName=jordan@planroom.example&name=Drawings&prjId=20&parentId=0&type=folder").openStream().close();
        pullToRefresh(main);
        Field refreshEnd = Services.class.getDeclaredField("refreshRunnable");
        refreshEnd.setAccessible(true);
        final Runnable end = (Runnable) refreshEnd.get(null);
        final List<String> ends = new ArrayList<>();
        // The end runnable is swapped for a wrapper that records whether both new folders are on
        // the device, then runs the real end.
        refreshEnd.set(null, new Runnable() {
            public void run() {
                ends.add(onDevice(main, 10, "Permits") + " " + onDevice(main, 20, "Drawings"));
                end.run();
            }
        });
        waitFor(() -> !ends.isEmpty());
        // The wait and the idle after the first end give a second end time to run; the one
        // recorded entry must be "true true".
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals("[true true]", ends.toString());
    }

    private static boolean onDevice(MainActivity main, int project, String name) {
        for (FolderFile f : FolderFileLab.get(main).getFolderFiles()) {
            // The project id must also match, since the same name could exist in two projects.
            if (name.equals(f.getName()) && Integer.valueOf(project).equals(f.getProjectId())) return true;
        }
        return false;
    }

    /** On a device away from UTC, a refresh stamps its end in UTC (hours 00-23), as the login does. */
    @Test
    public void refreshStampsItsEndInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // At GMT-06:00, a stamp written in local time would be six hours, or 21,600,000 ms, off.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-06:00"));
        try {
            MainActivity main = logIn();
            final SharedPreferences prefs = main.getSharedPreferences("user_pref", 0);
            // The stamp is removed first, so the one read is written by this refresh.
            prefs.edit().remove("files_last_refreshed").commit();
            pullToRefresh(main);
            waitFor(() -> prefs.getString("files_last_refreshed", null) != null);
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing in UTC rejects a stamp that is not in this exact format.
            utc.setLenient(false);
            long stamp = utc.parse(prefs.getString("files_last_refreshed", null)).getTime();
            // The stamp must be within 60000 ms of now.
            assertTrue(Math.abs(System.currentTimeMillis() - stamp) < 60000);
        } finally {
            // The default time zone is put back even if an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    /** Taps the selection bar's delete and confirms it; returns the files list. */
    private static FilesListFragment deleteSelection(MainActivity main) throws Exception {
        FilesListFragment files = files(main);
        // The selection bar's delete item is handed to the action-mode callback, and the
        // confirmation dialog is accepted.
        files.onActionItemClicked(files.actionMode, files.actionMode.getMenu().findItem(R.id.selection_file_delete_icon));
        ShadowLooper.idleMainLooper();
        answer(null);
        return files;
    }
}
