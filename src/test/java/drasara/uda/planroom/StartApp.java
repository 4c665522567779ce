/*
 * Resolves the launcher activity from the package manager and starts it through Robolectric with
 * native graphics, so views really draw. When the login property is set, the logged-in screen
 * returned by the inherited logIn replaces it. Whichever activity ends up shown has its decor view
 * drawn into an ARGB bitmap and saved as a PNG. The same view tree is then walked depth-first to
 * print each text a user could see.
 */
package drasara.uda.planroom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (README): launches the manifest's launcher activity against the
 * stand-in backend, writes the screen to target/screen.png and prints its visible texts. With
 * -Dstart.login=true it then logs in as the stand-in's user and shows the main screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends RobolectricCase {

    @Test
    public void start() throws Exception {
        // The launch intent comes from the manifest's launcher entry; getLaunchIntentForPackage
        // gives null when there is none, and the next line then fails on getComponent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity; setup()
        // runs create, start and resume so the window is laid out before it is drawn.
        Activity shown = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Boolean.getBoolean reads a system property and is true only for the text "true",
        // ignoring case; any other value or an absent property keeps the launcher screen.
        if (Boolean.getBoolean("start.login")) {
            shown = logIn();
        }
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws
        // IllegalArgumentException if either size is zero.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // Without a build.dir property the file goes to a relative "target" directory, which must
        // already exist or FileOutputStream throws.
        File png = new File(System.getProperty("build.dir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + shown.getClass().getSimpleName() + " written to " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Prints visible text in pre-order, a parent before its children, so the output follows the
     * view tree from top to bottom.
     */
    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped along with its whole subtree, even if its
        // children are marked visible.
        if (view.getVisibility() != View.VISIBLE) return;
        // getGlobalVisibleRect is false when the view is clipped away entirely or lies off-screen,
        // so such text is not printed.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            TextView text = (TextView) view;
            // The view's own text wins; an empty EditText shows its hint in brackets; any other
            // empty text gives "" and the next line prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
