/*
 * Plays an image sequence in an ImageView by stepping through frame resources on a
 * java.util.Timer. setup stores the view, frame count, start delay and period; start, or
 * scheduleStart, hands a ScheduleRunnable to the app's TaskExecutor, which resolves the frame ids
 * and starts the timer. Each timer tick calls showFrame, which posts the image change to the UI
 * thread and then calls advance. Subclasses supply the frame names and may skip frames. Once
 * started through start(), the animation stops itself after the last frame.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 프레임 이미지를 이용한 애니메이션
 */
public abstract class FrameAnimator {

    protected Context context;
    protected ImageView imageView;
    protected Timer timer;
    protected boolean running;
    protected Drawable[] drawables;
    protected int[] drawableIds;
    /**
     * showFrame always reads drawableIds, so frames are displayed only through resource ids.
     */
    protected boolean useDrawableIds = true;

    /**
     * Written on the Timer thread by advance and copied into a local before each post to the UI
     * thread.
     */
    protected int frameIndex = 0;

    // 아래 값들은 설정 값
    protected int framePeriod;
    protected int frameCount;
    protected int startDelay;

    /**
     * Runs on the Timer's background thread; any exception from showFrame cancels the timer so
     * that ticks stop.
     */
    private class FrameTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                showFrame();
            } catch (Exception ex) {
                timer.cancel();
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resolves frames before creating the timer, so the first tick already has ids to show.
     */
    private class ScheduleRunnable implements Runnable {

        @Override
        public void run() {
            loadFrames();

            // start
            TimerTask timerTask = new FrameTimerTask();
            timer = new Timer();
            // Repeats at a fixed delay: with startDelay 500 and framePeriod 100, ticks come at
            // 500, 600, 700 ms and so on.
            timer.schedule(timerTask, startDelay, framePeriod);
        }
    }

    /**
     * 애니메이션 할 프레임의 이름을 반환한다.<br>
     * 하위에서 구현해서 실제 프레임을 띄운다.
     * @param frameIndex 프레임번호
     * @return 프레임이름
     */
    public abstract String getFrameName(int frameIndex);

    protected String getFrameResourcePath(int frameIndex) {
        // Produces the "type/name" form that getIdentifier accepts when the type argument is null.
        return "drawable/" + getFrameName(frameIndex);
    }

    public void setup(Context context, ImageView imageView, int frameCount, int startDelay, int framePeriod) {

        this.context = context;
        this.imageView = imageView;
        this.frameCount = frameCount;
        this.startDelay = startDelay;
        this.framePeriod = framePeriod;
    }

    public void loadFrames() {

        // Frames are resolved only once; later calls return at once, so calling it before start()
        // is harmless.
        if (drawables != null || drawableIds != null)
            return;

        if (useDrawableIds) {

            drawableIds = new int[frameCount];
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                // getIdentifier returns 0 when no such resource exists in the package.
                drawableIds[frameIndex] = context.getResources().getIdentifier(getFrameResourcePath(frameIndex), null, context.getPackageName());
            }

        } else {

            drawables = new Drawable[frameCount];
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                drawables[frameIndex] = context.getResources().getDrawable(
                        context.getResources().getIdentifier(getFrameResourcePath(frameIndex), null, context.getPackageName()), context.getTheme());
            }
        }
    }

    public abstract boolean skipFrame();

    /**
     * 프레임 이미지 변경
     */
    public void showFrame() {

        // A skipped tick neither shows nor advances, so the same frame is tried on the next tick.
        if (skipFrame()) return;

        // Posted because the view may only be changed on the UI thread, while this method runs on
        // the Timer thread. The index is taken before advance() moves it on.
        final int index = frameIndex;
        imageView.post(new Runnable() {

            @Override
            public void run() {
                if (index < frameCount) {
                    imageView.setImageResource(drawableIds[index]);
                }
            }
        });

        advance();
    }

    /**
     * After the last frame a started animation cancels its timer; if running is false the index
     * wraps to 0 and playback loops.
     */
    public void advance() {

        frameIndex++;

        if (frameIndex >= frameCount) {
            if (running) {
                stop();
            } else {
                frameIndex = 0;
            }
        }
    }

    /**
     * 화면 갱신 예약
     */
    public void scheduleStart() {

        // Without setup() there is nothing to schedule, so the call does nothing.
        if (context == null)
            return;

        // A non-null timer means playback is already scheduled, so a second start does not create
        // another timer.
        if (timer == null)
        {
            TaskExecutor session = ApplicationManuziLAB.getSession();
            session.execute(new ScheduleRunnable());
        }
    }

    /**
     * 애니메이션 시작
     */
    public void start() {
        // Setting running makes advance stop playback at the last frame instead of looping.
        running = true;
        scheduleStart();
    }

    /**
     * 시작된 애니메이션 중단
     */
    public void stop() {

        // Cancelling and clearing the timer lets a later scheduleStart create a new one;
        // frameIndex is not reset here.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
