/*
 * Writes RTF source to a temporary file as ISO-8859-1 bytes and parses it with RtfDocument. The
 * test then checks the group tree, the body text decoded through charset switches and Unicode
 * escapes, and the font, colour and style tables that the header defines.
 */
package app.rtf.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtfDocumentTest {
	/**
	 * TemporaryFolder gives each test its own files and deletes them when the test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RtfDocument parse(String rtf) throws Exception {
		File file = folder.newFile();
		// ISO-8859-1 writes each char below 256 as exactly one byte, so the backslashes and
		// escapes in the Java string reach the file as written.
		Files.write(file.toPath(), rtf.getBytes(StandardCharsets.ISO_8859_1));
		return new RtfDocument(file);
	}

	@Test
	public void parsesGroupsFontsColorsAndStyles() throws Exception {
		RtfDocument doc = parse("{\\rtf1\\ansi\\ansicpg1252\\deff0"
				+ "{\\fonttbl{\\f0\\froman\\fcharset0 Times New Roman;}{\\f1\\fswiss\\fcharset204{\\*\\panose 0}Arial;}}\r\n"
				+ "{\\colortbl;\\red255\\green128\\blue0;\\red0\\green0\\blue255;}\r\n"
				+ "{\\stylesheet{\\s0 Normal;}{\\s1\\qc\\b\\fs32 Heading 1;}{\\*\\cs10\\i Emphasis;}}\r\n"
				+ "{\\pard\\s1 Title\\par}\r\n"
				+ "\\pard\\f1 \\'cf\\'f0\\'e8 caf\\u233?\\u8220\\'93ok\\par\r\n"
				+ "}");

		// The root group's control word comes from \rtf1: the name is "rtf" and the parameter is
		// 1.
		Group root = doc.getRoot();
		assertEquals("rtf", root.getControl().getName());
		assertEquals(1, root.getControl().getParam());
		Group heading = null;
		StringBuilder text = new StringBuilder();
		// Only the root's direct items are walked. The last group among them, the {\pard\s1
		// Title\par} group, ends up in heading, and the top-level strings are joined as the body
		// text.
		for (Object item : root.items) {
			if (item instanceof Group) heading = (Group) item;
			if (item instanceof String) text.append(item);
		}
		assertEquals("pard", heading.getControl().getName());
		// The heading group's own control is pard, and "Title" sits at its third item.
		assertEquals("Title", heading.items[2]);
		// \f1 switches to the font's charset (Cp1251); a Unicode word replaces the '?' or hex byte after it.
		assertEquals("\u041f\u0440\u0438 caf\u00e9\u201cok", text.toString());

		assertEquals("Arial", doc.getFont(1).get("name"));
		assertEquals("\"Times New Roman\",serif", doc.getCharFormat(0).toFontFamily().toString());
		assertEquals("Arial,sans-serif", doc.getCharFormat(1).toFontFamily().toString());

		// Colour entry 0 is the empty slot before the first ';' and renders as #000000. The table
		// defines only entries 0 to 2, so entry 3 is null.
		assertEquals("#000000", doc.getColor(0).toColor().toString());
		assertEquals("#ff8000", doc.getColor(1).toColor().toString());
		assertEquals(255, doc.getColor(2).blue);
		assertNull(doc.getColor(3));

		// Style 1's \qc\b\fs32 is stored as align "center", b 1 and fs 32. The character style
		// \cs10 is found by its number 10, and number 2 is undefined.
		TableEntry h1 = doc.getStyle(1);
		assertEquals("Heading 1", h1.get("name"));
		assertEquals(1, h1.get("b"));
		assertEquals(32, h1.get("fs"));
		assertEquals("center", h1.get("align"));
		assertEquals("Normal", doc.getStyle(0).get("name"));
		assertEquals("Emphasis", doc.getStyle(10).get("name"));
		assertTrue(doc.getStyle(2) == null);
	}
}
