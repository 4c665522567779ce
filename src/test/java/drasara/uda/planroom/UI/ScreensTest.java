package drasara.uda.planroom.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RobolectricCase;
import drasara.uda.planroom.labs.ContactLab;
import planroomstub.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comments, sign-up and contacts screens against the stand-in backend, and the drawer items
 * that reach the contact pager and its create-call-log dialog.
 */
public class ScreensTest extends RobolectricCase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BackendServer.reset();
        ctx.getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit()
                .putString("user_pref", "alex@planroom.example").putString("password_pref", "secret1")
                .putInt("id_pref", 1).commit();
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private CommentsActivity openComments(Intent intent, final int expected) throws Exception {
        CommentsActivity a = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.comments_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == expected);
        return a;
    }

    @Test
    public void fileCommentIsAddedAndLoadedAgain() throws Exception {
        Intent intent = new Intent(ctx, CommentsActivity.class);
        intent.putExtra("id_to_comment", Integer.valueOf(12));
        intent.putExtra("is_project", false);
        CommentsActivity a = openComments(intent, 1);

        a.findViewById(R.id.fab_add_comment).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText("Check the flashing");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.comments_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The server keeps it on the file, so a new visit loads it.
        openComments(intent, 2);
    }

    private static void signUp(LoginActivity a) {
        a.findViewById(R.id.createAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.create_account_email)).setText("nia@planroom.example");
        ((EditText) a.findViewById(R.id.create_account_password)).setText("pw1");
        ((EditText) a.findViewById(R.id.create_account_first_name)).setText("Nia");
        ((EditText) a.findViewById(R.id.create_account_last_name)).setText("Park");
    }

    @Test
    public void signUpCreatesAccountOnce() throws Exception {
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signUp(a);
        final Spinner country = (Spinner) a.findViewById(R.id.create_account_country);
        waitFor(() -> country.getAdapter() != null && country.getAdapter().getCount() == 5);
        a.findViewById(R.id.create_account_button).performClick();
        // Back on the login form once the account exists.
        waitFor(() -> a.findViewById(R.id.login_button_login) != null);

        // The same e-mail again is refused, and the form stays.
        signUp(a);
        a.findViewById(R.id.create_account_button).performClick();
        waitFor(() -> a.getString(R.string.account_not_created).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(a.findViewById(R.id.create_account_button));
    }

    @Test
    public void contactsRefreshSearchAndOpen() throws Exception {
        ContactLab lab = ContactLab.get(ctx);
        lab.initializeContactTable();
        Contact me = new Contact();
        me.setId(1);
        me.setFirstName("Alex");
        me.setLastName("Morgan");
        me.setDateModified(new Date());
        lab.addContact(me);
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("return_fragment", 1);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) a.findViewById(R.id.contacts_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.contacts_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        ((EditText) a.findViewById(R.id.contacts_list_search)).setText("kim");
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contact_list_item_layout).performClick();
        assertEquals(Integer.valueOf(4), shadowOf(a).getNextStartedActivity().getSerializableExtra("contact_id"));
    }

    @Test
    public void drawerReachesContactPagerAndCreateCallLog() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = (NavigationView) a.findViewById(R.id.nvView);
        a.selectDrawerItem(drawer.getMenu().findItem(R.id.contact_pager));
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ContactPager.MyAdapter) pager.getAdapter()).getItem(1).isResumed());
        a.findViewById(R.id.addCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.getFragmentManager().findFragmentByTag("upload_file_dialog").getView().findViewById(R.id.createFile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getFragmentManager().findFragmentByTag("create_call_log_dialog"));

        for (int item : new int[]{R.id.upload_photo, R.id.launch_pad, R.id.account_settings}) {
            a.selectDrawerItem(drawer.getMenu().findItem(item));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(MainActivity.fragment.isResumed());
        }
    }
}
