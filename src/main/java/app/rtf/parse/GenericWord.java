/*
 * Keyword with no behaviour beyond what Keyword itself defines.
 */
package app.rtf.parse;

class GenericWord extends Keyword {
	public GenericWord(String n) {
		super(n);
	}
}
