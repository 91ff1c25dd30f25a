// A small stand-in for the unserved andcolorpicker library (codes.side:andcolorpicker):
// only what the app's lighting editor uses, written for this project.
package codes.side.andcolorpicker.view.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import codes.side.andcolorpicker.model.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A SeekBar that picks one component of a colour. Every change of the progress, by the user or by
 * setProgress, and every setPickedColor reports onColorChanged with the progress as the value.
 */
public abstract class ColorSeekBar<C extends Color> extends AppCompatSeekBar {

    public interface OnColorPickListener<S extends ColorSeekBar<C>, C extends Color> {
        void onColorChanged(S picker, C color, int value);

        void onColorPicked(S picker, C color, int value, boolean fromUser);

        void onColorPicking(S picker, C color, int value, boolean fromUser);
    }

    private final C pickedColor;
    private final List<OnColorPickListener<ColorSeekBar<C>, C>> listeners = new ArrayList<>();
    private boolean settingColor;

    protected ColorSeekBar(Context context, AttributeSet attrs, C initialColor) {
        super(context, attrs);
        pickedColor = initialColor;
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (settingColor) return;
                applyProgress(pickedColor, progress);
                refreshColorViews();
                notifyChanged();
                if (fromUser) {
                    for (OnColorPickListener<ColorSeekBar<C>, C> l : new ArrayList<>(listeners)) {
                        l.onColorPicking(ColorSeekBar.this, pickedColor, progress, true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for (OnColorPickListener<ColorSeekBar<C>, C> l : new ArrayList<>(listeners)) {
                    l.onColorPicked(ColorSeekBar.this, pickedColor, getProgress(), true);
                }
            }
        });
    }

    /** The component this bar picks, read from the colour as a progress value. */
    protected abstract int progressOf(C color);

    /** Writes a progress value into the colour's component for this bar. */
    protected abstract void applyProgress(C color, int progress);

    protected abstract void copyColor(C from, C into);

    /** Redraws whatever shows the colour (called after each change). */
    protected void refreshColorViews() {
    }

    public C getPickedColor() {
        return pickedColor;
    }

    /** Takes over all components of the colour, moves the bar to its own and reports the change. */
    public void setPickedColor(C color) {
        copyColor(color, pickedColor);
        settingColor = true;
        try {
            setProgress(progressOf(pickedColor));
        } finally {
            settingColor = false;
        }
        refreshColorViews();
        notifyChanged();
    }

    public void addListener(OnColorPickListener<ColorSeekBar<C>, C> listener) {
        listeners.add(listener);
    }

    private void notifyChanged() {
        for (OnColorPickListener<ColorSeekBar<C>, C> l : new ArrayList<>(listeners)) {
            l.onColorChanged(this, pickedColor, getProgress());
        }
    }
}
