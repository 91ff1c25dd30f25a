// A small stand-in for the unserved andcolorpicker library (codes.side:andcolorpicker):
// only what the app's lighting editor uses, written for this project.
package codes.side.andcolorpicker.group;

import codes.side.andcolorpicker.model.Color;
import codes.side.andcolorpicker.view.picker.ColorSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its pickers on one colour: a change in one picker is handed to the others, and every
 * picker's events are passed on to the group's listeners.
 */
public class PickerGroup<C extends Color> {
    private final List<ColorSeekBar<C>> pickers = new ArrayList<>();
    private final List<ColorSeekBar.OnColorPickListener<ColorSeekBar<C>, C>> listeners = new ArrayList<>();
    private boolean syncing;

    private final ColorSeekBar.OnColorPickListener<ColorSeekBar<C>, C> pickerListener =
            new ColorSeekBar.OnColorPickListener<ColorSeekBar<C>, C>() {
                @Override
                public void onColorChanged(ColorSeekBar<C> picker, C color, int value) {
                    for (ColorSeekBar.OnColorPickListener<ColorSeekBar<C>, C> l : new ArrayList<>(listeners)) {
                        l.onColorChanged(picker, color, value);
                    }
                    if (syncing) return;
                    syncing = true;
                    try {
                        for (ColorSeekBar<C> other : pickers) {
                            if (other != picker) other.setPickedColor(color);
                        }
                    } finally {
                        syncing = false;
                    }
                }

                @Override
                public void onColorPicked(ColorSeekBar<C> picker, C color, int value, boolean fromUser) {
                    for (ColorSeekBar.OnColorPickListener<ColorSeekBar<C>, C> l : new ArrayList<>(listeners)) {
                        l.onColorPicked(picker, color, value, fromUser);
                    }
                }

                @Override
                public void onColorPicking(ColorSeekBar<C> picker, C color, int value, boolean fromUser) {
                    for (ColorSeekBar.OnColorPickListener<ColorSeekBar<C>, C> l : new ArrayList<>(listeners)) {
                        l.onColorPicking(picker, color, value, fromUser);
                    }
                }
            };

    public void registerPicker(ColorSeekBar<C> picker) {
        pickers.add(picker);
        picker.addListener(pickerListener);
    }

    public void addListener(ColorSeekBar.OnColorPickListener<ColorSeekBar<C>, C> listener) {
        listeners.add(listener);
    }

    /** Sets the colour on every picker; each reports onColorChanged. */
    public void setColor(C color) {
        boolean wasSyncing = syncing;
        syncing = true;
        try {
            for (ColorSeekBar<C> picker : new ArrayList<>(pickers)) {
                picker.setPickedColor(color);
            }
        } finally {
            syncing = wasSyncing;
        }
    }
}
