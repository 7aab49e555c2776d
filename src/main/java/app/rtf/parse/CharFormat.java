/*
 * Builds a CSS font-family list from a font's name and its numeric family code: the name comes
 * first when present, then generic fallbacks chosen by the code.
 */
package app.rtf.parse;

import css.CssValue;
import css.IdentValue;
import css.StringValue;
import css.ValueList;

import java.util.Vector;

public class CharFormat {
	int family;
	String fontName;
	String charsetName;

	public CssValue toFontFamily() {
		Vector<CssValue> families = new Vector<CssValue>();
		if (fontName != null && fontName.length() > 0)
			families.add(fontName.indexOf(" ") >= 0 ? (CssValue) new StringValue(fontName) : new IdentValue(fontName));
		// Codes outside 0 to 5 add no generic family, so the list can hold only the name or be
		// empty.
		switch (family) {
		case 0:
			families.add(new IdentValue("serif"));
			break;
		case 1:
			families.add(new IdentValue("sans-serif"));
			break;
		case 2:
		case 5:
			families.add(new IdentValue("monospace"));
			break;
		case 3:
			families.add(new IdentValue("cursive"));
			families.add(new IdentValue("serif"));
			break;
		case 4:
			families.add(new IdentValue("fantasy"));
			families.add(new IdentValue("serif"));
			break;
		}
		CssValue[] families2 = new CssValue[families.size()];
		families.copyInto(families2);
		return new ValueList(',', families2);
	}

}
