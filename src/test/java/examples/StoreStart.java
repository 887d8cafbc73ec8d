/*
 * Starts the app the way a launcher would and records the first screen. After pointing the app at
 * the StoreStub server, it resolves the package's launch intent and builds that activity. If the
 * activity finishes during setup after starting another one, that one is built instead. It then
 * pumps the main looper for about two seconds, lays the window out at 1080 by 1920, prints each
 * visible non-empty text and saves a PNG of the drawn view. The NATIVE graphics mode is what makes
 * draw and compress produce real pixels.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.testing.StoreStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the server stand-in, then the app as Android starts it, through the
 * manifest's MAIN/LAUNCHER intent, under Robolectric; prints the texts of the screen that shows and
 * saves a picture of it under target/. -Dwelcome.done=true starts as after the welcome.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreStart {

    @Test
    public void start() throws Exception {
        // -Daccount picks the account; otherwise the default one is used.
        StoreStub.use(System.getProperty("account", "player@store.example"));
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("welcome.done")) {
            // commit writes the flag before the launch activity is built, so it is already stored
            // when the app starts.
            app.getSharedPreferences("welcome_preference", 0).edit().putBoolean("welcome_done", true).commit();
        }
        // The package manager resolves the activity behind the manifest's MAIN/LAUNCHER intent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        // A launch activity that finishes and starts another counts as a redirect; only one such
        // hop is followed.
        if (shown.isFinishing() && next != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // 100 rounds of idle plus a 20 ms sleep give network replies about two seconds to be
        // posted and handled; this is a fixed time, not a condition.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = shown.getWindow().getDecorView();
        // EXACTLY specs force a 1080 by 1920 portrait layout, independent of the configured
        // display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        print(root);
        // The bitmap matches the laid-out size, so the whole window is drawn into it.
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped with its whole subtree,
     * and each text is printed with the same two-space indent at any depth.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
