/*
 * Drives the comments screen and the sign-up form through Robolectric, with each test building its
 * activity, clicking views found by id and then blocking in the inherited waitFor until a list
 * count or toast shows the backend's answer. Before every test, setUp writes an e-mail, password
 * and id into the shared preferences the app reads. The helpers share the single application
 * context, so preferences written in setUp are the ones the activities see.
 */
package drasara.uda.planroom.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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


import drasara.uda.planroom.R;
import drasara.uda.planroom.RobolectricCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comments and sign-up screens against the stand-in backend.
 */
public class ScreensTest extends RobolectricCase {

    /**
     * The application context is shared by setUp, the intents and the preference file, so all of
     * them act on one store.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // commit() writes synchronously, so the stored user, password and id are in place before
        // any activity is built in the test.
        ctx.getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit()
                .putString("user_pref", "alex@planroom.example").putString("password_pref", "secret1")
                .putInt("id_pref", 1).commit();
    }

    /**
     * Returns the first EditText found in depth-first order, or null when the tree holds none; the
     * dialog's text field is found by type because no id is used to look it up.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Comments arrive asynchronously, so this blocks until the adapter holds exactly the expected
     * count; a different final count keeps waiting rather than passing.
     */
    private CommentsActivity openComments(Intent intent, final int expected) throws Exception {
        CommentsActivity a = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.comments_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == expected);
        return a;
    }

    @Test
    public void fileCommentIsAddedAndLoadedAgain() throws Exception {
        Intent intent = new Intent(ctx, CommentsActivity.class);
        // Comment target id 12 with is_project false; opening it already shows one comment.
        intent.putExtra("id_to_comment", Integer.valueOf(12));
        intent.putExtra("is_project", false);
        CommentsActivity a = openComments(intent, 1);

        a.findViewById(R.id.fab_add_comment).performClick();
        // The floating button's click shows an AlertDialog, and getLatestDialog returns the most
        // recently shown one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText("Check the flashing");
        // The positive button sends the text; the list then must grow from one item to two.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.comments_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The server keeps it on the file, so a new visit loads it.
        openComments(intent, 2);
    }

    /**
     * Fills the create-account form; the main looper is idled after the click so the form's views
     * exist before findViewById looks them up.
     */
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
        // Only the first submission waits until the country spinner has its five entries loaded.
        waitFor(() -> country.getAdapter() != null && country.getAdapter().getCount() == 5);
        // On success the screen returns to the login form, detected by its login button being
        // present.
        a.findViewById(R.id.create_account_button).performClick();
        // Back on the login form once the account exists.
        waitFor(() -> a.findViewById(R.id.login_button_login) != null);

        // The same e-mail again is refused, and the form stays.
        signUp(a);
        // The second submission reuses the same e-mail, so the server is expected to refuse it.
        a.findViewById(R.id.create_account_button).performClick();
        // The refusal shows as a toast whose text must equal the account_not_created string
        // resource.
        waitFor(() -> a.getString(R.string.account_not_created).equals(ShadowToast.getTextOfLatestToast()));
        // The create-account button still being found shows the form was not left.
        assertNotNull(a.findViewById(R.id.create_account_button));
    }
}
