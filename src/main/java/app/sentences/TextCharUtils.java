/*
 * Character tests: hyphen-minus or U+2010, Java's identifier-ignorable characters, and whitespace
 * plus two extra code points.
 */
package app.sentences;

public class TextCharUtils {
	public static boolean isHyphen(char ch) {
		return ch == '-' || ch == '\u2010';
	}

	public static boolean isIgnorable(char ch) {
		return Character.isIdentifierIgnorable(ch);
	}

	public static boolean isSpaceLike(char ch) {
		return ch == 160 || ch == 8239 || Character.isWhitespace(ch);
	}

}
