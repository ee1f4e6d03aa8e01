/*
 * Runs the app headless for a look at its first real screen. main starts the replacement server,
 * passes its address and the output path as system properties, and runs Host under JUnit, where
 * Robolectric provides an emulated Android process. Host stores the server address in the app's
 * configuration and builds the launcher activity. It then follows each started activity in turn,
 * building it with its intent, until none is waiting. Finally it prints the visible texts of the
 * last screen built and draws its window into a PNG, and any failure is printed with its trace and
 * sets the exit status to 1.
 */
package com.zalrebex.project.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.project.MainActivity;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.stubs.ReplacementServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way a device would, with Robolectric as the host: the replacement server on a
 * free port of this machine (the app's server setting points at it), the launcher activity and
 * each activity it starts in turn; then prints the texts on screen and saves a PNG of the screen.
 * Usage: Launcher PNG-PATH. Not a test.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        ReplacementServer server = new ReplacementServer(0).start();
        // The values reach Host through system properties because JUnitCore creates Host itself
        // and Robolectric loads it in its own class loader, where this class's fields would not be
        // shared.
        System.setProperty("launcher.server", server.url());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Without an argument the PNG is written to screen.png in the working directory.
        System.setProperty("launcher.png", args.length > 0 ? args[0] : "screen.png");
        Result result = new JUnitCore().run(Host.class);
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws Exception {
            // This is set before any activity is built, so the app reads the replacement server's
            // address from its first screen on.
            ZangiConfigurationService.getInstance().putString(ZangiHTTPServices.SERVER_KEY, System.getProperty("launcher.server"), true);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next;
            // Each pass takes the oldest started intent not yet taken. A screen that starts
            // another adds to the queue, and activity ends up holding the last screen built.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    // A system screen (e.g. a permission request): not part of the app, left unanswered.
                    System.out.println("System screen: " + next.getAction());
                    continue;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // The intent is passed in so the new activity sees its extras, and setup runs the
                // activity through create, start and resume.
                activity = Robolectric.buildActivity(type, next).setup().get();
                // Runs the main thread's queued work, so anything the screen posts, including
                // starting another screen, happens before the next check.
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("launcher.png"))) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + System.getProperty("launcher.png"));
        }

        private static void printTexts(View view) {
            // A hidden or gone view is skipped together with all of its children.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
