/*
 * Static callbacks that the block edit dialogs call when they close. Each callback first unlocks
 * board touch, whether the dialog was confirmed or cancelled. On confirm it writes the result into
 * BlockCodingActivity.currentBlock: the text shows magnitudes, an arrow image's rotation and
 * visibility carry the sign, and blockHelper fields keep raw values.
 * BlockCodeDivView.getBlockValue later reads these views back, so the rotation encodings here must
 * match it. The static fields stay null until initListeners runs on an instance, and each call
 * replaces them for every user.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

public class BlockEditCallbacks {
    /**
     * One shared instance per dialog type, assigned by initListeners.
     */
    public static MotorActionListener motorListener;
    public static AngleActionListener angleListener;
    public static CannonActionListener cannonListener;
    public static LightingActionListener lightingListener;
    public static RotationActionListener rotationListener;
    public static DivPlaceholder divPlaceholder;

    /**
     * The listener classes are inner classes and need an enclosing instance, so this runs on an
     * instance even though it fills static fields.
     */
    void initListeners() {
        motorListener = new MotorActionListener();
        angleListener = new AngleActionListener();
        lightingListener = new LightingActionListener();
        cannonListener = new CannonActionListener();
        rotationListener = new RotationActionListener();
        divPlaceholder = new DivPlaceholder();
    }

    class MotorActionListener implements EditMotorActionView.MotorActionCallback {
        @Override
        public void onAction(boolean result, int leftSpeed, int rightSpeed) {
            BlockCodingActivity.setBoardTouchLocked(false);
            // Speed -40 shows 40 with the arrow at rotation 0, which getBlockValue turns back into
            // -40; a speed of 0 hides the arrow.
            if (result) {
                ((TextView)BlockCodingActivity.currentBlock.findViewById(R.id.tv_block_1)).setText(""+Math.abs(leftSpeed));
                ((TextView)BlockCodingActivity.currentBlock.findViewById(R.id.tv_block_2)).setText(""+Math.abs(rightSpeed));

                ((ImageView)BlockCodingActivity.currentBlock.findViewById(R.id.img_block_1)).setRotation(leftSpeed>0?180:0);
                ((ImageView)BlockCodingActivity.currentBlock.findViewById(R.id.img_block_2)).setRotation(rightSpeed>0?180:0);


                ((ImageView)BlockCodingActivity.currentBlock.findViewById(R.id.img_block_1)).setVisibility(leftSpeed==0?View.INVISIBLE : View.VISIBLE);
                ((ImageView)BlockCodingActivity.currentBlock.findViewById(R.id.img_block_2)).setVisibility(rightSpeed==0?View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    class AngleActionListener implements EditAngleActionView.OnAngleConfirmListener {
        @Override
        public void onConfirm(boolean result, int angleNum) {
            BlockCodingActivity.setBoardTouchLocked(false);
            // Positive angles get a 90 arrow, others -90, which getBlockValue reads as negative.
            // angleValue keeps the signed value.
            if (result) {
                MaunziLogger.logDebug(String.format("angleNum:%d", angleNum));
                //Rotate에 따라 상단 블럭값 변화--
                ((TextView)BlockCodingActivity.currentBlock.findViewById(R.id.tv_block_1)).setText(""+Math.abs(angleNum));
                BlockCodingActivity.currentBlock.blockHelper.angleValue = String.valueOf(angleNum);
                ((ImageView)BlockCodingActivity.currentBlock.findViewById(R.id.img_block_1)).setRotation(angleNum>0?90:-90);
                ((ImageView)BlockCodingActivity.currentBlock.findViewById(R.id.img_block_1)).setVisibility(angleNum==0?View.INVISIBLE:View.VISIBLE);
            }
        }
    }

    class LightingActionListener implements EditLightingActionView.OnLightingConfirmListener {
        @Override
        public void onConfirm(boolean result, boolean light, String color) {
            BlockCodingActivity.setBoardTouchLocked(false);
            if (result) {
                ((RelativeLayout)BlockCodingActivity.currentBlock.findViewById(R.id.lay_block_info_1)).setBackgroundResource(light?R.drawable.bg_block_info_lighting_on: R.drawable.bg_block_info_lighting_off);
                ((TextView)BlockCodingActivity.currentBlock.findViewById(R.id.tv_block_1)).setBackgroundResource(light?R.drawable.icon_light_on_s: R.drawable.icon_light_display_n);
                // The code view's getBlockValue later reads only lightOn, as 1 or 0.
                BlockCodingActivity.currentBlock.blockHelper.hsl = color;
                BlockCodingActivity.currentBlock.blockHelper.lightOn = light;
            }
        }
    }

    class CannonActionListener implements EditCannonActionView.OnCannonConfirmListener {
        @Override
        public void onConfirm(boolean result, int count) {
            BlockCodingActivity.setBoardTouchLocked(false);
            // The count is shown on the block and also sets the block's size on the board through
            // resizeCubeBlock.
            if (result) {
                ((TextView)BlockCodingActivity.currentBlock.findViewById(R.id.tv_block_1)).setText(""+count);
                BlockCodingActivity.resizeCubeBlock(BlockCodingActivity.currentBlock, count);
            }
        }
    }

    class RotationActionListener implements EditRotationActionView.RotationActionCallback {
        @Override
        public void onAction(boolean confirmed, int angle) {
            BlockCodingActivity.setBoardTouchLocked(false);
            // Same encoding as AngleActionListener: angle -15 shows 15, keeps "-15" in angleValue
            // and turns the arrow to -90, which getBlockValue reads back as -15; zero hides the
            // arrow.
            if(confirmed) {
                ((TextView)BlockCodingActivity.currentBlock.findViewById(R.id.tv_block_1)).setText(""+Math.abs(angle));
                BlockCodingActivity.currentBlock.blockHelper.angleValue = String.valueOf(angle);
                ((ImageView)BlockCodingActivity.currentBlock.findViewById(R.id.img_block_1)).setRotation(angle>0?90:-90);
                ((ImageView)BlockCodingActivity.currentBlock.findViewById(R.id.img_block_1)).setVisibility(angle==0?View.INVISIBLE:View.VISIBLE);
            }
        }
    }

    class DivPlaceholder {

    }
}
