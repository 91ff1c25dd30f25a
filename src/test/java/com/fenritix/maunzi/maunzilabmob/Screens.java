/*
 * Robolectric helpers shared by the UI tests. start builds the activity named by an Intent through
 * create, start and resume. launch does the same with the package's launch intent.
 * awaitNextActivity pumps the main looper until the application records a started activity. save
 * draws the decor view into a PNG. Tests chain them: start a screen, act on it, take the Intent it
 * started, and pass that Intent to start.
 */
package com.fenritix.maunzi.maunzilabmob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: drives the app as the host (a phone) would and saves what a screen shows. */
public final class Screens {

    private Screens() {}

    /** Starts the launcher activity named in the manifest, the way a phone's launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity an intent names, as the host does on startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // Only the component's class name is used. An intent without an explicit component fails
        // here with a NullPointerException, and a class name that is not on the classpath fails
        // with ClassNotFoundException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper (and real background work) until the activity asks for the next screen. */
    public static Intent awaitNextActivity(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idling runs the main-thread work already posted. The 50 ms sleep below gives real
            // background threads time to post more before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        // null means no activity was started within timeoutMs. Because the loop polls in 50 ms
        // steps, the wait can run past timeoutMs by about one step.
        return null;
    }

    /** Saves the activity's whole window as target/screens/NAME.png. */
    public static File save(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been laid out reports 0. The 1280x720 fallback keeps
        // createBitmap from getting a zero size, which it rejects.
        int width = root.getWidth() > 0 ? root.getWidth() : 1280;
        int height = root.getHeight() > 0 ? root.getHeight() : 720;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the test process's working directory. mkdirs creates
        // target/screens on first use and changes nothing when it already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
