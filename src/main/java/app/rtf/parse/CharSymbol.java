/*
 * Keyword that appends its parameter as one character and makes the current group drop the next
 * unit of input.
 */
package app.rtf.parse;

public class CharSymbol extends Keyword {
	CharSymbol(String word) {
		super(word);
	}

	@Override
	public boolean apply(ControlWord control, RtfParser parser) {
		char c = (char) control.getParam();
		parser.appendText(Character.toString(c));
		// One following fallback unit, a control word or a text byte, is dropped.
		parser.setSkip(1);
		return true;
	}
}
