// A small stand-in for the unserved andcolorpicker library (codes.side:andcolorpicker):
// only what the app's lighting editor uses, written for this project.
package codes.side.andcolorpicker.model;

/** The colour model a Color is held in. */
public enum ColorKey {
    HSL
}
