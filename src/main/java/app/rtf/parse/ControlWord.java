/*
 * Holds one parsed control word or symbol, pairing its keyword with the ignorable flag set by a \*
 * prefix; here there is no parameter, so getParam is 0 and hasParam false.
 */
package app.rtf.parse;

public class ControlWord {
	private final Keyword keyword;
	private final boolean ignorable;

	public ControlWord( Keyword word, boolean ignorable ) {
		keyword = word;
		this.ignorable = ignorable;
	}

	public String getName() { return keyword.getName(); }
	public int getParam() { return 0; }
	public Keyword getKeyword() { return keyword; }
	public boolean hasParam() { return false; }
	public boolean isIgnorable() { return ignorable; }
	/**
	 * Returns whether the keyword consumed the word; false makes the parser store it among the
	 * group's items.
	 */
	public boolean applyTo( RtfParser parser ) { return keyword.apply( this, parser ); }
}
