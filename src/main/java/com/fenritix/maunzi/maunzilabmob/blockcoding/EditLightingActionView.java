/*
 * Edits a lighting block: whether the light is on, set by a vertical switch, and its color as hue
 * 0 to 360 with saturation and lightness 0 to 100. Three HSL seek bars are joined in a
 * PickerGroup. Its change callback stores the reported value in the matching field, repaints the
 * preview layer and number labels, and then rereads all three bars. The six step buttons change
 * one field by one within its range and write all three fields back to the bars, while setHSL
 * parses an '&'-joined string and hands it to the group as a color. Confirm or cancel hides the
 * panel, restores the activity's action bar and editing flag and reports the vertical switch state
 * with the '&'-joined color string.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import codes.side.andcolorpicker.hsl.HSLColorPickerSeekBar;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.VerticalSwitch;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import codes.side.andcolorpicker.group.PickerGroup;

import java.util.Locale;

public class EditLightingActionView extends RelativeLayout implements View.OnClickListener {
    OnLightingConfirmListener listener;
    /**
     * The switch whose checked state the confirm callback reports; its listener also shows or
     * hides the color layer.
     */
    VerticalSwitch verticalSwitch;
    TextView hueText, saturationText, lightnessText;
    HSLColorPickerSeekBar hueBar, saturationBar, lightnessBar;
    RelativeLayout leftLayout;
    /**
     * A second switch that swaps the same three images but does not touch the color layer and is
     * not reported on confirm.
     */
    Switch lightingSwitch;
    ImageView blockLightImage, blockLightLayer;//블럭 조명 켜짐 이미지
    Button hueLeftButton, hueRightButton, saturationLeftButton, saturationRightButton, lightnessLeftButton, lightnessRightButton;
    PickerGroup hslController;
    /**
     * Hue is in degrees and saturation and lightness are percentages; these raw values are kept
     * and divided by 100 only when passed to the color code. All three start at zero.
     */
    float hue = 0, saturation = 0, lightness = 0;
    public interface OnLightingConfirmListener{
        void onConfirm(boolean isConfirm, boolean isLigting, String hslString);
    }
    public EditLightingActionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    /**
     * Expects saturation and lightness as fractions from 0 to 1. The color's alpha byte is masked
     * away and replaced by a fixed bb, giving the #AARRGGBB form that Color.parseColor reads; pure
     * red becomes "#bbFF0000".
     */
    private String toHexColor(float[] hsl) {
        int color = androidx.core.graphics.ColorUtils.HSLToColor(hsl);
        String hex = String.format("#bb%06X", 0xFFFFFF & color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        MaunziLogger.logDebug("getHslToHexStr h:" + hue + ", s:" + saturation / 100 + ", l:" + lightness / 100 + ">>>>>>>>>>>> R:" + red + ", G:" + green + ", B:" + blue + ", " + hex);
        return hex;
    }

    /**
     * Overwrites all three fields from the bars' current progress, so fields the change callback
     * did not set still match their bars.
     */
    private void readProgress() {
        hue = hueBar.getProgress();
        saturation = saturationBar.getProgress();
        lightness = lightnessBar.getProgress();
    }

    /**
     * Pushes the fields into the picker group as one color, which is how setHSL moves the bars.
     * Saturation and lightness are divided by 100 first, so 50 becomes 0.5.
     */
    private void applyHsl() {
        MaunziLogger.logDebug("setHslGroupColor " + this.hue + ", " + this.saturation + ", " + this.lightness);
        final codes.side.andcolorpicker.model.IntegerHSLColor hslState = new codes.side.andcolorpicker.model.IntegerHSLColor();
        hslState.setFloatH(this.hue);
        hslState.setFloatS(this.saturation / 100);
        hslState.setFloatL(this.lightness / 100);
        this.hslController.setColor(hslState);
    }

    /**
     * Float fields are truncated when written as progress, so a hue of 200.7 puts the bar at 200.
     */
    private void updateProgress() {
        MaunziLogger.logDebug("updateProgress " + this.hue + ", " + this.saturation + ", " + this.lightness);
        this.hueBar.setProgress((int) this.hue);
        this.saturationBar.setProgress((int) this.saturation);
        this.lightnessBar.setProgress((int) this.lightness);
    }

    /**
     * The background recolor is posted to the main looper, but the labels are set at once. The
     * posted runnable reads the fields when it runs, so it sees any values that readProgress
     * writes after this call. The layer's background must be a GradientDrawable for the cast to
     * work.
     */
    private void updateLabels() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                ((GradientDrawable) blockLightLayer.getBackground()).setColor(Color.parseColor(toHexColor(new float[]{hue, saturation / 100, lightness / 100})));
            }
        });

        MaunziLogger.logDebug("updateTv setText:" + String.format("%d", (int) hue) + ", " + String.format("%d", (int) saturation) + ", " + String.format("%d", (int) lightness));
        this.hueText.setText(String.format("%d", (int) hue));
        this.saturationText.setText(String.format("%d", (int) saturation));
        this.lightnessText.setText(String.format("%d", (int) lightness));
    }

    /**
     * Builds the panel in order: inflate, look up the views, attach listeners, register the three
     * bars with the group before adding the group listener, and finally write the zero fields into
     * the bars.
     */
    void initViews(Context context) {
        inflate(context, R.layout.view_edit_lighting, this);
        findViewById(R.id.btn_lighting_action_confirm).setOnClickListener(new LightingActionClickListener());
        findViewById(R.id.btn_lighting_action_cancel).setOnClickListener(new LightingActionClickListener());
        this.hueText = findViewById(R.id.tv_hue);
        this.lightnessText = findViewById(R.id.tv_lightness);
        this.saturationText = findViewById(R.id.tv_saturation);
        this.hslController = new PickerGroup<>();
        this.hueBar = findViewById(R.id.hsl_picker_hue);
        this.lightnessBar = findViewById(R.id.hsl_picker_lightness);
        this.saturationBar = findViewById(R.id.hsl_picker_saturation);
        this.blockLightImage = findViewById(R.id.iv_edit_block_light);
        this.hueLeftButton = findViewById(R.id.btn_hue_left);
        this.hueRightButton = findViewById(R.id.btn_hue_right);
        this.lightnessLeftButton = findViewById(R.id.btn_lightness_left);
        this.lightnessRightButton = findViewById(R.id.btn_lightness_right);
        this.saturationLeftButton = findViewById(R.id.btn_saturation_left);
        this.saturationRightButton = findViewById(R.id.btn_saturation_right);
        this.blockLightLayer = ((ImageView) findViewById(R.id.block_light_layer));

        // Turning the switch on shows the lit block image and the color layer; turning it off
        // shows the unlit image and hides the layer.
        verticalSwitch = findViewById(R.id.vertical_switch_lighting);
        verticalSwitch.setVerticalSwitchListener(new VerticalSwitch.SwitchListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                if (isChecked) {
                    (findViewById(R.id.iv_edit_block_light)).setBackgroundResource(R.drawable.img_lighting_on);
                    (findViewById(R.id.iv_light_off)).setBackgroundResource(R.drawable.icon_light_off_d);
                    (findViewById(R.id.iv_light_on)).setBackgroundResource(R.drawable.icon_light_on_s);
                    blockLightLayer.setVisibility(View.VISIBLE);
                } else {
                    (findViewById(R.id.iv_edit_block_light)).setBackgroundResource(R.drawable.img_lighting_off);
                    (findViewById(R.id.iv_light_off)).setBackgroundResource(R.drawable.icon_light_off_s);
                    (findViewById(R.id.iv_light_on)).setBackgroundResource(R.drawable.icon_light_on_d);
                    blockLightLayer.setVisibility(View.INVISIBLE);
                }
            }
        });

        // All six step buttons are handled by this view's own onClick.
        this.hueLeftButton.setOnClickListener(this);
        this.hueRightButton.setOnClickListener(this);
        this.lightnessLeftButton.setOnClickListener(this);
        this.lightnessRightButton.setOnClickListener(this);
        this.saturationLeftButton.setOnClickListener(this);
        this.saturationRightButton.setOnClickListener(this);
        this.leftLayout = (RelativeLayout) findViewById(R.id.rel_left);
        // Registering the bars lets the group move all three together when applyHsl sets a color.
        this.hslController.registerPicker(this.hueBar);
        this.hslController.registerPicker(this.saturationBar);
        this.hslController.registerPicker(this.lightnessBar);


        this.hslController.addListener(new codes.side.andcolorpicker.view.picker.ColorSeekBar.OnColorPickListener() {
            public void onColorChanged(codes.side.andcolorpicker.view.picker.ColorSeekBar picker, codes.side.andcolorpicker.model.Color color, int id) {
                MaunziLogger.logDebug("onColorChanged color:" + color.getColorKey() + ", i:" + id + ", " + hueBar.getPickedColor().getColorKey().toString());
                // The int argument of the callback is stored in whichever field matches the
                // picker's view id; an unmatched id leaves the fields alone but still refreshes
                // the labels and rereads the bars.
                switch (picker.getId()) {
                    case R.id.hsl_picker_hue:
                        MaunziLogger.logDebug("onColorChanged hsl_picker_hue");
                        hue = id;
                        break;
                    case R.id.hsl_picker_lightness:
                        MaunziLogger.logDebug("onColorChanged hsl_picker_lightness");
                        lightness = id;
                        break;
                    case R.id.hsl_picker_saturation:
                        MaunziLogger.logDebug("onColorChanged hsl_picker_saturation");
                        saturation = id;
                        break;
                }
                // The labels are refreshed before readProgress, so they show the callback's value
                // for the changed bar.
                updateLabels();
                readProgress();
            }

            // Both of these callbacks only log.
            public void onColorPicked(codes.side.andcolorpicker.view.picker.ColorSeekBar picker, codes.side.andcolorpicker.model.Color color, int id, boolean b) {
                MaunziLogger.logDebug("onColorPicked color:" + color.toString() + ", i:" + id + ", b:" + b);
            }

            public void onColorPicking(codes.side.andcolorpicker.view.picker.ColorSeekBar picker, codes.side.andcolorpicker.model.Color color, int id, boolean b) {
                MaunziLogger.logDebug("onColorPicking color:" + color + ", i:" + id + ", b:" + b);
            }
        });
        this.lightingSwitch = findViewById(R.id.switch_lighting);
        this.lightingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MaunziLogger.logDebug("isChecked:" + isChecked);
                if (isChecked) {
                    (findViewById(R.id.iv_edit_block_light)).setBackgroundResource(R.drawable.img_lighting_on);
                    (findViewById(R.id.iv_light_off)).setBackgroundResource(R.drawable.icon_light_off_d);
                    (findViewById(R.id.iv_light_on)).setBackgroundResource(R.drawable.icon_light_on_s);
                } else {
                    (findViewById(R.id.iv_edit_block_light)).setBackgroundResource(R.drawable.img_lighting_off);
                    (findViewById(R.id.iv_light_off)).setBackgroundResource(R.drawable.icon_light_off_s);
                    (findViewById(R.id.iv_light_on)).setBackgroundResource(R.drawable.icon_light_on_d);
                }
            }
        });
        // Writes the initial zero fields into the three bars.
        this.updateProgress();
    }
    public void setActionListener(OnLightingConfirmListener _listener) {
        listener = _listener;
    }
    @Override
    public void onClick(View v) {
        // Only the clicked button's field changes, by one, clamped at 0 and at 360 for hue or 100
        // for the others; a right click at hue 360 leaves 360. All three bars are then rewritten
        // from the fields.
        switch (v.getId()) {
            case R.id.btn_hue_left:
                if (this.hue > 0)
                    this.hue = this.hue - 1;
                break;
            case R.id.btn_hue_right:
                if (this.hue < 360)
                    this.hue = this.hue + 1;
                break;
            case R.id.btn_lightness_left:
                if (this.lightness > 0)
                    this.lightness = this.lightness - 1;
                break;
            case R.id.btn_lightness_right:
                if (this.lightness < 100)
                    this.lightness = this.lightness + 1;
                break;
            case R.id.btn_saturation_left:
                if (this.saturation > 0)
                    this.saturation = this.saturation - 1;
                break;
            case R.id.btn_saturation_right:
                if (this.saturation < 100)
                    this.saturation = this.saturation + 1;
                break;
        }

        this.updateProgress();
    }

    public void setHSL(String hslStr) {
        MaunziLogger.logDebug("setHSL hslString:" + hslStr);
        // Expects at least three '&'-separated numbers, as the confirm handler writes them. A
        // failed parse or fewer than three parts is caught and resets all three fields to 0:
        // "200&50" sets hue to 200, fails on the missing third part, and ends as 0, 0, 0.
        String[] hslD = hslStr.split("&");
        try {
            this.hue = Float.parseFloat(hslD[0]);
            this.saturation = Float.parseFloat(hslD[1]);
            this.lightness = Float.parseFloat(hslD[2]);

            MaunziLogger.logDebug("setHSL hslString hslStr[0]:" + hslD[0] + ", hslStr[1]:" + hslD[1] + ", hslStr[2]:" + hslD[2]);
            MaunziLogger.logDebug("setHSL hslString color_h:" + this.hue + ", color_s:" + this.saturation + ", color_l:" + this.lightness);
        } catch (Exception e) {
            MaunziLogger.logDebug("setHSL err:" + e.getMessage());
            this.hue = 0;
            this.saturation = 0;
            this.lightness = 0;
        }
        // Runs whether or not parsing succeeded, so a bad string also sets the bars to zero.
        // Parsed values are not clamped here.
        this.applyHsl();
    }

    /**
     * Sets the vertical switch, whose state confirm reports, and swaps the three images.
     */
    public void setSwitch(boolean isOn) {
        verticalSwitch.setChecked(isOn);
        if (isOn) {
            ((ImageView) findViewById(R.id.iv_edit_block_light)).setBackgroundResource(R.drawable.img_lighting_on);
            ((ImageView) findViewById(R.id.iv_light_off)).setBackgroundResource(R.drawable.icon_light_off_d);
            ((ImageView) findViewById(R.id.iv_light_on)).setBackgroundResource(R.drawable.icon_light_on_s);
        } else {
            ((ImageView) findViewById(R.id.iv_edit_block_light)).setBackgroundResource(R.drawable.img_lighting_off);
            ((ImageView) findViewById(R.id.iv_light_off)).setBackgroundResource(R.drawable.icon_light_off_s);
            ((ImageView) findViewById(R.id.iv_light_on)).setBackgroundResource(R.drawable.icon_light_on_d);
        }
    }

    /**
     * 조명 블럭 클릭 리스너
     */
    private class LightingActionClickListener implements OnClickListener {
        /**
         * Confirm and cancel share this listener. The result counts as confirmed for any clicked
         * view other than the cancel button, and the color string is built and sent either way.
         */
        @Override
        public void onClick(final View v) {
            setVisibility(INVISIBLE);
            BlockCodingActivity.actionBar.show();
            BlockCodingActivity.editing = false;

            // %f writes six decimals with a '.' in any locale, in the '&'-joined form setHSL reads,
            // e.g. "200.000000&50.000000&75.000000".
            String s = String.format(Locale.US, "%f", hue) + "&" + String.format(Locale.US, "%f", saturation) + "&" + String.format(Locale.US, "%f", lightness);
            MaunziLogger.logDebug("OnClickLightingAction hslString:" + s);
            listener.onConfirm(!(v.getId() == R.id.btn_lighting_action_cancel), verticalSwitch.isChecked(), s);
        }
    }
}
