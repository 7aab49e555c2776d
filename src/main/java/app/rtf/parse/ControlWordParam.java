/*
 * Control word carrying a signed numeric parameter, overriding getParam and hasParam so keywords
 * read it instead of a default.
 */
package app.rtf.parse;

public class ControlWordParam extends ControlWord {
	private final int param;

	public ControlWordParam( Keyword word, boolean ignorable, int param ) {
		super( word, ignorable ); this.param = param;
	}

	@Override
	public int getParam() { return param; }

	@Override
	public boolean hasParam() { return true; }
}
