/*
 * Exercises the project jobs on the main screen's three-page pager: viewing details, adding,
 * editing, archiving, unarchiving and deleting, plus the rules that refuse empty or duplicate
 * names, deleting the last project and saves without a connection. Tests log in, find a row
 * through page and itemView, open its menu with rowMenu and pick, then build whatever activity the
 * app started, using nextStarted, and drive it. Outcomes are checked on three sides: the views
 * laid out by page, the local FolderFileLab and the server's list read back through
 * serverProjects. Changes made by another device are simulated with direct HTTP PUT requests to
 * the service.
 */
package drasara.uda.planroom.jobs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import drasara.uda.planroom.Details.EditProjectActivity;
import drasara.uda.planroom.Details.ProjectDetailActivity;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.COLAPI;
import drasara.uda.planroom.RobolectricCase;
import drasara.uda.planroom.UI.ArchiveProjectsFragment;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.UI.PagerFragment;
import drasara.uda.planroom.labs.FolderFileLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProjectJobsTest extends RobolectricCase {

    @Test
    public void viewProjectDetails() throws Exception {
        MainActivity main = logIn();
        // Opens the details of the first page's row; the detail activity is then built from the
        // intent the app started.
        rowMenu(main, 0, "Maple Street House", "Project Details");
        ProjectDetailActivity detail = Robolectric.buildActivity(ProjectDetailActivity.class,
                nextStarted(ProjectDetailActivity.class)).setup().get();
        assertEquals("Maple Street House", text(detail, R.id.project_name_project_detail));
        assertEquals("Created by: Alex Morgan", text(detail, R.id.creator_name_project_detail));
        // The address shows street, city, state and postal code on separate lines, joined with
        // newlines.
        assertEquals("18 Maple Street\nSpringfield\nIL\n62704", text(detail, R.id.address_project_detail));
        assertEquals("#MS-18", text(detail, R.id.number_project_detail));
        assertEquals("Kitchen and bath remodel", text(detail, R.id.projectNotesText));
    }

    @Test
    public void addProject() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.fabAddProject).performClick();
        EditProjectActivity edit = Robolectric.buildActivity(EditProjectActivity.class,
                nextStarted(EditProjectActivity.class)).setup().get();
        // A new project form defaults its country spinner to "United States".
        assertEquals("United States", ((Spinner) edit.findViewById(R.id.edit_project_country_list)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.edit_project_name_edit)).setText("Lakeside Cabin");
        ((EditText) edit.findViewById(R.id.edit_project_notes_edit)).setText("Dock too");
        // clickMenuItem triggers the save item as the toolbar would; the wait that follows holds
        // until the edit screen finishes.
        shadowOf(edit).clickMenuItem(R.id.menu_edit_project_save);
        waitFor(finished(edit));
        // The main screen is paused and resumed, as when the edit screen closes, so that its list
        // reloads and can show the new row.
        resume(main);
        waitFor(listed(main, 0, "Lakeside Cabin", true));
        FolderFile added = onServer("Lakeside Cabin");
        assertEquals("Dock too", added.getProjectNotes());
        // No type was chosen in the form, yet the server stores "Single-family Residential", so a
        // saved project carries that type by default.
        assertEquals("Single-family Residential", added.getProjectType());
    }

    @Test
    public void editProject() throws Exception {
        MainActivity main = logIn();
        rowMenu(main, 0, "Maple Street House", "Edit Project");
        EditProjectActivity edit = Robolectric.buildActivity(EditProjectActivity.class,
                nextStarted(EditProjectActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.edit_project_name_edit)).setText("Maple Street Home");
        shadowOf(edit).clickMenuItem(R.id.menu_edit_project_save);
        // Saving an edit starts a fresh main screen, which is built from that intent before the
        // row is looked up under its new name.
        main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        rowMenu(main, 0, "Maple Street Home", "Project Details");
        ProjectDetailActivity detail = Robolectric.buildActivity(ProjectDetailActivity.class,
                nextStarted(ProjectDetailActivity.class)).setup().get();
        assertEquals("Maple Street Home", text(detail, R.id.project_name_project_detail));
        FolderFile server = onServer("Maple Street Home");
        // Renaming keeps the server's notes and type as they were.
        assertEquals("Kitchen and bath remodel", server.getProjectNotes());
        assertEquals("Remodeling", server.getProjectType());
    }

    @Test
    public void archiveProject() throws Exception {
        MainActivity main = logIn();
        rowMenu(main, 0, "Harbor Office Fit-out", "Archive Project");
        // Archiving restarts the main screen; the row must leave page 0 and appear on page 2, and
        // the server must mark it archived.
        main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        assertNull(itemView(page(main, 0), "Harbor Office Fit-out"));
        assertNotNull(itemView(page(main, 2), "Harbor Office Fit-out"));
        assertTrue(onServer("Harbor Office Fit-out").isArchived());
    }

    @Test
    public void archivedProjectsUnarchiveAndRefresh() throws Exception {
        MainActivity main = logIn();
        rowMenu(main, 2, "Old Barn", "Unarchive Project");
        // The row is removed only after the server answers, so its absence from page 2 is awaited.
        waitFor(listed(main, 2, "Old Barn", false));
        assertFalse(onServer("Old Barn").isArchived());

        // Project 20 is archived on the server only, so the app can learn of it only through the
        // refresh that follows.
        archiveElsewhere(20);
        // The swipe: the layout shows its spinner and calls the listener the page set, refreshContent.
        ((SwipeRefreshLayout) page(main, 2).findViewById(R.id.swipe_container)).setRefreshing(true);
        ((ArchiveProjectsFragment) fragmentOf(main, 2)).refreshContent();
        waitFor(listed(main, 2, "Harbor Office Fit-out", true));
        // Drawn where the empty list's message was, the row still shows its menu button.
        assertEquals(View.VISIBLE, itemView(page(main, 2), "Harbor Office Fit-out").findViewById(R.id.info_button_archive_project).getVisibility());
    }

    @Test
    public void pagesKeepTheirRowsWhenSwipedAwayAndBack() throws Exception {
        MainActivity main = logIn();
        // Visiting page 2, then page 0, then page 2 again checks that the archived row is still
        // there after the pager has moved away and back.
        assertNotNull(itemView(page(main, 2), "Old Barn"));
        assertNotNull(itemView(page(main, 0), "Maple Street House"));
        assertNotNull(itemView(page(main, 2), "Old Barn"));
    }

    @Test
    public void deleteProjectFromEditScreen() throws Exception {
        MainActivity main = logIn();
        rowMenu(main, 0, "Harbor Office Fit-out", "Edit Project");
        EditProjectActivity edit = Robolectric.buildActivity(EditProjectActivity.class,
                nextStarted(EditProjectActivity.class)).setup().get();
        shadowOf(edit).clickMenuItem(R.id.menu_edit_project_delete);
        // Confirming the delete restarts the main screen, so the fresh instance is built from its
        // intent before the row is checked.
        confirm();
        main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        assertNull(itemView(page(main, 0), "Harbor Office Fit-out"));
        assertNull(onServer("Harbor Office Fit-out"));
    }

    @Test
    public void deleteArchivedProject() throws Exception {
        MainActivity main = logIn();
        rowMenu(main, 2, "Old Barn", "Delete Project");
        confirm();
        waitFor(listed(main, 2, "Old Barn", false));
        assertNull(onServer("Old Barn"));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void projectFormRefusesEmptyAndDuplicateNames() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.fabAddProject).performClick();
        EditProjectActivity edit = Robolectric.buildActivity(EditProjectActivity.class,
                nextStarted(EditProjectActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.edit_project_name_edit)).setText("   ");
        shadowOf(edit).clickMenuItem(R.id.menu_edit_project_save);
        // A name of only spaces is refused, and so is an existing project's name; the form stays
        // open and the server still holds its three projects.
        assertEquals("You can't add or save a project without a name", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.edit_project_name_edit)).setText("Maple Street House");
        shadowOf(edit).clickMenuItem(R.id.menu_edit_project_save);
        assertEquals("A project with that name already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(3, serverProjects().size());
    }

    @Test
    public void theLastProjectIsNotDeleted() throws Exception {
        MainActivity main = logIn();
        // After Harbor Office Fit-out is archived, Maple Street House is the only project on page
        // 0; deleting it is refused with a toast and it stays on the server.
        rowMenu(main, 0, "Harbor Office Fit-out", "Archive Project");
        main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        rowMenu(main, 0, "Maple Street House", "Edit Project");
        EditProjectActivity edit = Robolectric.buildActivity(EditProjectActivity.class,
                nextStarted(EditProjectActivity.class)).setup().get();
        shadowOf(edit).clickMenuItem(R.id.menu_edit_project_delete);
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return "Must have at least one project".equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertNotNull(onServer("Maple Street House"));
    }

    @Test
    public void projectSaveThatFailsLeavesTheFormUsable() throws Exception {
        MainActivity main = logIn();
        rowMenu(main, 0, "Maple Street House", "Edit Project");
        final EditProjectActivity edit = Robolectric.buildActivity(EditProjectActivity.class,
                nextStarted(EditProjectActivity.class)).setup().get();
        // With no active network the save fails with a toast, and the spinner left by the attempt
        // can be dismissed with back.
        shadowOf((ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(edit).clickMenuItem(R.id.menu_edit_project_save);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return edit.getString(R.string.no_internet_connection).equals(ShadowToast.getTextOfLatestToast()); }
        });
        Dialog spinner = ShadowDialog.getLatestDialog();
        spinner.onBackPressed();
        assertFalse(spinner.isShowing());

        // With no stored e-mail the request isn't made, and no spinner is shown.
        edit.getSharedPreferences("user_pref", 0).edit().remove("user_pref").commit();
        shadowOf(edit).clickMenuItem(R.id.menu_edit_project_save);
        // With the e-mail removed the app shows could_not_encode_url instead, and the screen stays
        // open.
        assertEquals(edit.getString(R.string.could_not_encode_url), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** The pager's page (0 files, 1 offline, 2 archived), laid out. */
    private static View page(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The page is chosen without a smooth scroll and the looper drained so its fragment has a
        // view; it is then measured exactly 480 by 3000 px, so the RecyclerView lays out the rows
        // that itemView searches.
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        View v = ((PagerFragment.MyAdapter) pager.getAdapter()).getItem(position).getView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 3000);
        return v;
    }

    /** The TextView that shows the given text, or null. */
    private static View textView(View root, String name) {
        // Searches depth first and returns the first TextView whose full text equals the name;
        // partial matches don't count.
        if (root instanceof TextView && name.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = textView(g.getChildAt(i), name);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Taps the ⓘ of the row with the name on a page and picks an item of the popup menu it shows. */
    private static void rowMenu(MainActivity main, int position, String name, String item) throws Exception {
        View pageView = page(main, position);
        View itemView = itemView(pageView, name);
        assertNotNull(name + " not listed", itemView);
        // Rows on page 0 and archive rows use different ids for their info button; any page other
        // than 0 uses the archive id.
        int button = position == 0 ? R.id.info_button_project_list_item : R.id.info_button_archive_project;
        itemView.findViewById(button).performClick();
        // Draining the looper lets the popup attach to a window before pick searches the windows
        // for it.
        ShadowLooper.idleMainLooper();
        pick(item);
    }

    /** The RecyclerView child that shows the name. */
    private static View itemView(View root, String name) {
        // Returns the direct child of the first RecyclerView found, meaning the whole row rather
        // than the inner TextView, so callers can reach the row's buttons. Only rows that are laid
        // out are children, so rows below the 3000 px layout are not found.
        if (root instanceof RecyclerView) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (textView(g.getChildAt(i), name) != null) return g.getChildAt(i);
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = itemView(g.getChildAt(i), name);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Picks the entry of the newest list on screen (popup menu or dialog list) by its title. */
    private static void pick(String title) {
        // "window" is the window service's name; the shadow lists every view added to the window
        // manager, including popups and dialogs.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService("window");
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Windows are walked from the newest back, so the most recent list wins when older ones
        // are still attached.
        for (int w = views.size() - 1; w >= 0; w--) {
            ListView list = findList(views.get(w));
            if (list == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each adapter item is compared through String.valueOf, so an item matches when
                // its string form equals the title; if nothing matches, an AssertionError names
                // the missing entry.
                if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private static ListView findList(View v) {
        // Returns the first ListView found depth first, or null when the window holds none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static android.support.v4.app.Fragment fragmentOf(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return ((PagerFragment.MyAdapter) pager.getAdapter()).getItem(position);
    }

    private static Callable<Boolean> listed(final MainActivity main, final int position, final String name, final boolean shown) {
        return new Callable<Boolean>() {
            // The page is laid out again on every call, so the condition sees the current rows; it
            // is true when the row's presence equals shown, which lets waitFor wait for a row to
            // appear or to vanish.
            public Boolean call() { return (itemView(page(main, position), name) != null) == shown; }
        };
    }

    private static Callable<Boolean> finished(final android.app.Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() { return a.isFinishing(); }
        };
    }

    /** The main screen comes back to the front. */
    private static void resume(MainActivity main) {
        // Pause followed by resume through the instrumentation runs the main screen's resume logic
        // without building a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        ShadowLooper.idleMainLooper();
    }

    /** Taps Yes on the newest dialog. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper runs the work posted by the Yes handler before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Another device archives the project on the server. */
    private static void archiveElsewhere(int id) throws Exception {
        // The query carries URL-encoded JSON that sets IS_ARCHIVED to true, together with the test
        // user's credentials; the server must answer 200.
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.service-host.example:8080/api/Projects/" + id
                + "?projectInfo=%7B%22IS_ARCHIVED%22%3A%22true%22%7D&username=" + USER + "&password=" + PASSWORD).openConnection();
        c.setRequestMethod("PUT");
        assertEquals(200, c.getResponseCode());
    }

    /** The server's projects, asked through the app's own REST interface. */
    private static List<FolderFile> serverProjects() {
        COLAPI.APIInterface api = COLAPI.createService(USER, PASSWORD);
        // toBlocking().first() waits for the call and returns its first emission, the full project
        // list.
        return api.getProjects().toBlocking().first();
    }

    private static FolderFile onServer(String name) {
        // Returns the first project whose name matches exactly, or null, which the deletion tests
        // rely on.
        for (FolderFile f : serverProjects()) {
            if (name.equals(f.getName())) return f;
        }
        return null;
    }

    @Test
    public void archivingAProjectDeletedElsewhereChangesNothingHere() throws Exception {
        MainActivity main = logIn();
        // Project 20 is deleted on the server directly, so the app's later archive fails: a
        // failure toast appears, the local copy stays unarchived and the row stays on page 0.
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.service-host.example:8080/api/Projects/20"
                + "?projectInfo=0&action=DELETE&username=" + USER + "&password=" + PASSWORD).openConnection();
        c.setRequestMethod("PUT");
        assertEquals(200, c.getResponseCode());
        rowMenu(main, 0, "Harbor Office Fit-out", "Archive Project");
        final String failed = main.getString(R.string.failed_to_upload_project);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return failed.equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertFalse(FolderFileLab.get(main).getFolderFile(20).isArchived());
        assertNotNull(itemView(page(main, 0), "Harbor Office Fit-out"));
    }

    /** An archive refresh that the server refuses ends the spinner and keeps the archived projects shown. */
    @Test
    public void refusedArchiveRefreshStopsTheSpinner() throws Exception {
        MainActivity main = logIn();
        // A wrong stored password makes the server refuse the archive refresh; the spinner must
        // still turn off and the archived rows stay shown.
        main.getSharedPreferences("user_pref", 0).edit().putString("password_pref", "wrong").commit();
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) page(main, 2).findViewById(R.id.swipe_container);
        refresh.setRefreshing(true);
        ((ArchiveProjectsFragment) fragmentOf(main, 2)).refreshContent();
        waitFor(() -> !refresh.isRefreshing());
        assertNotNull(itemView(page(main, 2), "Old Barn"));
    }
}
