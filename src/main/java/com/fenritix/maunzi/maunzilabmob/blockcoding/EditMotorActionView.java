/*
 * Overlay editor for a two-motor action that holds a signed speed per side in the range -100 to
 * 100. Up and down buttons step a value by one, and seek bars set it directly. Each seek bar's
 * progress is the value plus 100, and its text shows only the magnitude. The direction is shown by
 * rotating and hiding arrow icons. Confirm and cancel both close the overlay, reset the activity's
 * shared action bar and editing flag, and pass both values to the callback along with whether
 * confirm was pressed.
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

public class EditMotorActionView extends RelativeLayout {

    /**
     * Signed speeds. Zero hides that side's arrow, and the sign picks the arrow's rotation in
     * refreshIcons.
     */
    int leftValue, rightValue;
    MotorActionCallback callback;

    public EditMotorActionView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initViews(context);
    }

    /**
     * Wires every control once. Both close buttons share one listener class that tells them apart
     * by view id.
     */
    void initViews(Context context) {
        inflate(context, R.layout.view_edit_motor, this);

        Button confirmBtn = (Button) findViewById(R.id.btn_motor_action_confirm);
        confirmBtn.setOnClickListener(new ConfirmButtonListener());

        Button cancelBtn = (Button) findViewById(R.id.btn_motor_action_cancel);
        cancelBtn.setOnClickListener(new ConfirmButtonListener());

        // Starts both sides at zero so the fields, seek bars and icons agree before any caller
        // supplies real values.
        showValues("0", "0");

        Button leftSpinUp=(Button)findViewById(R.id.btn_motor_spining_left_up);
        leftSpinUp.setOnClickListener(new SpinButtonListener());

        Button leftSpinDown=(Button)findViewById(R.id.btn_motor_spining_left_down);
        leftSpinDown.setOnClickListener(new SpinButtonListener());

        Button rightSpinUp=(Button)findViewById(R.id.btn_motor_spining_right_up);
        rightSpinUp.setOnClickListener(new SpinButtonListener());

        Button rightSpinDown=(Button)findViewById(R.id.btn_motor_spining_right_down);
        rightSpinDown.setOnClickListener(new SpinButtonListener());

        SeekBar leftSpinSeek=(SeekBar)findViewById(R.id.seekbar_motor_spining_left);
        leftSpinSeek.setOnSeekBarChangeListener(new SpinSeekBarListener());

        SeekBar rightSpinSeek=(SeekBar)findViewById(R.id.seekbar_motor_spining_right);
        rightSpinSeek.setOnSeekBarChangeListener(new SpinSeekBarListener());

        Typeface digitType = Typeface.createFromAsset(context.getAssets(), "ShareTechMono-Regular.ttf");
        ((TextView)findViewById(R.id.tv_motor_spining_left)).setTypeface(digitType);
        ((TextView)findViewById(R.id.tv_motor_spining_right)).setTypeface(digitType);
    }

    /**
     * The two sides use opposite sign tests. Left rotates 180 degrees when negative, and right
     * rotates 180 degrees when positive. So a left value of -30 and a right value of 30 both turn
     * their arrows, and a zero on either side makes that arrow invisible.
     */
    void refreshIcons() {
        ((ImageView)findViewById(R.id.iv_motor_spining_left)).setRotation(leftValue < 0 ? 180 : 0);
        ((ImageView)findViewById(R.id.iv_motor_spining_right)).setRotation(rightValue > 0 ? 180 : 0);
        ((ImageView)findViewById(R.id.iv_motor_spining_left)).setVisibility(leftValue == 0 ? INVISIBLE : VISIBLE);
        ((ImageView)findViewById(R.id.iv_motor_spining_right)).setVisibility(rightValue == 0 ? INVISIBLE : VISIBLE);
    }

    public void setCallback(MotorActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Steps a value by one and clamps it at -100 and 100, so the down button at 100 does nothing.
     * It then pushes the new value into the seek bar as value plus 100. The seek bar's change
     * listener fires when progress changes and calls refreshIcons, which is how button taps update
     * the arrows.
     */
    private class SpinButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_motor_spining_left_up:
                    // The up buttons decrease the value. For example, a left value of 0 becomes
                    // -1, the text shows 1, and the seek bar moves to 99.
                    if (EditMotorActionView.this.leftValue > -100) {
                        EditMotorActionView.this.leftValue--;
                    }
                    break;
                case R.id.btn_motor_spining_left_down:
                    if (EditMotorActionView.this.leftValue < 100) {
                        EditMotorActionView.this.leftValue++;
                    }
                    break;
                case R.id.btn_motor_spining_right_up:
                    if (EditMotorActionView.this.rightValue > -100) {
                        EditMotorActionView.this.rightValue--;
                    }
                    break;
                case R.id.btn_motor_spining_right_down:
                    if (EditMotorActionView.this.rightValue < 100) {
                        EditMotorActionView.this.rightValue++;
                    }
                    break;
            }
            ((TextView)findViewById(R.id.tv_motor_spining_left)).setText(Math.abs(EditMotorActionView.this.leftValue) + "");
            ((TextView)findViewById(R.id.tv_motor_spining_right)).setText(Math.abs(EditMotorActionView.this.rightValue) + "");

            ((SeekBar)findViewById(R.id.seekbar_motor_spining_left)).setProgress(EditMotorActionView.this.leftValue + 100);
            ((SeekBar)findViewById(R.id.seekbar_motor_spining_right)).setProgress(EditMotorActionView.this.rightValue + 100);
        }
    }

    /**
     * Loads saved values given as decimal strings. Integer.parseInt throws on anything else, so
     * the caller must pass digits with an optional sign. For example, "-30" sets leftValue to -30,
     * the text to 30 and the progress to 70. The overlay colour filter is applied to each text
     * background here.
     */
    void showValues(String LValue, String RValue) {
        ((TextView)findViewById(R.id.tv_motor_spining_left)).setText(Math.abs(Integer.parseInt(LValue)) + "");
        ((TextView)findViewById(R.id.tv_motor_spining_right)).setText(Math.abs(Integer.parseInt(RValue)) + "");

        ((TextView)findViewById(R.id.tv_motor_spining_left)).getBackground().setColorFilter(getResources().getColor(R.color.edit_overlay), PorterDuff.Mode.OVERLAY);
        ((TextView)findViewById(R.id.tv_motor_spining_right)).getBackground().setColorFilter(getResources().getColor(R.color.edit_overlay), PorterDuff.Mode.OVERLAY);

        ((TextView)findViewById(R.id.tv_motor_spining_left)).setText(Math.abs(Integer.parseInt(LValue)) + "");
        ((TextView)findViewById(R.id.tv_motor_spining_right)).setText(Math.abs(Integer.parseInt(RValue)) + "");

        // The fields are assigned before setProgress, so the change listener recomputes the same
        // values rather than stale ones.
        this.leftValue = Integer.parseInt(LValue);
        this.rightValue = Integer.parseInt(RValue);

        ((SeekBar)findViewById(R.id.seekbar_motor_spining_left)).setProgress(this.leftValue + 100);
        ((SeekBar)findViewById(R.id.seekbar_motor_spining_right)).setProgress(this.rightValue + 100);

        refreshIcons();
    }

    /**
     * Derives the signed value back from progress as i minus 100. A progress of 150 gives 50, and
     * a progress of 0 gives -100. It runs for both user drags and setProgress calls, and any id
     * other than the left bar is treated as the right one.
     */
    private class SpinSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (seekBar.getId() == R.id.seekbar_motor_spining_left) {
                EditMotorActionView.this.leftValue = i - 100;
                ((TextView)findViewById(R.id.tv_motor_spining_left)).setText(Math.abs(EditMotorActionView.this.leftValue) + "");
            } else {
                EditMotorActionView.this.rightValue = i - 100;
                ((TextView)findViewById(R.id.tv_motor_spining_right)).setText(Math.abs(EditMotorActionView.this.rightValue) + "");
            }

            refreshIcons();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * The order is to hide the overlay, restore the shared action bar and clear the editing flag,
     * and only then notify. The callback therefore sees the editor already closed. The confirm
     * flag is true for every button except cancel, and setCallback must be called before either
     * button is tapped.
     */
    private class ConfirmButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setVisibility(INVISIBLE);
            BlockCodingActivity.actionBar.show();
            BlockCodingActivity.editing = false;
            EditMotorActionView.this.callback.onAction(view.getId() != R.id.btn_motor_action_cancel, EditMotorActionView.this.leftValue,
                    EditMotorActionView.this.rightValue);
        }
    }

    /**
     * Receives the final signed speeds. When confirm is false they are still passed, holding
     * whatever the user last set.
     */
    public interface MotorActionCallback {
        void onAction(boolean confirm, int leftValue, int rightValue);
    }
}
