/*
 * Converts HTML bytes into styled text in a SpannableBuilder, using one static TagSoup SAX parser.
 * HtmlContentHandler gets the parser's element and character events. Start tags push a mark
 * holding the current output offset onto a stack for that mark type. End tags pop that mark and
 * set a span from its offset to the current end of the output. Character data is
 * whitespace-collapsed before it is appended, and text inside head, title, sup, sub, style, script
 * and link is dropped. startParsing applies spans for marks still open, ending them at the current
 * end of the output.
 */
package app.sentences;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import app.reader.model.ImageSpan2;
import app.reader.model.UrlSpan;
import app.reader.settings.BlockSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HtmlTextParser implements XmlParser {

    /**
     * Indexed by heading level 0 to 5, so h1 text is drawn 1.75 times larger and h6 text keeps its
     * normal size.
     */
    private static final float[] headingScales = {1.75f, 1.6f, 1.45f, 1.3f, 1.15f, 1.0f};
    /**
     * Group 1 captures the value written after "text-align:"; startAlignment reads it.
     */
    private static final Pattern textAlignPattern = Pattern.compile("(?:\\s+|\\A)text-align\\s*:\\s*(\\S*)\\b");

    private final HtmlContentHandler handler;

    /**
     * Every HtmlTextParser shares this static parser, so the content handler installed most
     * recently is the one that receives its events.
     */
    static final Parser tagSoupParser = new Parser();

    /**
     * If setting the schema or the features throws, the exception is swallowed and the parser
     * keeps whatever settings it had.
     */
    static
    {
        try
        {
            tagSoupParser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", new HTMLSchema());
            tagSoupParser.setFeature("http://www.ccil.org/~cowan/tagsoup/features/cdata-elements", false);
            tagSoupParser.setFeature("http://www.ccil.org/~cowan/tagsoup/features/restart-elements", false);
        }
        catch (Exception e) { }
    }

    public HtmlTextParser(SpannableBuilder output, TagListener listener)
    {
        // The handler appends text to output and reports tags to listener.
        this.handler = new HtmlContentHandler(tagSoupParser, listener, output);
    }

    @Override
    public void startParsing() {
        // Applies spans for marks that are still on the stacks, ending them at the current end of
        // the output.
        handler.applyPendingSpans();
    }

    @Override
    public void parseBytes(byte[] data) throws Exception {
        // Any failure inside the parse arrives here wrapped in a single Exception.
        handler.parseDocument(data);
    }

    /**
     * Turns SAX events into text and spans. Block tags push marks, their end tags pop them, and
     * the text in between is appended to output.
     */
    static class HtmlContentHandler implements ContentHandler {

        final Stack<HeadingMark> headingMarks = new Stack<>();
        final Stack<AlignmentMark> alignmentMarks = new Stack<>();
        final Stack<ListMark> listMarks = new Stack<>();
        final Stack<DivMark> divMarks = new Stack<>();
        final Stack<BulletMark> bulletMarks = new Stack<>();
        final Stack<LinkMark> linkMarks = new Stack<>();

        /**
         * Lets popMark and pushMark find a stack from a mark's class. ParagraphMark has no entry
         * here and is kept in pendingParagraph instead.
         */
        final HashMap<Class<? extends SpanMark>, Stack<? extends SpanMark>> marksByType = new HashMap<>();
        private final SpannableBuilder output;

        private final XMLReader reader;
        private final TagListener listener;

        public HtmlContentHandler(Parser reader, TagListener listener, SpannableBuilder output) {
            this.reader = reader;
            this.listener = listener;
            this.output = output;

            marksByType.put(HeadingMark.class, headingMarks);
            marksByType.put(AlignmentMark.class, alignmentMarks);
            marksByType.put(ListMark.class, listMarks);
            marksByType.put(DivMark.class, divMarks);
            marksByType.put(BulletMark.class, bulletMarks);
            marksByType.put(LinkMark.class, linkMarks);

        }

        /*
         * Applies a span to a short section of text if we have a valid start mark, and in this case the start must be less than the end.
         * This may not be the case if there was no text inside the span, we would have a zero-length range.
         * Always pops a span mark off the stack
         */
        private void applyLinkSpan() {
            // When the stack is empty, popMark returns null, so an unmatched closing a tag adds no
            // span.
            LinkMark mark = (LinkMark) popMark(LinkMark.class);

            if (mark != null) {
                final int end = output.length();
                if (mark.start < end) {
                    output.setSpan(new UrlSpan(mark.url), mark.start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * Pops the mark pushed by startAlignment. A mark with a null alignment is still popped, so
         * the stack depth follows block nesting. The closing newline is always added, so the next
         * block starts on a fresh line.
         */
        private void applyAlignmentSpan() {
            AlignmentMark mark = (AlignmentMark) popMark(AlignmentMark.class);

            if (mark != null && mark.alignment != null) {
                final int end = output.length();
                if (mark.start < end) {
                    output.setSpan(new AlignmentSpan.Standard(mark.alignment), mark.start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            appendNewline();
        }

        /**
         * Pops the heading mark and adds size and bold spans. Then it pops the alignment mark that
         * startHeading pushed first. For example, an h2 mark has level 1 and scale 1.6.
         */
        private void applyHeadingSpan() {
            HeadingMark mark = (HeadingMark) popMark(HeadingMark.class);

            if (mark != null) {
                {final int end = output.length();
                    if (mark.start < end) {
                        final int pos = output.length();
                        output.setSpan(new RelativeSizeSpan(getHeadingScales()[mark.level]), mark.start, pos,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        output.setSpan(new StyleSpan(Typeface.BOLD), mark.start, pos,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            applyAlignmentSpan();
        }

        /**
         * Runs the alignment step first, so its newline is already in output when end is read, and
         * the bullet covers it. For example, "<li>One</li>" at offset 0 gives a bullet over
         * "One\n", offsets 0 to 4.
         */
        private void applyBulletSpan() {

            applyAlignmentSpan();

            SpanMark mark = popMark(BulletMark.class);

            if (mark != null) {
                final int end = output.length();
                if (mark.start < end) {
                    output.setSpan(new BulletSpan(), mark.start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * The BlockSpan covers only the paragraph's first character and records whether the
         * paragraph is still open. Clearing pendingParagraph afterwards lets the next p tag start
         * a new mark.
         */
        private void applyParagraphSpan() {
            if (pendingParagraph != null) {
                final int end = output.length();
                if (pendingParagraph.start < end) {
                    output.setSpan(new BlockSpan(ParagraphMark.isOpen(pendingParagraph)), pendingParagraph.start, pendingParagraph.start + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                pendingParagraph = null;
            }

            applyAlignmentSpan();
        }

        /**
         * Returns null both when the stack is empty and when the class has no stack, because every
         * exception is caught.
         */
        private SpanMark popMark(Class<? extends SpanMark> clazz) {
            Stack<? extends SpanMark> s = marksByType.get(clazz);
            try {
                return s.pop();
            } catch (Exception e) {
                return null;
            }
        }

        private void handleEndTag(String tag) {

            if (tag.equalsIgnoreCase("br")) {
                appendNewline();
            } else if (tag.equalsIgnoreCase("p")) {
                applyParagraphSpan();
            } else if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol") || tag.equalsIgnoreCase("blockquote") || tag.equalsIgnoreCase("div")) {
                applyAlignmentSpan();
            } else if (tag.equalsIgnoreCase("li")) {
                applyBulletSpan();
            } else if (tag.equalsIgnoreCase("head") || tag.equalsIgnoreCase("sup") || tag.equalsIgnoreCase("sub") || tag.equalsIgnoreCase("title") || tag.equals("style") || tag.equals("script") || tag.equals("link")) {
                suppressText = false;
            } else if (tag.length() == 2 && Character.toLowerCase(tag.charAt(0)) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
                applyHeadingSpan();
            } else if (tag.equalsIgnoreCase("a")) {
                applyLinkSpan();
            }
        }

        /**
         * Paragraph, list, blockquote, div and heading tags are reported through
         * listener.onStartTag. li and the suppressed tags are not reported. Every other tag,
         * including img and a, goes to listener.onEndTag before it is handled.
         */
        private void handleStartTag(String tag, Attributes a) {

            if (tag.equalsIgnoreCase("p")) {
                listener.onStartTag(a);
                startParagraph(a);
            } else if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol") || tag.equalsIgnoreCase("blockquote") || tag.equalsIgnoreCase("div")) {
                listener.onStartTag(a);
                startAlignment(a);
            } else if (tag.equalsIgnoreCase("li")) {
                startListItem(a);
            } else if (tag.equalsIgnoreCase("head") || tag.equalsIgnoreCase("sup") || tag.equalsIgnoreCase("sub") || tag.equalsIgnoreCase("title") || tag.equals("style") || tag.equals("script") || tag.equals("link")) {
                suppressText = true;
            } else if (tag.length() == 2 && Character.toLowerCase(tag.charAt(0)) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
                listener.onStartTag(a);
                // Turns the digit into a zero-based level; for example "h3" gives 3 - 1 = 2, which
                // picks scale 1.45.
                startHeading(a, tag.charAt(1) - '0' - 1);
            } else if (tag.equalsIgnoreCase("img")) {
                listener.onEndTag(tag, a);
                startImage(a);
            } else if (tag.equalsIgnoreCase("a")) {
                listener.onEndTag(tag, a);
                startLink(a);
            } else {
                listener.onEndTag(tag, a);
            }
        }

        /**
         * Adds a newline only when output is not empty and does not already end in one.
         * Back-to-back block boundaries therefore leave a single newline, and output never begins
         * with one.
         */
        private void appendNewline() {
            final int pos = output.length();
            if (pos > 0 && output.charAt(pos - 1) != '\n') {
                output.append('\n');
            }
        }

        /**
         * The unchecked cast depends on the entry for the mark's runtime class; a mark class
         * missing from marksByType would throw NullPointerException here.
         */
        private <T extends SpanMark> void pushMark(T mark) {
            ((Stack<T>) marksByType.get(mark.getClass())).push(mark);
        }

        private void startLink(Attributes a) {
            // When there is no href, nothing is pushed.
            String linkAddr = a.getValue("", "href");

            if (linkAddr != null) {
                pushMark(new LinkMark(output.length(), linkAddr));
            }
        }

        /**
         * Starts the block on a fresh line and pushes a mark, so that the block's end tag pops its
         * own. Only text-align center or end gives the mark an alignment; any other value or no
         * style leaves it null. With "text-align: center;" the group is "center",
         * because \b stops before the semicolon. The property must open the attribute or follow
         * whitespace.
         */
        private void startAlignment(Attributes a) {
            appendNewline();

            final int begin = output.length();
            AlignmentMark mark = new AlignmentMark(begin, null);
            String style = a.getValue("", "style");
            if (style != null) {
                Matcher m = textAlignPattern.matcher(style);
                if (m.find()) {
                    String alignment = m.group(1);
                    if (alignment != null) {
                        if (alignment.equalsIgnoreCase("center")) {
                            mark = new AlignmentMark(begin, Layout.Alignment.ALIGN_CENTER);
                        } else if (alignment.equalsIgnoreCase("end")) {
                            mark = new AlignmentMark(begin, Layout.Alignment.ALIGN_OPPOSITE);
                        }
                    }
                }
            }
            pushMark(mark);
        }

        /**
         * The alignment step runs first so that its newline comes before the heading mark's start
         * offset.
         */
        private void startHeading(Attributes a, int level) {
            startAlignment(a);
            pushMark(new HeadingMark(output.length(), level));
        }

        private void startImage(Attributes a) {
            String imageUrl = a.getValue("", "src");
            if (imageUrl != null && !imageUrl.isEmpty()) {
                String text = a.getValue("", "alt");
                if (text == null || text.isEmpty() || "image".equalsIgnoreCase(text)) {
                    text = " ";
                }

                int start = output.length();
                output.append(text);

                int end = output.length();

                // An image that opens the pending paragraph marks it closed, so applyParagraphSpan
                // then sets BlockSpan(false).
                if (pendingParagraph != null && pendingParagraph.start == start) {
                    pendingParagraph.close();
                }

                output.setSpan(new ImageSpan2(imageUrl, start, end), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        private void startListItem(Attributes a) {
            startAlignment(a);
            pushMark(new BulletMark(output.length()));
        }

        /**
         * Only one paragraph is tracked at a time, not a stack. It stays set until a p end tag
         * clears it.
         */
        ParagraphMark pendingParagraph = null;

        /**
         * A p tag that opens while another paragraph is pending keeps the earlier start offset.
         */
        private void startParagraph(Attributes a) {
            startAlignment(a);

            if (pendingParagraph == null) {
                pendingParagraph = new ParagraphMark(output.length());
            }
        }

        void parseDocument(byte[] data) throws Exception {
            // Set again on every call because the reader is shared by every instance.
            reader.setContentHandler(this);
            try {
                reader.parse(new InputSource(new ByteArrayInputStream(data)));
            } catch (Throwable e) {
                throw new Exception("HTML to text parse error.", e);
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {

        }

        @Override
        public void startDocument() throws SAXException {

        }

        @Override
        public void endDocument() throws SAXException {

        }

        @Override
        public void startPrefixMapping(String s, String s1) throws SAXException {

        }

        @Override
        public void endPrefixMapping(String s) throws SAXException {

        }


        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            // Tags are matched by localName; qName is not used.
            handleStartTag(localName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            handleEndTag(localName);
        }

        /**
         * Collapses runs of space-like characters to one space and drops ignorable characters. For
         * example, with output "foo" and the chunk "  bar  baz ", it appends " bar baz ".
         */
        public void characters(char ch[], int start, int length) {

            if (suppressText) {
                return;
            }

            /* Merge whitespace and drop ignorable characters */
            StringBuilder sb = new StringBuilder();
            boolean whitespace = true;
            boolean allWhitespace = true;

            int currentPosition = output.length();
            // Takes the starting whitespace state from the last output character, so a run of
            // spaces split across calls still collapses to one.
            if (currentPosition > 0 && !TextCharUtils.isSpaceLike(output.charAt(currentPosition - 1))) {
                whitespace = false;
            }

            for (int i = 0; i < length; i++) {
                char c = ch[i + start];
                if (TextCharUtils.isSpaceLike(c)) {
                    if (!whitespace) {
                        sb.append(' ');
                        whitespace = true;
                    }
                } else if (!TextCharUtils.isIgnorable(c)) {
                    sb.append(c);
                    whitespace = false;
                    allWhitespace = false;
                } else {
                    // An ignorable character is dropped but still counts as non-space, so a space
                    // that follows it is kept.
                    whitespace = false;
                }
            }

            /* if there is non-whitespace, append the collected text */
            if (!allWhitespace) {
                output.append(sb);
            } else {
                // if output does not end with whitespace and current string does, append one.
                if (sb.length() > 0 && currentPosition > 0 && !TextCharUtils.isSpaceLike(output.charAt(currentPosition - 1))) {
                    output.append(' ');
                }
            }

        }

        @Override
        public void ignorableWhitespace(char[] c, int start, int length) {
        }

        @Override
        public void processingInstruction(String s, String s1) {
        }

        @Override
        public void skippedEntity(String name) {
        }

        /**
         * Open marks are not popped. Each start is reset to 0, so a later end tag or another call
         * sets its span from the beginning of the output.
         */
        public void applyPendingSpans() {
            final int end = output.length();

            // Apply paragraph span (if pending)
            if (pendingParagraph != null) {
                if (pendingParagraph.start < end) {
                    output.setSpan(new BlockSpan(ParagraphMark.isOpen(pendingParagraph)), pendingParagraph.start, pendingParagraph.start + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                pendingParagraph.start = 0;
            }

            // Apply all alignment spans
            for (AlignmentMark mark : alignmentMarks) {
                if (mark.start < end && mark.alignment != null) {
                    output.setSpan(new AlignmentSpan.Standard(mark.alignment), mark.start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                mark.start = 0;
            }

            // Apply all bullet spans
            for (SpanMark mark : bulletMarks) {
                if (mark.start < end) {
                    output.setSpan(new BulletSpan(), mark.start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                mark.start = 0;
            }

            // Apply heading spans
            for (HeadingMark mark : headingMarks) {
                if (mark.start < end) {
                    output.setSpan(new RelativeSizeSpan(getHeadingScales()[mark.level]), mark.start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    output.setSpan(new StyleSpan(Typeface.BOLD), mark.start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                mark.start = 0;
            }

            // Apply link spans
            for (LinkMark mark : linkMarks) {
                if (mark.start < end) {
                    output.setSpan(new UrlSpan(mark.url), mark.start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                mark.start = 0;
            }
        }

        /**
         * A single flag, not a counter: opening any suppressed tag sets it, and closing any of
         * them clears it.
         */
        private boolean suppressText = false;

        /**
         * A null alignment means no span is set, but the mark is still pushed and popped like the
         * others.
         */
        private static class AlignmentMark extends SpanMark {
            private final Layout.Alignment alignment;

            AlignmentMark(int start, Layout.Alignment alignment) {
                super(start);
                this.alignment = alignment;
            }

        }

        private static class BulletMark extends SpanMark {

            BulletMark(int start) {
                super(start);
            }

        }

        private static class DivMark extends SpanMark {

            protected DivMark() {
                super(0);
            }

        }

        private static class HeadingMark extends SpanMark {
            /**
             * A 0-based index into headingScales.
             */
            private final int level;

            HeadingMark(int start, int level) {
                super(start);
                this.level = level;
            }
        }

        private static class LinkMark extends SpanMark {

            private final String url;

            LinkMark(int start, String url) {
                super(start);
                this.url = url;
            }
        }

        private static class ListMark extends SpanMark {

            protected ListMark() {
                super(0);
            }

        }

        private static class ParagraphMark extends SpanMark {

            /**
             * Stays true until an image begins at this paragraph's start offset.
             */
            private boolean open = true;

            static boolean isOpen(ParagraphMark mark) {
                return mark.open;
            }

            ParagraphMark(int start) {
                super(start);
            }

            public void close() {
                open = false;
            }
        }

        private static class SpanMark {

            /**
             * The offset in output where the span starts. It is not final because
             * applyPendingSpans resets it to 0.
             */
            int start;

            SpanMark(int start) {
                this.start = start;
            }
        }

    }

    static float[] getHeadingScales() {
        return headingScales;
    }

    static Pattern getTextAlignPattern() {
        return textAlignPattern;
    }

}
