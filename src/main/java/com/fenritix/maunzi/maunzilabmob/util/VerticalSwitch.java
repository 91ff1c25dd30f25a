/*
 * A vertical on/off switch in which a thumb view slides along a track and both change background
 * with the checked state. Clicking the view flips the state, and setChecked sets it; either way
 * refreshState redraws and animates the thumb, and then the SwitchListener is told if one is set.
 * refreshState takes its slide end points from the current heights, so its first run is posted to
 * happen after layout.
 */
package com.fenritix.maunzi.maunzilabmob.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.fenritix.maunzi.maunzilabmob.R;

public class VerticalSwitch extends RelativeLayout {

    private Context context;

    private View thumb;
    private RelativeLayout track;
    private SwitchListener listener;
    private boolean checked = false;

    /**
     * These are translationY end points in pixels, recomputed by setThumbAniFromTo before each
     * animation.
     */
    float thumbFrom = 0;
    float thumbTo = 0;
    final float padding = 10;

    public VerticalSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void refreshState() {
        if (checked) {
            track.setBackgroundResource(R.drawable.switch_track_on_vertical);
            thumb.setBackgroundResource(R.drawable.switch_thumb_on);
        } else {
            track.setBackgroundResource(R.drawable.switch_track_off_vertical);
            thumb.setBackgroundResource(R.drawable.switch_thumb_off);
        }

        // The end points must be set before the animator is built, because it reads them here.
        setThumbAniFromTo(checked);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                Glider.glide(Skill.Linear, 100,
                        ObjectAnimator.ofFloat(thumb, "translationY", thumbFrom, thumbTo)));
        // The set's 200 ms duration applies to the child animator.
        animatorSet.setDuration(200);
        animatorSet.start();
    }


    // DP(Density Independent Pixel) 단위 값을 픽셀 단위로 변환한다.
    public int dpToPx(Context context, float dp) {
        // The cast truncates, so 20 dp at density 1.5 gives 30 px and 10.5 dp at density 1 gives
        // 10.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.vertical_switch_view, this, true);
        thumb = (View) findViewById(R.id.thumb);
        track = (RelativeLayout) findViewById(R.id.track);

        // The heights are known only after the first layout pass, so the thumb is placed then.
        post(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        });

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on any part of the view toggles the state, not only a click on the
                // thumb.
                checked = !checked;
                refreshState();
                if (listener != null) listener.onCheckedChanged(checked);
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshState();
        // The listener is told even when the new value equals the old one, and the thumb animation
        // replays.
        if (listener != null) listener.onCheckedChanged(checked);
    }

    public void setThumbAniFromTo(boolean isOn) {

        MaunziLogger.logDebug("setThumbAniFromTo isOn:"+isOn);

        // The thumb always slides from one end to the other. With a 300 px view, a 60 px thumb and
        // 20 dp at density 2 (40 px), the travel is 200 px: on runs from 200 to 0 (top) and off
        // runs from 0 to 200 (bottom).
        if (isOn) {
            thumbTo = 0;
            thumbFrom = getHeight() - thumb.getHeight() - dpToPx(context, 20);
        } else {
            thumbFrom = 0;
            thumbTo = getHeight() - thumb.getHeight() - dpToPx(context, 20);
        }

        MaunziLogger.logDebug("setThumbAniFromTo thumbFrom:"+thumbFrom+", thumbTo:"+thumbTo);
    }

    public void setVerticalSwitchListener(SwitchListener listener) {
        this.listener = listener;
    }

    public interface SwitchListener {
        void onCheckedChanged(boolean checked);
    }

}
