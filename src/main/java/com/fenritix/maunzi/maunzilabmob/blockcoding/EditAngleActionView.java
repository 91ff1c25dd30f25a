/*
 * Edits a turn angle between -90 and 90 degrees using a seek bar whose progress is the angle plus
 * 90, two one-degree step buttons, and confirm and cancel buttons. A step click only changes the
 * angle and moves the seek bar; the seek bar listener then redraws the label and images and
 * recomputes the angle from progress. Confirm or cancel hides the panel, shows the activity's
 * action bar again, clears its editing flag and passes the result to the listener, which must be
 * set through setActionListener before either button is clicked.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

public class EditAngleActionView extends RelativeLayout {
    OnAngleConfirmListener actionListener;
    /**
     * Current angle, set to progress minus 90 by each showProgress; the step buttons and the
     * confirm callback read it.
     */
    int angle = 0;
    public interface OnAngleConfirmListener{
        void onConfirm(boolean isConfirm, int angle);
    }

    public EditAngleActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    void initViews(Context context) {
        inflate(getContext(), R.layout.view_edit_angle, this);
        findViewById(R.id.btn_angle_action_confirm).setOnClickListener(new AngleActionClickListener());
        findViewById(R.id.btn_angle_action_cancel).setOnClickListener(new AngleActionClickListener());
        ((SeekBar) findViewById(R.id.seekbar_angle)).setOnSeekBarChangeListener(new AngleSeekBarListener());
        findViewById(R.id.btn_angle_left).setOnClickListener(new AngleStepClickListener());
        findViewById(R.id.btn_angle_right).setOnClickListener(new AngleStepClickListener());
        // The starting angle is parsed from the label text of the inflated layout, so that text
        // must be an integer; a label of 0 sets the seek bar to progress 90.
        angle = Integer.parseInt(((TextView) findViewById(R.id.tv_angle_up)).getText().toString());
        ((SeekBar) findViewById(R.id.seekbar_angle)).setProgress(angle+90);
        findViewById(R.id.tv_angle_up).getBackground().setColorFilter(getResources().getColor(R.color.edit_overlay), PorterDuff.Mode.OVERLAY);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "ShareTechMono-Regular.ttf");
        ((TextView) findViewById(R.id.tv_angle_up)).setTypeface(typeface);
    }
    public void setActionListener(OnAngleConfirmListener _listener) {
        actionListener = _listener;
    }
    //숫자 변환.
    void showProgress(int progress) {
        ((TextView) findViewById(R.id.tv_angle_up)).setText("" + Math.abs(progress - 90));
        ((ImageView) findViewById(R.id.iv_angle_direct)).setRotation((progress > 90) ? (180) : (0));
        ((ImageView) findViewById(R.id.iv_angle_direct)).setVisibility((progress == 90) ? (View.INVISIBLE) : (View.VISIBLE));
        // Taking the seek bar's progress keeps the seek bar the source of truth for angle. The
        // label shows only the size of the offset, and the two images turn half of it in opposite
        // directions with integer division. Progress 45 gives angle -45, label "45" and rotations
        // +22 and -22.
        angle = progress - 90;
        MaunziLogger.logDebug(String.format("progress:%d", progress));
        ((ImageView) findViewById(R.id.iv_edit_angle_up)).setRotation(-(angle / 2));
        ((ImageView) findViewById(R.id.iv_edit_angle_dowm)).setRotation((angle / 2));
    }
    /**
     * Every progress change, whether from the user or from code, goes through showProgress.
     */
    private class AngleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ((SeekBar) findViewById(R.id.seekbar_angle)).setProgress(progress);
            showProgress(progress);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
    /**
     * Moves the angle by one degree and stops at the ends, so a right click at 90 leaves it at 90.
     * Writing angle + 90 into the seek bar makes its listener redraw the view, e.g. angle -45
     * gives progress 45.
     */
    private class AngleStepClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_angle_left) {
                if(angle>-90)angle--;
            } else if (v.getId() == R.id.btn_angle_right) {
                if(angle<90)angle++;
            }
            ((SeekBar) findViewById(R.id.seekbar_angle)).setProgress(angle+90);
        }
    }
    /**
     * Confirm and cancel share this listener. The result counts as confirmed for any clicked view
     * other than the cancel button, and the angle is sent either way.
     */
    private class AngleActionClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The panel is hidden and the activity's shared action bar and editing flag are
            // restored before the listener runs, so the listener already sees editing off.
            setVisibility(INVISIBLE);
            BlockCodingActivity.actionBar.show();
            BlockCodingActivity.editing = false;
            actionListener.onConfirm(!(v.getId() == R.id.btn_angle_action_cancel), angle);
        }
    }
}
