package drasara.uda.planroom.jobs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import drasara.uda.planroom.R;
import drasara.uda.planroom.RobolectricCase;
import drasara.uda.planroom.UI.LoginActivity;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.UI.PasscodeActivity;
import drasara.uda.planroom.UI.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends RobolectricCase {

    @Test
    public void settingsScreensShowPasscodeItemsAndTheAccount() throws Exception {
        MainActivity main = logIn();
        ListView list = (ListView) openSettings(main).findViewById(android.R.id.list);
        assertEquals("Passcode", ((Preference) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Change Passcode", ((Preference) list.getAdapter().getItem(1)).getTitle());

        drawer(main, R.id.account_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(USER, ((TextView) main.findViewById(R.id.userNameText)).getText().toString());
        TextView toggle = (TextView) main.findViewById(R.id.passcodeText);
        assertEquals("Turn Passcode On", toggle.getText().toString());
        main.findViewById(R.id.passCodeLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(main, "4321");
        type(main, "4321");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Turn Passcode Off", toggle.getText().toString());
        assertEquals("true", prefs(main).getString("passcode_active", null));
    }

    @Test
    public void passcodeIsTurnedOnChangedAndOff() throws Exception {
        MainActivity main = logIn();
        SettingsActivity settings = openSettings(main);
        PasscodeActivity passcode = clickPreference(settings, 0);
        type(passcode, "1234");
        type(passcode, "1235");
        assertEquals("Passcodes don't match", ShadowToast.getTextOfLatestToast());
        type(passcode, "1234");
        assertEquals("Passcode set", ShadowToast.getTextOfLatestToast());
        assertEquals("true", prefs(main).getString("passcode_active", null));

        passcode = clickPreference(settings, 1);
        type(passcode, "1234");
        type(passcode, "5678");
        type(passcode, "5678");
        assertEquals("5678", prefs(main).getString("passcode_pref", null));

        passcode = clickPreference(settings, 0);
        type(passcode, "5678");
        assertEquals("Passcode removed", ShadowToast.getTextOfLatestToast());
        assertEquals("false", prefs(main).getString("passcode_active", null));
    }

    /** The drawer's settings item marks the passcode as shown; the next start of the app must still ask. */
    @Test
    public void passcodeIsAskedAtStart() throws Exception {
        MainActivity main = logIn();
        PasscodeActivity passcode = clickPreference(openSettings(main), 0);
        type(passcode, "2468");
        type(passcode, "2468");

        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        type(again, "1111");
        assertEquals("Incorrect passcode", ShadowToast.getTextOfLatestToast());
        assertNotNull(again.findViewById(R.id.pinField));
        // Back leaves the start's passcode screen in place: it has no Cancel either.
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(again.findViewById(R.id.pinField));
        type(again, "2468");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.findViewById(R.id.pinField));
    }

    @Test
    public void feedbackMailCarriesUserDeviceAndVersion() throws Exception {
        MainActivity main = logIn();
        drawer(main, R.id.send_feedback);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nSent From User: " + USER
                + "\nDevice Model: " + Build.MODEL + "\nVersion Code: 8.0.7"));
    }

    /** An installed app starts from the drawer; a missing one opens its store page, once, from the launch pad. */
    @Test
    public void companionAppIsLaunchedOrItsStorePageOpened() throws Exception {
        MainActivity main = logIn();
        install(main, "uda.onsitetodos");
        drawer(main, R.id.todos);
        assertEquals("uda.onsitetodos", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        drawer(main, R.id.launch_pad);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.launch_files).performClick();
        assertEquals("market://details?id=uda.onsitefiles", shadowOf(main).getNextStartedActivity().getDataString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void passcodeRulesRefuseShortWrongAndOverlongCodes() throws Exception {
        MainActivity main = logIn();
        SettingsActivity settings = openSettings(main);
        PasscodeActivity passcode = clickPreference(settings, 0);
        type(passcode, "123");
        assertEquals("Passcode must be at least 4 digits", ShadowToast.getTextOfLatestToast());
        type(passcode, "123456789012");
        type(passcode, "123456789012");
        assertEquals("123456789", prefs(main).getString("passcode_pref", null));

        passcode = clickPreference(settings, 1);
        type(passcode, "0000");
        assertEquals("Incorrect passcode", ShadowToast.getTextOfLatestToast());
        assertEquals("123456789", prefs(main).getString("passcode_pref", null));
    }

    /** The device's companion app: a package with a launcher activity. */
    private static void install(Context context, String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName home = new ComponentName(pkg, pkg + ".Home");
        pm.addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(home, filter);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    private static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
    }

    private static SettingsActivity openSettings(MainActivity main) {
        drawer(main, R.id.settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the preference at that row of the settings list, and opens the passcode screen it starts. */
    private static PasscodeActivity clickPreference(SettingsActivity settings, int row) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        list.performItemClick(null, row, row);
        return Robolectric.buildActivity(PasscodeActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** Types a code into the passcode screen shown in that activity, and taps Continue. */
    private static void type(Activity screen, String pin) {
        ((EditText) screen.findViewById(R.id.pinField)).setText(pin);
        screen.findViewById(R.id.continueButton).performClick();
    }

    /** The passcode screen is made anew (the device turned) while it asks for the current code. */
    @Test
    public void passcodeScreenKeepsItsStepWhenMadeAnew() throws Exception {
        MainActivity main = logIn();
        prefs(main).edit().putString("passcode_pref", "1234").putString("passcode_active", "true").apply();
        SettingsActivity settings = openSettings(main);
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        ActivityController<PasscodeActivity> change = Robolectric.buildActivity(PasscodeActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        change.recreate();
        type(change.get(), "1234");
        assertEquals("true", prefs(main).getString("passcode_active", null));
        type(change.get(), "5678");
        type(change.get(), "5678");
        assertEquals("5678", prefs(main).getString("passcode_pref", null));
    }

    /** Back on the passcode screen that the account settings open closes that screen, as its Cancel does. */
    @Test
    public void backClosesTheAccountSettingsPasscodeScreen() throws Exception {
        MainActivity main = logIn();
        drawer(main, R.id.account_settings);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.passCodeLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.pinField));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(R.id.pinField));
        assertFalse(main.isFinishing());
    }
}
