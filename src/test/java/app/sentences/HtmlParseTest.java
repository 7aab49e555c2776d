/*
 * Feeds XHTML bytes through ParserFactory's XmlParser for two version numbers and checks the
 * SpannableBuilder output. The checks cover the heading's size and bold spans, centring held
 * within its div, one bullet per list item, the link and image spans, and the order of listener
 * calls. The second test flushes and clears the output inside an open div, as a chapter cut does,
 * and expects the alignment to restart at offset 0.
 */
package app.sentences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import app.reader.model.ImageSpan2;
import app.reader.model.UrlSpan;
import app.reader.settings.BlockSpan;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.Attributes;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HtmlParseTest {

    /**
     * The head's title must not reach the text, and the div's inline style has to centre both of
     * its paragraphs.
     */
    static final String XHTML = "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
            + "<head><title>Skip me</title></head><body>"
            + "<h1>Chapter One</h1>"
            + "<div style=\"text-align: center\"><p>First centred.</p><p>Second centred.</p></div>"
            + "<ul><li>Apples</li><li>Pears</li></ul>"
            + "<p>See <a href=\"notes.xhtml#n1\">the note</a>.</p>"
            + "<p><img src=\"images/pic.png\" alt=\"A picture\"/> After the image.</p>"
            + "</body></html>";

    /**
     * onStartTag receives only attributes, so it records "start", while onEndTag records the tag
     * name it is given.
     */
    static class Recorder implements XmlParser.TagListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onStartTag(Attributes attributes) {
            calls.add("start");
        }

        @Override
        public void onEndTag(String tag, Attributes attributes) {
            calls.add(tag);
        }
    }

    /** The single span of the type that covers exactly the given text. */
    static <T> T spanOver(SpannableBuilder out, String text, Class<T> type) {
        // Only the first occurrence of the text is used. Every covering span overwrites found, so
        // the last covering span in getSpansByType order is returned.
        int start = out.toString().indexOf(text);
        assertTrue(text, start >= 0);
        T found = null;
        for (T span : out.getSpansByType(type)) {
            if (out.getSpanStart(span) <= start && out.getSpanEnd(span) >= start + text.length()) {
                found = span;
            }
        }
        assertTrue(type.getSimpleName() + " over " + text, found != null);
        return found;
    }

    @Test
    public void turnsXhtmlIntoStyledTextWithBothParsers() throws Exception {
        // The two versions sit on either side of 120100, the threshold used below for the
        // BlockSpan checks.
        for (int version : new int[] {130203, 110000}) {
            SpannableBuilder out = new SpannableBuilder();
            Recorder listener = new Recorder();
            XmlParser parser = ParserFactory.createParser(out, listener, version);
            parser.parseBytes(XHTML.getBytes(StandardCharsets.UTF_8));
            // parseBytes supplies the input, and the text is read only after startParsing has run.
            parser.startParsing();
            String text = out.toString();

            assertFalse(text, text.contains("Skip me"));
            assertEquals(1.75f, spanOver(out, "Chapter One", RelativeSizeSpan.class).getSizeChange(), 0f);
            assertEquals(android.graphics.Typeface.BOLD, spanOver(out, "Chapter One", StyleSpan.class).getStyle());
            AlignmentSpan.Standard centred = spanOver(out, "Second centred.", AlignmentSpan.Standard.class);
            assertEquals(Layout.Alignment.ALIGN_CENTER, centred.getAlignment());
            assertTrue(out.getSpanStart(centred) <= text.indexOf("First centred."));
            // The centred span must end before the list starts.
            assertFalse(text.contains("Apples") && out.getSpanEnd(centred) > text.indexOf("Apples"));
            // Two distinct span objects show that each list item got its own bullet.
            assertTrue(spanOver(out, "Apples", BulletSpan.class) != spanOver(out, "Pears", BulletSpan.class));
            assertEquals("notes.xhtml#n1", spanOver(out, "the note", UrlSpan.class).url);
            ImageSpan2 image = spanOver(out, "A picture", ImageSpan2.class);
            assertEquals("images/pic.png", image.source);
            assertEquals("A picture", text.substring(image.start, image.end));
            // The calls after the first "body" entry must be exactly six starts, then "a", one
            // start and "img", in that order.
            List<String> calls = listener.calls.subList(listener.calls.indexOf("body") + 1, listener.calls.size());
            assertEquals(List.of("start", "start", "start", "start", "start", "start", "a", "start", "img"), calls);
            // From 120100 on, a BlockSpan starts on the first character of each paragraph. A "-"
            // suffix marks one that is not open, and the expected list gives that mark only to the
            // paragraph that opens with the image's alt text.
            if (version >= 120100) {
                // a BlockSpan on the first character of each p; closed where an image opens it
                List<String> blocks = new ArrayList<>();
                for (BlockSpan block : out.getSpansByType(BlockSpan.class)) {
                    blocks.add(text.charAt(out.getSpanStart(block)) + (block.open ? "" : "-"));
                }
                // Sorting makes the check independent of span order: "A-" comes before "F", which
                // comes before both "S" entries.
                blocks.sort(null);
                assertEquals(List.of("A-", "F", "S", "S"), blocks);
            }
        }
    }

    /** EpubBook cuts chapters inside an element: it flushes (startParsing) and clears the buffer. */
    @Test
    public void blockOpenAcrossAChapterCutSpansTheNextChapterFromItsStart() throws Exception {
        for (int version : new int[] {130203, 110000}) {
            SpannableBuilder out = new SpannableBuilder();
            // The one-element array lets the anonymous listener reach the parser that is created
            // in the same statement.
            XmlParser[] parser = new XmlParser[1];
            parser[0] = ParserFactory.createParser(out, new Recorder() {
                @Override
                public void onStartTag(Attributes attributes) {
                    // When the paragraph with id c2 starts, the output so far is flushed and the
                    // buffer cleared while the centred div is still open.
                    if ("c2".equals(attributes.getValue("id"))) {
                        parser[0].startParsing();
                        out.clear();
                    }
                }
            }, version);
            parser[0].parseBytes(("<html><body><div style=\"text-align:center\"><p>One.</p>"
                    + "<p id=\"c2\">Two.</p><p>Three.</p></div></body></html>").getBytes(StandardCharsets.UTF_8));

            // After the cut, the still-open alignment span covering "Three." must start at offset
            // 0. The version number is used as the failure message.
            AlignmentSpan.Standard centred = spanOver(out, "Three.", AlignmentSpan.Standard.class);
            assertEquals(String.valueOf(version), 0, out.getSpanStart(centred));
        }
    }
}
