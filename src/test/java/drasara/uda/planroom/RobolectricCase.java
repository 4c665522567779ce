package drasara.uda.planroom;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.CommentLab;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.ContactTypeLab;
import drasara.uda.planroom.labs.CountryLab;
import drasara.uda.planroom.labs.FolderFileLab;
import drasara.uda.planroom.labs.MobileProviderLab;
import planroomstub.BackendServer;

import static org.junit.Assert.fail;

/** Base of the app's tests: the stand-in backend runs, and the app starts anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricCase {

    /** Started outside Robolectric's class loader, whose copies of the JDK's TLS classes can't serve. */
    @BeforeClass
    public static void startBackend() throws Exception {
        ClassLoader.getSystemClassLoader().loadClass(BackendServer.class.getName())
                .getMethod("ensureStarted").invoke(null);
    }

    /**
     * Each test makes a new application, but the process keeps the app's static state: Picasso's
     * singleton (installed by PlanroomApplication) and the labs, which hold the old database.
     */
    @After
    public void forgetProcessState() throws Exception {
        for (Class<?> type : new Class<?>[]{Picasso.class, FolderFileLab.class, ContactLab.class, CallLogLab.class,
                CommentLab.class, CountryLab.class, ContactTypeLab.class, MobileProviderLab.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds: the app's network calls answer on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
