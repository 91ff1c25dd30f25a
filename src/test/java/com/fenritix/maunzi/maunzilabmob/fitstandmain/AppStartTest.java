/*
 * Drives the app from its launcher through the splash and into the project list, using the Screens
 * helper to launch activities, wait for the next started one and save screenshots. The first test
 * times the splash and checks the intent it hands off. The second polls the splash image and
 * records the resource behind each new drawable. Both wait on real wall-clock time, so each can
 * take several seconds.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The README's start command: the launcher's splash plays, then the project list opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class AppStartTest {

    @Test
    public void launcherPlaysSplashThenShowsProjectList() throws Exception {
        // The clock starts before launch, so the 4.5 s floor covers the whole splash, including
        // its setup.
        long started = System.currentTimeMillis();
        Activity splash = Screens.launch();
        assertTrue(splash instanceof SplashActivity);
        assertNotNull(ApplicationManuziLAB.bleManager);
        Screens.save(splash, "1-splash");

        // Waits up to 15 s for the splash to start another activity; a null result means it never
        // did.
        Intent next = Screens.awaitNextActivity(15000);
        assertNotNull("the splash never opened the project list", next);
        assertTrue("the splash ended before its 4.5 s", System.currentTimeMillis() - started >= 4500);
        assertTrue(splash.isFinishing());
        assertEquals(ProjectListActivity.class.getName(), next.getComponent().getClassName());

        Activity list = Screens.start(next);
        LinearLayout projects = list.findViewById(R.id.lay_menu);
        assertEquals(View.VISIBLE, projects.getVisibility());
        Screens.save(list, "2-project-list");
    }

    @Test
    public void eachSplashTickShowsItsOwnFrame() throws Exception {
        ImageView image = Screens.launch().findViewById(R.id.imageSplash);
        Drawable last = image.getDrawable();
        List<Integer> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Stops after four distinct frames or after 10 s, whichever comes first. Frames are
        // compared by reference, so only a new Drawable object counts as a change.
        while (shown.size() < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (image.getDrawable() != last) {
                last = image.getDrawable();
                // Records the resource the drawable was created from, so frames are compared by id
                // rather than by pixels.
                shown.add(shadowOf(last).getCreatedFromResId());
            }
            // A short real sleep lets the splash's wall-clock timing move on between passes over
            // the looper.
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(R.drawable.splash0001, R.drawable.splash0002, R.drawable.splash0003, R.drawable.splash0004), shown);
        // After its frames the splash must still hand off to the next screen.
        assertNotNull(Screens.awaitNextActivity(15000));
    }
}
