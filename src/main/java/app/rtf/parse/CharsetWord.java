/*
 * Keywords that switch the current group's charset, either to a fixed Java charset name or to one
 * derived from the control word's parameter as a code page.
 */
package app.rtf.parse;

public class CharsetWord extends Keyword {
	private final String charsetName;

	public CharsetWord(String n, String c) {
		super(n);
		charsetName = c;
	}

	/**
	 * Maps a font charset number to a Java charset name; a number not listed returns null.
	 */
	public static String charsetNameOf(int n) {
		String result = null;
		switch (n) {
		case 204:
			result = "Cp1251";
			break;
		case 238:
			result = "Cp1250";
			break;
		case 186:
			result = "Cp1257";
			break;
		case 222:
			result = "Cp874";
			break;
		case 177:
			result = "Cp1255";
			break;
		case 178:
			result = "Cp1256";
			break;
		case 161:
			result = "Cp1253";
			break;
		case 162:
			result = "Cp1254";
			break;
		case 163:
			result = "Cp1258";
			break;
		case 254:
			result = "Cp437";
			break;
		}
		return result;
	}

	public static String codePageName(int n) {
		String result = null;
		switch (n) {
		// These three values map to Cp1252; any other n becomes "Cp" + n, so 1251 gives Cp1251.
		case 1024:
		case 1033:
		case 4105:
			result = "Cp1252";
			break;
		default:
			result = "Cp" + n;
		}
		return result;
	}

	@Override
	public boolean apply(ControlWord control, RtfParser parser) {
		// A fixed name takes priority over the parameter; returning true keeps the word out of the
		// group's items.
		String name = charsetName != null ? charsetName : codePageName(control.getParam());
		parser.setCharset(name);
		return true;
	}
}
