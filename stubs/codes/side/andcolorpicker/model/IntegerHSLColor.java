// A small stand-in for the unserved andcolorpicker library (codes.side:andcolorpicker):
// only what the app's lighting editor uses, written for this project.
package codes.side.andcolorpicker.model;

/**
 * An HSL colour held as whole numbers: hue 0..360, saturation and lightness 0..100. The float
 * accessors take hue in degrees and saturation and lightness as fractions 0..1.
 */
public class IntegerHSLColor implements Color {
    private int intH, intS, intL;

    @Override
    public ColorKey getColorKey() {
        return ColorKey.HSL;
    }

    public int getIntH() { return intH; }
    public int getIntS() { return intS; }
    public int getIntL() { return intL; }

    public void setIntH(int h) { intH = clamp(h, 360); }
    public void setIntS(int s) { intS = clamp(s, 100); }
    public void setIntL(int l) { intL = clamp(l, 100); }

    public float getFloatH() { return intH; }
    public float getFloatS() { return intS / 100f; }
    public float getFloatL() { return intL / 100f; }

    public void setFloatH(float h) { setIntH(Math.round(h)); }
    public void setFloatS(float s) { setIntS(Math.round(s * 100)); }
    public void setFloatL(float l) { setIntL(Math.round(l * 100)); }

    public void copyValuesFrom(IntegerHSLColor other) {
        intH = other.intH;
        intS = other.intS;
        intL = other.intL;
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }

    @Override
    public String toString() {
        return "IntegerHSLColor(h=" + intH + ", s=" + intS + ", l=" + intL + ")";
    }
}
