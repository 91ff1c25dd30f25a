/*
 * Shows a frame animation for a fixed time and then opens the project list. PreloadTask drives the
 * flow: onPreExecute loads the frames and starts the animator on the UI thread, doInBackground
 * waits until 4.5 seconds have passed since the start, then stops the animator, and onPostExecute
 * opens ProjectListActivity and closes this screen.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class SplashActivity extends BaseActivity {
    /**
     * Set in onPreExecute; doInBackground measures the wait from it.
     */
    private long startTime = 0L;
    private ImageView splashImage;
    private SplashFrameAnimator frameAnimator;

    private FirebaseAnalytics analytics;

    /**
     * Runs on the thread pool, so the sleep does not block the UI thread.
     */
    private class PreloadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            }

            // 스플래시 애니메이션이 끝날 때까지 대기한다.
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Total time on screen is 4500 ms: a 500 ms start delay plus about 4000 ms of frames.
            // If 1200 ms have already passed, it sleeps for 3300 ms.
            if (elapsedTime < 4500L) {
                try {
                    Thread.sleep(4500L - elapsedTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cancels the timer from the background thread, in case the last frame has not been
            // reached yet.
            frameAnimator.stop();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resolves the frames on the UI thread; the scheduled runnable's later loadFrames call
            // then returns at once.
            frameAnimator.loadFrames();
            frameAnimator.start();
            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            openProjectList();
        }
    }

    private class SplashFrameAnimator extends FrameAnimator {

        @Override
        public String getFrameName(int frameIndex) {
            // Frame numbers start at 1 and are zero-padded to four digits, so index 0 becomes
            // "splash0001" and index 11 becomes "splash0012".
            return String.format(Locale.ENGLISH,"splash%04d", frameIndex + 1);
        }

        @Override
        public boolean skipFrame() {
            return false;
        }
    }

    private void openProjectList() {
        Intent intent = new Intent(SplashActivity.this, ProjectListActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaunziLogger.logDebug("11111111");

        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_splash);

        splashImage = (ImageView) findViewById(R.id.imageSplash);
        int frameCount = getResources().getInteger(R.integer.splash_frame);
        frameAnimator = new SplashFrameAnimator();
        // The period spreads the frames over about 4000 ms: 40 frames give 100 ms each. Integer
        // division drops any remainder, and the frame count must not be zero.
        frameAnimator.setup(getApplicationContext(), splashImage, frameCount, 500, 4000 / frameCount);

        new PreloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
