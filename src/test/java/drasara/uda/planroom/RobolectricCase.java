package drasara.uda.planroom;

import com.squareup.picasso.Picasso;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.CommentLab;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.ContactTypeLab;
import drasara.uda.planroom.labs.CountryLab;
import drasara.uda.planroom.labs.FolderFileLab;
import drasara.uda.planroom.labs.MobileProviderLab;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.UI.LoginActivity;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.UI.PasscodeFragment;
import drasara.uda.planroom.UI.PhotoFragment;
import drasara.uda.planroom.WebServices.FileServices;
import planroomstub.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the stand-in backend runs, and the app starts anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricCase {
    /** The stand-in's first user (stubs/server/backend-data.json). */
    protected static final String USER = "alex@planroom.example";
    protected static final String PASSWORD = "secret1";

    /** Started outside Robolectric's class loader, whose copies of the JDK's TLS classes can't serve. */
    @BeforeClass
    public static void startBackend() throws Exception {
        ClassLoader.getSystemClassLoader().loadClass(BackendServer.class.getName())
                .getMethod("ensureStarted").invoke(null);
    }

    /** Each test starts from the stand-in's data file. */
    @Before
    public void resetBackend() throws Exception {
        ClassLoader.getSystemClassLoader().loadClass(BackendServer.class.getName())
                .getMethod("reset").invoke(null);
    }

    /**
     * Each test makes a new application, but the process keeps the app's static state: Picasso's
     * singleton (installed by PlanroomApplication), the labs, which hold the old database, and the
     * screens' and services' static fields, which hold the old screens and refresh flags, and the
     * JVM's Authenticator, which the comment and project services set with the user's credentials.
     */
    @After
    public void forgetProcessState() throws Exception {
        finishBackgroundWork();
        java.net.Authenticator.setDefault(null);
        for (Class<?> type : new Class<?>[]{Picasso.class, FolderFileLab.class, ContactLab.class, CallLogLab.class,
                CommentLab.class, CountryLab.class, ContactTypeLab.class, MobileProviderLab.class, Services.class,
                FileServices.class, MainActivity.class, LoginActivity.class, PhotoFragment.class, PasscodeFragment.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    Class<?> kind = field.getType();
                    field.set(null, kind == boolean.class ? Boolean.FALSE : kind == int.class ? (Object) 0 : null);
                }
            }
        }
    }

    /** Frames of the app's background calls: its own code, AsyncTask, Retrofit (under Rx), loopj and SOAP. */
    private static final String[] WORK = {"drasara.uda.planroom.", "android.os.AsyncTask", "retrofit.", "com.loopj.", "org.ksoap2."};

    /**
     * The app's calls answer on the main looper from other threads, so a call still running when a
     * test ends would answer in the next one. Waits until no thread is in such a call (a pool thread
     * waiting for a task is idle) and the main looper has nothing left to run.
     */
    protected static void finishBackgroundWork() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    if (thread.getKey() != Thread.currentThread() && isAtWork(thread.getValue())) return false;
                }
                return shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
    }

    private static boolean isAtWork(StackTraceElement[] stack) {
        boolean work = false;
        for (StackTraceElement frame : stack) {
            if (frame.getMethodName().equals("getTask") && frame.getClassName().equals("java.util.concurrent.ThreadPoolExecutor")) return false;
            for (String prefix : WORK) work |= frame.getClassName().startsWith(prefix);
        }
        return work;
    }

    /** The login job from the launcher: types the stand-in user's e-mail and password, and opens the main screen it starts. */
    protected static MainActivity logIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_edit_login)).setText(USER);
        ((EditText) login.findViewById(R.id.password_edit_login)).setText(PASSWORD);
        login.findViewById(R.id.login_button_login).performClick();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
    }

    /** Waits for the app to start an activity of the given class, and returns the Intent it started it with. */
    protected static Intent nextStarted(final Class<?> activity) throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                        started[0] = i;
                    }
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Runs the main looper until the condition holds: the app's network calls answer on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
