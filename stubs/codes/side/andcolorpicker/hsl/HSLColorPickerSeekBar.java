// A small stand-in for the unserved andcolorpicker library (codes.side:andcolorpicker):
// only what the app's lighting editor uses, written for this project.
package codes.side.andcolorpicker.hsl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

import codes.side.andcolorpicker.model.IntegerHSLColor;
import codes.side.andcolorpicker.view.picker.ColorSeekBar;

import com.fenritix.maunzi.maunzilabmob.R;

/**
 * Picks one HSL component, chosen by the attribute hslMode: hue 0..360, saturation 0..100 or
 * lightness 0..100. The bar shows the range of its component at the other two components.
 */
public class HSLColorPickerSeekBar extends ColorSeekBar<IntegerHSLColor> {

    public enum Mode {
        MODE_HUE(360), MODE_SATURATION(100), MODE_LIGHTNESS(100);

        final int max;

        Mode(int max) {
            this.max = max;
        }
    }

    private final Mode mode;
    private final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0, 0});

    public HSLColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, new IntegerHSLColor());
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HSLColorPickerSeekBar);
        mode = Mode.values()[a.getInt(R.styleable.HSLColorPickerSeekBar_hslMode, 0)];
        a.recycle();
        setMax(mode.max);
        gradient.setCornerRadius(context.getResources().getDisplayMetrics().density * 4);
        setProgressDrawable(gradient);
        refreshColorViews();
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    protected int progressOf(IntegerHSLColor color) {
        switch (mode) {
            case MODE_HUE: return color.getIntH();
            case MODE_SATURATION: return color.getIntS();
            default: return color.getIntL();
        }
    }

    @Override
    protected void applyProgress(IntegerHSLColor color, int progress) {
        switch (mode) {
            case MODE_HUE: color.setIntH(progress); break;
            case MODE_SATURATION: color.setIntS(progress); break;
            default: color.setIntL(progress); break;
        }
    }

    @Override
    protected void copyColor(IntegerHSLColor from, IntegerHSLColor into) {
        into.copyValuesFrom(from);
    }

    @Override
    protected void refreshColorViews() {
        IntegerHSLColor c = getPickedColor();
        if (c == null) return;
        float h = c.getFloatH(), s = c.getFloatS(), l = c.getFloatL();
        int[] colors;
        switch (mode) {
            case MODE_HUE:
                colors = new int[7];
                for (int i = 0; i < colors.length; i++) colors[i] = ColorUtils.HSLToColor(new float[]{i * 60f, s, l});
                break;
            case MODE_SATURATION:
                colors = new int[]{ColorUtils.HSLToColor(new float[]{h, 0f, l}), ColorUtils.HSLToColor(new float[]{h, 1f, l})};
                break;
            default:
                colors = new int[]{ColorUtils.HSLToColor(new float[]{h, s, 0f}), ColorUtils.HSLToColor(new float[]{h, s, 0.5f}),
                        ColorUtils.HSLToColor(new float[]{h, s, 1f})};
                break;
        }
        gradient.setColors(colors);
        invalidate();
    }
}
