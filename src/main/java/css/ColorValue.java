package css;

/** A colour packed as 0xRRGGBB, written "#rrggbb". */
public class ColorValue implements CssValue {
    public final int rgb;

    public ColorValue(int rgb) {
        this.rgb = rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06x", rgb & 0xFFFFFF);
    }
}
