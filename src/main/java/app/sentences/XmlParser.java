/*
 * Parser contract that takes raw bytes through parseBytes and reports start and end tags, with
 * their SAX attributes, to a TagListener.
 */
package app.sentences;

import org.xml.sax.Attributes;

public interface XmlParser {
	void startParsing();

	void parseBytes(byte[] bytes) throws Exception;

	interface TagListener {

		void onStartTag(Attributes attributes);

		void onEndTag(String tag, Attributes attributes);
	}
}
