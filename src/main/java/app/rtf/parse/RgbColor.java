/*
 * One color table entry; toColor packs the components as 0xRRGGBB, so 255, 128, 0 gives 0xFF8000.
 */
package app.rtf.parse;

import css.ColorValue;
import css.CssValue;

public class RgbColor {
	public int red;
	public int green;
	public int blue;

	public CssValue toColor() {
		int rgb = red; rgb <<= 8; rgb |= green; rgb <<= 8; rgb |= blue;
		return new ColorValue( rgb );
	}
}
