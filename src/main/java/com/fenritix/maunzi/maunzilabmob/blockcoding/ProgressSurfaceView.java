/*
 * A transparent surface above the window that fills a bar from left to right over duration
 * milliseconds, one board block width per whole second. A ProgressAnimation run on the view drives
 * it: while state is 1 each frame sets the bar width and elapsed seconds and redraws, and when it
 * ends it calls reset to clear the bar. duration is static and shared by all instances, so
 * updateDuration must run after it changes for the full width and the animation length to follow
 * it.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilabmob.R;

public class ProgressSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public static int duration;
    public float elapsedSeconds;
    private int fullWidthPx;
    private Paint fillPaint;
    private int drawnWidth = 0;
    private ProgressAnimation animation;
    /**
     * 0 while idle, 1 while running; set by reset and start.
     */
    private int state = 0;
    private int remainingMs;

    public ProgressSurfaceView(Context context) {
        super(context);
        elapsedSeconds = 0;
        init(context);
    }

    /**
     * Clears the bar and returns to idle, then reapplies duration so the next start runs the full
     * length.
     */
    public void reset() {
        drawnWidth = 0;
        state = 0;
        remainingMs = duration;
        clearAnimation();

        invalidate();
        updateDuration();
    }

    protected void init(Context context) {
        getHolder().addCallback(this);
        // Puts the surface above the window so the bar draws over other views.
        setZOrderOnTop(true);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(false);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.board_progress));
        fillPaint.setStyle(Paint.Style.FILL);

        animation = new ProgressAnimation();
        animation.setAnimationListener(animation);
        animation.setInterpolator(new LinearInterpolator());
    }

    protected void updateDuration() {
        int blockWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
        // Integer division drops partial seconds: duration 2500 with 40 px blocks gives 2 * 40 =
        // 80 px, while the animation still lasts 2500 ms.
        fullWidthPx = blockWidth * (ProgressSurfaceView.duration / 1000);
        remainingMs = ProgressSurfaceView.duration;
        animation.setDuration(ProgressSurfaceView.duration);
    }

    public float getDrawingPixel() {
        return drawnWidth;
    }

    public int getRemain() {
        return remainingMs;
    }

    protected void start() {
        startAnimation(animation);

        state = 1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // SurfaceView skips onDraw by default; this turns drawing back on so the bar appears.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn at width 0; otherwise the rectangle ends one pixel short of drawnWidth.
        if (drawnWidth != 0) {
            canvas.drawRect(0, 0, drawnWidth - 1, getHeight(), fillPaint);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        updateDuration();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        updateDuration();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    private class ProgressAnimation extends Animation implements Animation.AnimationListener {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Adds the share of duration already used before this run to the animation progress.
            // With remainingMs equal to duration, as reset and updateDuration set it, that share
            // is 0, so progress 0.5 with fullWidthPx 200 gives 100 px.
            int pixelWidth = (int) ((interpolatedTime + (float) (duration - getRemain()) / (float) (duration)) * fullWidthPx);
            if (state == 1) {
                drawnWidth = pixelWidth;
                elapsedSeconds = interpolatedTime * (float) (ProgressSurfaceView.duration / 1000);
                invalidate();
            } else if (state == 0) {
                // While idle the values are zeroed but no redraw is requested.
                elapsedSeconds = 0;
                remainingMs = 0;
                drawnWidth = 0;
            }
        }

        @Override
        public void onAnimationStart(Animation self) {}

        @Override
        public void onAnimationEnd(Animation self) {
            // Only a run that was still active clears itself; after reset has already set state 0,
            // nothing happens.
            if (state == 1) {
                reset();
            }
        }

        @Override
        public void onAnimationRepeat(android.view.animation.Animation animation) {

        }
    }
}
