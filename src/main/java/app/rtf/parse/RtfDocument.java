/*
 * Parses an RTF file on construction: the parser fills root, the font, format and style tables and
 * the color table, and getters then read them by index. Lookups return null for an unknown index,
 * and getColor also returns null with no table or an index out of range.
 */
package app.rtf.parse;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class RtfDocument {
	Group root;
	Hashtable fonts;
	Hashtable charFormats;
	Hashtable styles;
	RgbColor[] colorTable;
	
	public RtfDocument( File file ) throws IOException {
		RtfParser parser = new RtfParser( file );
		// Must be set before parse, because parse stores the tables and root into the document.
		parser.document = this;
		parser.parse();
	}

	public TableEntry getFont(int index) { return (TableEntry) fonts.get(new Integer(index)); }

	public RgbColor getColor(int index) {

	    if (colorTable != null && index >= 0 && index < colorTable.length)
	        return colorTable[index];
		else
	    return null;
	}

	public CharFormat getCharFormat(int index) { return (CharFormat) charFormats.get(new Integer(index)); }

	public TableEntry getStyle(int index) { return (TableEntry) styles.get(new Integer(index)); }

	public Group getRoot() { return root; }

}
