/*
 * Overlay editor for a rotation action whose angle runs from -90 to 90, stored as seek bar
 * progress minus 90. The left and right buttons step the angle by one and push it into the seek
 * bar. The seek bar listener then runs showProgress, which sets the magnitude text, the direction
 * arrow and two guide lines offset by the angle. Confirm and cancel both close the overlay, reset
 * the activity's shared action bar and editing flag, and report the angle.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;

public class EditRotationActionView extends RelativeLayout {

    /**
     * Signed angle in degrees, rewritten by showProgress on every progress change.
     */
    int angle;
    RotationActionCallback callback;

    public EditRotationActionView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initViews(context);
    }

    void initViews(Context context) {
        inflate(context, R.layout.view_edit_rotation, this);

        Button confirmBtn = (Button) findViewById(R.id.btn_rotation_action_confirm);
        confirmBtn.setOnClickListener(new RotationConfirmListener());

        Button cancelBtn = (Button) findViewById(R.id.btn_rotation_action_cancel);
        cancelBtn.setOnClickListener(new RotationConfirmListener());

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar_rotation);
        seekBar.setOnSeekBarChangeListener(new RotationSeekBarListener());

        Button leftBtn = (Button) findViewById(R.id.btn_rotation_left);
        leftBtn.setOnClickListener(new RotateButtonListener());

        Button rightBtn = (Button) findViewById(R.id.btn_rotation_right);
        rightBtn.setOnClickListener(new RotateButtonListener());

        (((TextView)findViewById(R.id.tv_edit_rotation)).getBackground()).setColorFilter(getResources().getColor(R.color.edit_overlay), PorterDuff.Mode.OVERLAY);

        Typeface digitType = Typeface.createFromAsset(context.getAssets(), "ShareTechMono-Regular.ttf");
        ((TextView)findViewById(R.id.tv_edit_rotation)).setTypeface(digitType);
    }

    /**
     * Converts progress to a signed angle. For example, progress 120 gives angle 30, text 30 and a
     * turned arrow, while progress 90 hides the arrow.
     */
    void showProgress(int progress) {
        ((TextView)findViewById(R.id.tv_edit_rotation)).setText(Math.abs(progress - 90) + "");
        ((ImageView)findViewById(R.id.iv_rotate_direct)).setRotation(progress > 90 ? 180 : 0);
        ((ImageView)findViewById(R.id.iv_rotate_direct)).setVisibility(progress == 90 ? INVISIBLE : VISIBLE);

        this.angle = progress - 90;

        // Before layout the width is 0, so the lines are offset from x equal to 0 only.
        int iconWidth = ((ImageView)findViewById(R.id.iv_edit_rotate)).getWidth();

        ((LinearLayout)findViewById(R.id.lay_edit_rotate_line_up)).setX(this.angle + iconWidth / 2);
        ((LinearLayout)findViewById(R.id.lay_edit_rotate_line_down)).setX(iconWidth / 2 - this.angle);
    }

    public void setCallback(RotationActionCallback callback) {
        this.callback = callback;
    }

    private class RotationSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ((SeekBar)findViewById(R.id.seekbar_rotation)).setProgress(progress);
            // The seek bar alone drives the display, so button taps that call setProgress also
            // refresh here.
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
     * Clamps the angle to -90 through 90 before converting it back to progress. At 90 a right tap
     * leaves the progress unchanged.
     */
    private class RotateButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_rotation_left) {
                if (EditRotationActionView.this.angle > -90) {
                    EditRotationActionView.this.angle--;
                }
            } else if (view.getId() == R.id.btn_rotation_right) {
                if (EditRotationActionView.this.angle < 90) {
                    EditRotationActionView.this.angle++;
                }
            }
            ((SeekBar)findViewById(R.id.seekbar_rotation)).setProgress(EditRotationActionView.this.angle + 90);
        }
    }

    /**
     * The order is to close the overlay, restore the shared state and then report. The ok flag is
     * false only for cancel, and the callback must already be set.
     */
    private class RotationConfirmListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setVisibility(INVISIBLE);
            BlockCodingActivity.actionBar.show();
            BlockCodingActivity.editing = false;
            callback.onAction(view.getId() != R.id.btn_rotation_action_cancel, angle);
        }
    }

    public interface RotationActionCallback {
        void onAction(boolean ok, int angle);
    }
}
