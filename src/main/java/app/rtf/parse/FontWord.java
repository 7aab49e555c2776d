/*
 * Font keyword: emit records the parameter under key "f", and apply switches to the charset of the
 * referenced font's format when one is known.
 */
package app.rtf.parse;

public class FontWord extends PropertyWord {
	public FontWord(String n) {
		super(n);
	}

	@Override
	public boolean emit(ControlWord control, TableEntry entry) {
		entry.put("f", new Integer(control.getParam()));
		return true;
	}

	@Override
	public boolean apply(ControlWord control, RtfParser parser) {
		CharFormat format = parser.getCharFormat(control.getParam());
		if (format != null && format.charsetName != null) parser.setCharset(format.charsetName);
		// Returns false so the word is still stored in the group.
		return false;
	}
}
