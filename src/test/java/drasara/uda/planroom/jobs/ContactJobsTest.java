/*
 * Drives the contacts screens end to end under Robolectric. Each test logs in, reaches the
 * contacts list through the navigation drawer, and then works the detail, add and account screens
 * by clicking views and menu items. It checks both what the screens show and what the server
 * returns afterwards. Robolectric records started activities instead of launching them, so each
 * helper builds the next activity from the intent the previous screen started. The helpers keep no
 * state of their own: data passes between steps through the server and ContactLab, so each test's
 * expected counts follow from the contacts the logged-in account has on the server.
 */
package drasara.uda.planroom.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import drasara.uda.planroom.Details.AddContactActivity;
import drasara.uda.planroom.Details.ContactDetailActivity;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.OnsiteLibrary.CountryListCallable;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.COLAPI;
import drasara.uda.planroom.RobolectricCase;
import drasara.uda.planroom.UI.LoginActivity;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.WebServices.ContactServices;
import drasara.uda.planroom.labs.ContactLab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base class supplies logIn, waitFor, nextStarted, finishBackgroundWork-style helpers and the
 * USER and PASSWORD account these tests use.
 */
public class ContactJobsTest extends RobolectricCase {

    /** Job 26: drawer → contacts; the list and a pull to refresh. */
    @Test
    public void contactsListAndRefresh() throws Exception {
        MainActivity main = openContacts(logIn());
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.contacts_recycler);
        // The adapter fills only after the server answers, so the count of three is polled rather
        // than read at once.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Another device adds a contact; a pull to refresh shows it.
        new URL("http://service-host.example/service/onsite.asmx/AddContact_v3?currentUsername=" + USER
                + "&email=pat@lane.example&firstName=Pat&lastName=Lane").openStream().close();
        // refresh() calls the swipe listener directly, the same path a pull gesture takes. Its
        // spinner going off marks the reload as done, and the contact added on the server then
        // makes four rows.
        SwipeRefreshLayout refresh = refresh(main);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** Job 27: a contact's details; call (after the permission is granted), e-mail, website, call logs. */
    @Test
    public void contactDetailCallsMailsAndShowsCallLogs() throws Exception {
        MainActivity main = openContacts(logIn());
        Activity detail = openContact(main, "Casey Kim");
        ShadowActivity shadow = shadowOf(detail);
        // The address joins city and province with a comma and puts the country on a line of its
        // own.
        assertEquals("Toronto, ON\nCanada", text(detail, R.id.address_contact_detail));

        // The mobile row first asks for CALL_PHONE; no call intent is started until the permission
        // result comes back.
        detail.findViewById(R.id.mobile_phone_contact_detail_container).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Robolectric records the permission request as a started intent; taking it off the queue
        // here lets the next getNextStartedActivity return the call itself.
        shadow.getNextStartedActivity(); // the system's permission screen
        // The grant is applied to the shadow application before the result is delivered, so a
        // permission check inside the callback sees it as granted.
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:555-0144"), call.getData());

        detail.findViewById(R.id.email_contact_detail_container).performClick();
        // The e-mail row starts a chooser, so the actual send intent is unwrapped from the
        // chooser's EXTRA_INTENT.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"casey@kimplumbing.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        detail.findViewById(R.id.website_contact_detail_container).performClick();
        // This contact has no website, so the row shows a toast instead of starting a browser.
        assertEquals(detail.getString(R.string.no_website), ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.view_call_logs).performClick();
        // The call-log list is looked up inside each poll, because the view or its adapter may not
        // exist until the logs load; one entry is expected.
        waitFor(() -> {
            RecyclerView logs = (RecyclerView) detail.findViewById(R.id.call_log_recycler);
            return logs != null && logs.getAdapter() != null && logs.getAdapter().getItemCount() == 1;
        });
    }

    /** Job 28: FAB → new contact form, the server's types and providers in the spinners → saved on the server. */
    @Test
    public void addNewContact() throws Exception {
        MainActivity main = openContacts(logIn());
        Activity add = openAddContact(main, R.id.add_new_contact_choice);
        Spinner type = (Spinner) add.findViewById(R.id.edit_contact_contact_type);
        Spinner provider = (Spinner) add.findViewById(R.id.edit_contact_mobile_provider);
        // Item 0 of the type spinner and item 1 of the provider spinner match the server's lists,
        // which shows the spinners were filled from the server rather than left empty.
        assertEquals("Architect", type.getAdapter().getItem(0));
        assertEquals("AT&T", provider.getAdapter().getItem(1));
        // Type position 3 is the one the detail screen later shows as Engineer; country position 1
        // shows as Canada.
        type.setSelection(3);
        provider.setSelection(1);
        ((Spinner) add.findViewById(R.id.edit_contact_country)).setSelection(1);
        type(add, R.id.first_name_contact_edit, "Robin");
        type(add, R.id.email_contact_edit, "robin@stone.example");
        // With the last name still empty, the save is refused and the required-fields toast is the
        // latest one.
        save(add);
        assertEquals(add.getString(R.string.a_firstname_lastname_displayname_and_email_are_required), ShadowToast.getTextOfLatestToast());
        type(add, R.id.last_name_contact_edit, "Stone");
        type(add, R.id.mobile_phone_contact_edit, "555-0199");
        save(add);
        // After the second save, the test waits for the add screen's choice view to be present
        // again before it reads the contact back.
        waitFor(() -> add.findViewById(R.id.add_new_contact_choice) != null);

        // The copy kept here, then the server's copy after a refresh.
        for (boolean fromServer : new boolean[]{false, true}) {
            // The first pass reads the contact as ContactLab kept it after the save. The second
            // pass refreshes first, so the detail shows the server's copy, and both passes must
            // show the same type, country and phone.
            if (fromServer) {
                SwipeRefreshLayout refresh = refresh(main);
                waitFor(() -> !refresh.isRefreshing());
            }
            // openContacts reselects the drawer item and returns the same activity, so the list is
            // current before the row is searched.
            Activity detail = openContact(openContacts(main), "Robin Stone");
            assertEquals("Engineer", text(detail, R.id.contact_type));
            // Only the country was chosen, so the address text is trimmed before it is compared.
            assertEquals("Canada", text(detail, R.id.address_contact_detail).trim());
            assertEquals("555-0199", text(detail, R.id.mobile_phone_contact_detail));
        }
    }

    /** Job 29: another user found by e-mail, ticked, and in the contacts the server answers next. */
    @Test
    public void addExistingUserAsContact() throws Exception {
        // Logging in as the second account lets the default user's e-mail be found as someone who
        // is not yet a contact.
        MainActivity main = openContacts(logIn("jordan@planroom.example", "secret2"));
        Activity add = openAddContact(main, R.id.add_existing_contact_choice);
        type(add, R.id.search_user_edittext, USER);
        // The checkbox becomes visible only once the typed e-mail matched a user, so its
        // visibility marks the search as done.
        waitFor(() -> add.findViewById(R.id.search_contact_checkbox).getVisibility() == View.VISIBLE);
        assertEquals("Alex Morgan", text(add, R.id.search_contact_name));
        assertEquals(USER, text(add, R.id.search_contact_email));
        // Ticking the box adds the user at once; the toast confirms it without a save.
        add.findViewById(R.id.search_contact_checkbox).performClick();
        assertEquals("Contact added", ShadowToast.getTextOfLatestToast());

        RecyclerView list = (RecyclerView) main.findViewById(R.id.contacts_recycler);
        SwipeRefreshLayout refresh = refresh(main);
        waitFor(() -> !refresh.isRefreshing());
        // The second account's list grows to two after the next refresh.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** A user who is already a contact shows ticked, and finding them adds nothing. */
    @Test
    public void findingAUserWhoIsAlreadyAContactAddsNothing() throws Exception {
        MainActivity main = openContacts(logIn());
        // Contact id 2 in the lab is the second account; waiting for it makes sure the contacts
        // have loaded before the search starts.
        waitFor(() -> ContactLab.get(main).getContact(2) != null);
        Activity add = openAddContact(main, R.id.add_existing_contact_choice);
        type(add, R.id.search_user_edittext, "jordan@planroom.example");
        waitFor(() -> add.findViewById(R.id.search_contact_checkbox).getVisibility() == View.VISIBLE);
        // A match that is already a contact shows its box ticked on arrival.
        assertTrue(((CheckBox) add.findViewById(R.id.search_contact_checkbox)).isChecked());
        // No "Contact added" toast may appear, which shows the search itself adds nothing.
        assertNotEquals("Contact added", ShadowToast.getTextOfLatestToast());
        assertEquals("jordan@planroom.example", text(add, R.id.search_user_edittext));
    }

    /** Job 30: the detail screen's delete removes the contact here and on the server. */
    @Test
    public void deleteContact() throws Exception {
        MainActivity main = openContacts(logIn());
        Activity detail = openContact(main, "Sam Rivera");
        // The delete menu item finishes the detail screen at once. The removal from ContactLab
        // follows asynchronously, so it is polled.
        shadowOf(detail).clickMenuItem(R.id.selection_contact_delete_icon);
        assertTrue(detail.isFinishing());
        waitFor(() -> ContactLab.get(main).getContact(3) == null);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.contacts_recycler);
        SwipeRefreshLayout refresh = refresh(main);
        waitFor(() -> !refresh.isRefreshing());
        // Three contacts less the deleted one leaves two after the server is asked again.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** Job 31: the drawer header opens the account; a new name, company and picture reach the server and the header. */
    @Test
    public void editOwnAccountAndPicture() throws Exception {
        MainActivity main = logIn();
        // The drawer header starts ContactDetailActivity for the logged-in account, in its
        // editable form.
        main.findViewById(R.id.header).performClick();
        Activity account = Robolectric.buildActivity(ContactDetailActivity.class, nextStarted(ContactDetailActivity.class)).setup().get();
        assertEquals("Alex", text(account, R.id.first_name_contact_edit));
        type(account, R.id.first_name_contact_edit, "");
        save(account);
        // The account form uses its own required-fields message, not the one from the add form.
        assertEquals(account.getString(R.string.a_firstname_lastname_and_email_is_required), ShadowToast.getTextOfLatestToast());
        type(account, R.id.first_name_contact_edit, "Alexis");
        type(account, R.id.company_contact_edit, "Morgan Builders");

        // A 120000-byte picture of seeded random bytes is written to a temp file, so the upload
        // can be compared byte for byte with what the server later serves.
        byte[] picture = new byte[120000];
        new Random(1).nextBytes(picture);
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), picture);
        account.findViewById(R.id.changeIconButton).performClick();
        // The change-icon click adds the upload dialog fragment; idling the main looper commits
        // that transaction so the fragment's view exists.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = account.getFragmentManager().findFragmentByTag("upload_file_dialog");
        dialog.getView().findViewById(R.id.uploadFile).performClick();
        ShadowActivity shadow = shadowOf(account);
        // The picker started for a result is answered with the temp file's URI, as if the user had
        // chosen that file.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));

        save(account);
        // The account screen finishes only once the save completes, so its finishing is what the
        // test waits for.
        waitFor(account::isFinishing);
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        assertEquals("Alexis Morgan", text(main, R.id.userName));
        assertEquals("Morgan Builders", text(main, R.id.companyName));
        // The server's copy is fetched through the Retrofit service, blocking on the first item
        // its observable emits.
        Contact me = COLAPI.<COLAPI.APIInterface>createService(USER, PASSWORD).getContactFromID("1").toBlocking().first();
        assertEquals("Alexis", me.getFirstName());
        assertEquals("Morgan Builders", me.getCompany());
        // The mobile provider was never touched, so it must come through the save unchanged, both
        // on the server and in ContactLab.
        assertEquals("vtext.com", me.getMobileProvider());
        assertEquals("vtext.com", ContactLab.get(main).getContact(1).getMobileProvider());
        assertAccountPicture(picture);
    }

    /** A refresh the server refuses ends the spinner and keeps the contacts shown. */
    @Test
    public void failedRefreshStopsTheSpinner() throws Exception {
        MainActivity main = openContacts(logIn());
        // Overwriting the stored password makes the refresh's request fail at the server.
        main.getSharedPreferences("user_pref", 0).edit().putString("password_pref", "wrong").commit();
        SwipeRefreshLayout refresh = refresh(main);
        waitFor(() -> !refresh.isRefreshing());
        // The three contacts loaded before the failure stay in the list.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.contacts_recycler)).getAdapter().getItemCount());
    }

    /** The website row opens the address as given when it names its scheme, else as http:// plus it, with www. put in front when missing. */
    @Test
    public void websiteRowOpensTheContactsAddress() throws Exception {
        MainActivity main = openContacts(logIn());
        ContactLab lab = ContactLab.get(main);
        Contact casey = lab.getContact(4);
        casey.setWebsite("kimplumbing.example");
        // The detail screen reads the contact when it is built, so each variant is written to
        // ContactLab and the screen is reopened.
        lab.updateContact(casey);
        Activity detail = openContact(main, "Casey Kim");
        detail.findViewById(R.id.website_contact_detail_container).performClick();
        assertEquals(Uri.parse("http://www.kimplumbing.example"), shadowOf(detail).getNextStartedActivity().getData());

        // An address that names its scheme is opened exactly as given, path included.
        casey.setWebsite("https://kimplumbing.example/jobs");
        lab.updateContact(casey);
        detail = openContact(main, "Casey Kim");
        detail.findViewById(R.id.website_contact_detail_container).performClick();
        assertEquals(Uri.parse("https://kimplumbing.example/jobs"), shadowOf(detail).getNextStartedActivity().getData());

        casey.setWebsite("www.kimplumbing.example");
        lab.updateContact(casey);
        detail = openContact(main, "Casey Kim");
        detail.findViewById(R.id.website_contact_detail_container).performClick();
        assertEquals(Uri.parse("http://www.kimplumbing.example"), shadowOf(detail).getNextStartedActivity().getData());
    }

    /** The new-contact form: a bad e-mail is refused; an e-mail of a user asks, then adds that user. */
    @Test
    public void newContactFormRefusesBadEmailAndOffersAnExistingUser() throws Exception {
        MainActivity main = openContacts(logIn("jordan@planroom.example", "secret2"));
        Activity add = openAddContact(main, R.id.add_new_contact_choice);
        // An address whose domain has no dot is refused by the format check when saving.
        type(add, R.id.email_contact_edit, "alex@planroom");
        save(add);
        assertEquals(add.getString(R.string.invalid_email_format), ShadowToast.getTextOfLatestToast());

        type(add, R.id.email_contact_edit, USER);
        // Typing a registered user's e-mail into the new-contact form shows that user's name and
        // e-mail under the field.
        waitFor(() -> add.findViewById(R.id.edit_search_contact_email).getVisibility() == View.VISIBLE);
        assertEquals("Alex Morgan", text(add, R.id.edit_search_contact_name));
        save(add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.contacts_recycler);
        // A refresh is started inside each poll, because the add may reach the server after any
        // single refresh. The nested wait lets that refresh finish before the rows are counted.
        waitFor(() -> {
            SwipeRefreshLayout refresh = refresh(main);
            waitFor(() -> !refresh.isRefreshing());
            return list.getAdapter().getItemCount() == 2;
        });
    }

    /**
     * Selects the contacts item through the drawer's menu rather than by clicking a view. It then
     * waits first for the list view to exist and then for at least one row. It returns the same
     * activity so that calls can be chained.
     */
    private static MainActivity openContacts(MainActivity main) throws Exception {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nvView);
        drawer.getMenu().performIdentifierAction(R.id.contacts, 0);
        waitFor(() -> main.findViewById(R.id.contacts_recycler) != null);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.contacts_recycler);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return main;
    }

    private static Activity openContact(MainActivity main, String name) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.contacts_recycler);
        // Measuring and laying the list out at 480 by 2000 makes it bind view holders for its
        // rows, so findViewHolderForAdapterPosition can return them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows are matched on their subject text, which holds the contact's full name.
            if (name.equals(((TextView) row.findViewById(R.id.list_item_contact_subject_textview)).getText().toString())) {
                row.findViewById(R.id.contact_list_item_layout).performClick();
                // The row click starts ContactDetailActivity; the screen is built from that
                // recorded intent and set up through its lifecycle.
                return Robolectric.buildActivity(ContactDetailActivity.class, nextStarted(ContactDetailActivity.class)).setup().get();
            }
        }
        // The error names the row that was not found.
        throw new AssertionError("no row " + name);
    }

    private static SwipeRefreshLayout refresh(Activity a) throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) a.findViewById(R.id.contacts_refresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener and offers no
        // getter, so the field is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting refreshing first does what a real pull does, so callers can wait for the
        // listener's work to turn it off again.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    /** Opens the add-contact screen from the FAB and picks one of its two choices. */
    private static Activity openAddContact(MainActivity main, int choice) throws Exception {
        main.findViewById(R.id.fabAddContact).performClick();
        // The FAB starts AddContactActivity, which is built from the recorded intent.
        Activity add = Robolectric.buildActivity(AddContactActivity.class, nextStarted(AddContactActivity.class)).setup().get();
        add.findViewById(choice).performClick();
        // Idling runs whatever the choice click posted, so the chosen form's views exist when the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return add;
    }

    /** The login job as another of the stand-in's users. */
    private static MainActivity logIn(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_edit_login, email);
        type(login, R.id.password_edit_login, password);
        login.findViewById(R.id.login_button_login).performClick();
        // The returned MainActivity is built from the intent the login screen started after the
        // button tap.
        return Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
    }

    private static void save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.menu_edit_contact_save);
        // Idling after the menu click lets any toast, dialog or request it posts happen before the
        // caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The account's picture on the server is the given bytes. */
    private static void assertAccountPicture(byte[] picture) throws Exception {
        try (InputStream in = new URL("http://www.app-backend.example/callProfileImageLarge/1").openStream()) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // Copies the stream one byte at a time until read returns -1, so the whole image is
            // compared.
            for (int b; (b = in.read()) >= 0; ) got.write(b);
            assertArrayEquals(picture, got.toByteArray());
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A picture taken for the account while its screen is made anew behind the camera becomes the account's picture. */
    @Test
    public void accountPictureTakenWhileItsScreenIsMadeAnew() throws Exception {
        // The pictures directory is created and camera and storage permissions are granted up
        // front, so the app can make its photo file without prompting.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = logIn();
        main.findViewById(R.id.header).performClick();
        // The intent is kept because the recreated screen must be built from the same one.
        Intent opened = nextStarted(ContactDetailActivity.class);
        Activity account = Robolectric.buildActivity(ContactDetailActivity.class, opened).setup().get();
        account.findViewById(R.id.changeIconButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The createFile choice starts the camera for a result, with the target file's URI in
        // MediaStore.EXTRA_OUTPUT.
        account.getFragmentManager().findFragmentByTag("upload_file_dialog").getView().findViewById(R.id.createFile).performClick();
        Intent camera = shadowOf(account).getNextStartedActivityForResult().intent;
        byte[] picture = new byte[50000];
        new Random(2).nextBytes(picture);
        // The camera's part is played by writing 50000 seeded bytes to the path named in
        // EXTRA_OUTPUT.
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), picture);

        Bundle state = new Bundle();
        // The state is saved and a second ContactDetailActivity is built from the same intent with
        // that bundle, as when the system recreates the screen behind the camera. The result then
        // goes to the new instance, which must still know where the photo was written.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(account, state);
        Activity again = Robolectric.buildActivity(ContactDetailActivity.class, opened).setup(state).get();
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        save(again);
        waitFor(again::isFinishing);
        assertAccountPicture(picture);
    }

    /** ContactServices' delete, which no screen calls yet, removes the contact on the server as well as here. */
    @Test
    public void contactServicesDeleteReachesTheServer() throws Exception {
        MainActivity main = openContacts(logIn());
        Activity detail = openContact(main, "Sam Rivera");
        // Calling the service directly with the detail screen finishes that screen and removes
        // contact 3 from ContactLab before it returns.
        ContactServices.deleteContact(detail, ContactLab.get(main).getContact(3));
        assertTrue(detail.isFinishing());
        assertEquals(null, ContactLab.get(main).getContact(3));
        // The server's list, read back with the test user's credentials, must no longer contain id
        // 3.
        for (Contact c : COLAPI.<COLAPI.APIInterface>createService(USER, PASSWORD).getContacts().toBlocking().first()) {
            assertNotEquals(Integer.valueOf(3), c.getId());
        }
    }

    /** A delete that the server refuses keeps the contact here. */
    @Test
    public void refusedDeleteKeepsTheContact() throws Exception {
        MainActivity main = openContacts(logIn());
        // A wrong stored password makes the server refuse the delete.
        main.getSharedPreferences("user_pref", 0).edit().putString("password_pref", "wrong").commit();
        Activity detail = openContact(main, "Casey Kim");
        shadowOf(detail).clickMenuItem(R.id.selection_contact_delete_icon);
        // The wait ends on either the error log under that tag or a removal, so an unwanted
        // removal fails the next assertion instead of timing out.
        waitFor(() -> !ShadowLog.getLogsForTag("Delete contact error").isEmpty() || ContactLab.get(main).getContact(4) == null);
        assertNotNull(ContactLab.get(main).getContact(4));
    }

    /** The forms' country list loads each time it is asked for, also on a pool thread that asked before. */
    @Test
    public void countryListLoadsTwiceOnOnePoolThread() throws Exception {
        // A single-thread pool runs both loads on one thread, so the second runs on a thread that
        // has already loaded the list once.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            assertTrue(pool.submit(new CountryListCallable()).get().contains("United States"));
            assertTrue(pool.submit(new CountryListCallable()).get().contains("United States"));
        } finally {
            pool.shutdown();
        }
    }
}
