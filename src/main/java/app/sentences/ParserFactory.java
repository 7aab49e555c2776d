/*
 * Chooses the XmlParser implementation by build version: 120100 and above get HtmlTextParser, and
 * lower versions get HtmlSpanParser.
 */
package app.sentences;

public class ParserFactory {
	public static XmlParser createParser(SpannableBuilder blobXmlStrBuilder, XmlParser.TagListener tagListener, int buildVersion) {
		if (buildVersion >= 120100) {
			return new HtmlTextParser(blobXmlStrBuilder, tagListener);
		} else {
			return new HtmlSpanParser(blobXmlStrBuilder, tagListener);
		}
	}

}
