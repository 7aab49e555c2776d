/*
 * Builds the color table when a group headed by this keyword closes: red, green and blue words set
 * components of the pending entry, each ';' ends it, and the finished array goes to the parser.
 */
package app.rtf.parse;

import java.util.Vector;

public class ColorTable extends Keyword {
	public ColorTable(String word) {
		super(word);
	}

	@Override
	public boolean build(Group group, RtfParser parser) {
		Vector<RgbColor> colors = new Vector<RgbColor>();
		// Components that follow the last ';' are never stored, because only closed entries are
		// added.
		RgbColor current = new RgbColor();
		for (int i = 0; i < group.items.length; ++i) {
			Object item = group.items[i];
			// Each ';' in a text item closes the current entry; components never set stay 0.
			if (item instanceof String && ((String) item).indexOf(";") >= 0) {
				String s = (String) item;
				for (int k = s.indexOf(";"); k >= 0; k = s.indexOf(";", k + 1)) {
					colors.add(current);
					current = new RgbColor();
				}
			} else if (item instanceof ControlWord) {
				ControlWord c = (ControlWord) item;
				String n = c.getName();
				int p = c.getParam();
				if (n.equals("red"))
					current.red = p;
				else if (n.equals("green"))
					current.green = p;
				else if (n.equals("blue")) current.blue = p;
			}
		}
		RgbColor[] table = new RgbColor[colors.size()];
		colors.copyInto(table);
		parser.setColorTable(table);
		// Returning true keeps this group out of the parent's items.
		return true;
	}
}
