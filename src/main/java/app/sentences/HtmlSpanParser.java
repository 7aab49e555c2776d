/*
 * Converts HTML byte chunks into styled text in a shared SpannableBuilder, using TagSoup as a
 * lenient SAX parser. Bytes go from parseBytes through TagHandler.parse to the SAX callbacks.
 * These append collapsed text, images and paragraph breaks to the output, and mark where each
 * block, heading, list item or link starts with a zero-length marker held both on a per-kind stack
 * and as a span in the output. The matching end tag pops the marker and replaces it with the
 * Android span it stands for. startParsing calls finish, which turns markers still open into spans
 * running to the current end of the text.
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HtmlSpanParser implements XmlParser {

	/**
	 * Relative text sizes indexed by heading level 0 to 5, so h1 gets 1.75 and h6 gets 1.0.
	 */
	private static final float[] headingScales = {1.75f, 1.6f, 1.45f, 1.3f, 1.15f, 1.0f};
	/**
	 * Matches text-align only at the start of the style or after whitespace, and captures the
	 * value up to a word boundary: "text-align: center;" yields center, while
	 * "color:red;text-align:center" gives no match because a semicolon comes right before it.
	 */
	private static final Pattern textAlignPattern = Pattern.compile("(?:\\s+|\\A)text-align\\s*:\\s*(\\S*)\\b");

	private final SpannableBuilder output;
	private TagHandler handler;

	/**
	 * handler is only created when all three TagSoup settings succeed; if any of them throws, the
	 * constructor returns with handler left null.
	 */
	public HtmlSpanParser(SpannableBuilder output, TagListener listener) {
		this.output = output;
		Parser reader = new Parser();
		try {
			reader.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", new HTMLSchema());
			reader.setFeature("http://www.ccil.org/~cowan/tagsoup/features/cdata-elements", false);
			reader.setFeature("http://www.ccil.org/~cowan/tagsoup/features/restart-elements", false);
		} catch (Exception e) {
			return;
		}
		this.handler = new TagHandler(listener, reader);
	}

	@Override
	public void startParsing() {
		handler.finish();
	}

	@Override
	public void parseBytes(byte[] bytes) throws IOException, SAXException {
		handler.parse(bytes);
	}

	/**
	 * Receives SAX events and keeps one stack per marker class, so when elements of the same kind
	 * are nested, each end tag closes the innermost one still open.
	 */
	class TagHandler implements ContentHandler {

		/**
		 * Block marker; a null alignment still gets pushed and popped, so start and end tags stay
		 * paired, but it yields no span.
		 */
		private class Alignment {
			private final Layout.Alignment alignment;

			Alignment(Layout.Alignment alignment) {
				this.alignment = alignment;
			}

			static Layout.Alignment getAlignment(Alignment a) {
				return a.alignment;
			}
		}

		private class Bullet {
		}

		private class Heading {
			private final int level;

			Heading(int level) {
				this.level = level;
			}

			static int getLevel(Heading h) {
				return h.level;
			}
		}

		private class ListTag {
		}

		private class Quote {
		}

		/**
		 * pushSpan and popSpan find a stack by the marker's exact class, so every marker type that
		 * is pushed needs an entry here.
		 */
		final HashMap<Class, Stack<Object>> spanStacks = new HashMap<>();
		final Stack<Object> headingStack = new Stack<>();
		final Stack<Object> alignStack = new Stack<>();
		final Stack<Object> quoteStack = new Stack<>();
		final Stack<Object> listStack = new Stack<>();
		final Stack<Object> bulletStack = new Stack<>();
		final Stack<Object> linkStack = new Stack<>();

		private final TagListener listener;
		private final XMLReader reader;
		/**
		 * A single flag rather than a count, so the first end tag of any ignored element turns
		 * text back on, even if another ignored element is still open.
		 */
		private boolean ignoreText;

		TagHandler(TagListener listener, Parser reader) {
			spanStacks.put(Heading.class, headingStack);
			spanStacks.put(Alignment.class, alignStack);
			spanStacks.put(Quote.class, quoteStack);
			spanStacks.put(ListTag.class, listStack);
			spanStacks.put(Bullet.class, bulletStack);
			spanStacks.put(UrlSpan.class, linkStack);
			this.ignoreText = false;
			this.listener = listener;
			this.reader = reader;
		}

		/**
		 * ensureNewline runs before the end is measured, so the alignment span includes the
		 * paragraph break it adds.
		 */
		private void applyAlignment() {
			ensureNewline();
			Alignment alignment = (Alignment) popSpan(Alignment.class);
			if (alignment != null) {
				// The marker is gone when the buffer was cleared after finish(): the element then
				// began before this buffer, at 0.
				int startPos = Math.max(0, output.getSpanStart(alignment));
				output.removeSpan(alignment);
				int endPos = output.length();
				// Elements that produced no text, or have no alignment, get no span.
				if (startPos < endPos && Alignment.getAlignment(alignment) != null) {
					output.setSpan(
							new AlignmentSpan.Standard(Alignment.getAlignment(alignment)),
							startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
		}

		/**
		 * An li start pushes an alignment marker and then a bullet marker, so both are closed
		 * here. The alignment goes first, so its newline is already in the output when the
		 * bullet's end is taken, and the bullet span covers the break too.
		 */
		private void applyBullet() {
			applyAlignment();
			Bullet bullet = (Bullet) popSpan(Bullet.class);
			if (bullet != null) {
				int startPos = Math.max(0, output.getSpanStart(bullet));
				output.removeSpan(bullet);
				int endPos = output.length();
				if (startPos < endPos) {
					output.setSpan(
							new BulletSpan(),
							startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
		}

		/**
		 * The size and bold spans are set before applyAlignment adds the paragraph break, which
		 * leaves the break outside the heading spans but inside the alignment span. For h2 the
		 * level is 1, giving a scale of 1.6.
		 */
		private void applyHeading() {
			Heading heading = (Heading) popSpan(Heading.class);
			if (heading != null) {
				int startPos = Math.max(0, output.getSpanStart(heading));
				output.removeSpan(heading);
				int endPos = output.length();
				if (startPos < endPos) {
					output.setSpan(
							new RelativeSizeSpan(headingScales[Heading.getLevel(heading)]),
							startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					output.setSpan(
							new StyleSpan(Typeface.BOLD),
							startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			applyAlignment();
		}

		/**
		 * An empty stack throws and yields null, so an end tag with no matching start changes
		 * nothing.
		 */
		private Object popSpan(Class cls) {
			Stack stack = spanStacks.get(cls);
			Object span;
			try {
				span = stack.pop();
			} catch (Exception e) {
				span = null;
			}
			return span;
		}

		/**
		 * The UrlSpan that served as the marker is reattached over the link text rather than
		 * replaced.
		 */
		private void applyLink() {
			UrlSpan urlSpan = (UrlSpan) popSpan(UrlSpan.class);
			if (urlSpan != null) {
				int startPos = Math.max(0, output.getSpanStart(urlSpan));
				output.removeSpan(urlSpan);
				int endPos = output.length();
				if (startPos < endPos) {
					output.setSpan(urlSpan, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
		}

		/**
		 * Dispatches on the local name. Block ends close alignment, li closes bullet and
		 * alignment, and h1 to h6 close the heading.
		 */
		private void handleEndTag(String name) {
			if (name.equalsIgnoreCase("br")) ensureNewline();
			else if (name.equalsIgnoreCase("p") || name.equalsIgnoreCase("ul") || name.equalsIgnoreCase("ol") || name.equalsIgnoreCase("blockquote") || name.equalsIgnoreCase("div"))
				applyAlignment();
			else if (name.equalsIgnoreCase("li")) applyBullet();
			else if (name.equalsIgnoreCase("sup") || name.equalsIgnoreCase("sub") || name.equalsIgnoreCase("title") || name.equals("style") || name.equals("script") || name.equals("link"))
				ignoreText = false;
			else if (name.length() == 2 && Character.toLowerCase(name.charAt(0)) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6')
				applyHeading();
			else if (name.equalsIgnoreCase("a")) applyLink();
		}

		/**
		 * Block tags and headings pass their attributes to listener.onStartTag. img, a and every
		 * unlisted tag go to listener.onEndTag instead; li and the ignored-text tags go to
		 * neither.
		 */
		private void handleStartTag(String name, Attributes atts) {
			if (name.equalsIgnoreCase("p") || name.equalsIgnoreCase("ul") || name.equalsIgnoreCase("ol") || name.equalsIgnoreCase("blockquote") || name.equalsIgnoreCase("div")) {
				listener.onStartTag(atts);
				startAlignment(atts);
			} else if (name.equalsIgnoreCase("li")) startBullet(atts);
			else if (name.equalsIgnoreCase("sup") || name.equalsIgnoreCase("sub") || name.equalsIgnoreCase("title") || name.equals("style") || name.equals("script") || name.equals("link"))
				ignoreText = true;
			else if (name.length() == 2 && Character.toLowerCase(name.charAt(0)) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
				listener.onStartTag(atts);
				startHeading(atts, name.charAt(1) - '1');
			} else if (name.equalsIgnoreCase("img")) {
				listener.onEndTag(name, atts);
				startImage(atts);
			} else if (name.equalsIgnoreCase("a")) {
				listener.onEndTag(name, atts);
				startLink(atts);
			} else listener.onEndTag(name, atts);
		}

		/**
		 * "abc" becomes "abc\n\n"; empty output, or output already ending in '\n', is left as it
		 * is.
		 */
		private void ensureNewline() {
			int len = output.length();
			if (len > 0 && output.charAt(len - 1) != '\n')
				output.append("\n\n");
		}

		/**
		 * The marker's start is the only position read later, as the place where the element
		 * began.
		 */
		private void pushSpan(Object span) {
			spanStacks.get(span.getClass()).push(span);
			int pos = output.length();
			output.setSpan(span, pos, pos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		private void startLink(Attributes attributes) {
			String href = attributes.getValue("", "href");
			if (href != null) pushSpan(new UrlSpan(href));
		}

		private void startAlignment(Attributes attributes) {
			ensureNewline();
			Alignment alignment = new Alignment(null);
			String style = attributes.getValue("", "style");
			if (style != null) {
				Matcher m = textAlignPattern.matcher(style);
				if (m.find()) {
					String alignmentName = m.group(1);
					if (alignmentName != null) {
						// Only center and end give an alignment. Any other value, such as left or
						// start, pushes one without, so that the block's end tag pops its own.
						if (alignmentName.equalsIgnoreCase("center"))
							alignment = new Alignment(Layout.Alignment.ALIGN_CENTER);
						else if (alignmentName.equalsIgnoreCase("end"))
							alignment = new Alignment(Layout.Alignment.ALIGN_OPPOSITE);
					}
				}
			}
			// Pushed even when no alignment was found, so the matching end tag's pop takes this
			// marker and not an outer block's.
			pushSpan(alignment);
		}

		/**
		 * Headings push an alignment marker below the heading marker; applyHeading closes both.
		 */
		private void startHeading(Attributes attributes, int level) {
			startAlignment(attributes);
			pushSpan(new Heading(level));
		}

		/**
		 * Images without a src add nothing. A missing or empty alt, or one equal to "image",
		 * becomes a single space, so the ImageSpan2 always covers at least one character, [n, n+1)
		 * in that case.
		 */
		private void startImage(Attributes attributes) {
			String src = attributes.getValue("", "src");
			if (src != null && !src.isEmpty()) {
				String alt = attributes.getValue("", "alt");
				if (alt == null || alt.isEmpty() || "image".equalsIgnoreCase(alt))
					alt = " ";
				int startPos = output.length();
				output.append(alt);
				int endPos = output.length();
				output.setSpan(new ImageSpan2(src, startPos, endPos), startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}

		private void startBullet(Attributes attributes) {
			startAlignment(attributes);
			pushSpan(new Bullet());
		}

		/**
		 * Each call is a separate TagSoup parse, but the stacks and ignoreText persist, so an
		 * element opened in one chunk can be closed in a later one.
		 */
		void parse(byte[] bytes) throws IOException, SAXException {
			reader.setContentHandler(this);
			reader.parse(new InputSource(new ByteArrayInputStream(bytes)));
		}

		// Collapses runs of whitespace into a single space, also across calls.
		@Override
		public void characters(char[] ch, int start, int length) {
			if (ignoreText) return;
			StringBuilder sb = new StringBuilder();
			int len = output.length();
			boolean hasText = false;
			boolean isSpaceLike = true;
			// Starting as if the last character were whitespace drops leading whitespace on empty
			// output and after existing whitespace.
			if (len > 0 && !TextCharUtils.isSpaceLike(output.charAt(len - 1))) isSpaceLike = false;
			// With output "a" and the chunk "  b  c ", the loop builds " b c ": each whitespace
			// run becomes one space.
			for (int i = 0; i < length; i++) {
				char c = ch[i + start];
				if (TextCharUtils.isSpaceLike(c)) {
					if (!isSpaceLike) {
						sb.append(' ');
						isSpaceLike = true;
					}
				} else {
					hasText = true;
					isSpaceLike = false;
					sb.append(c);
				}
			}
			if (hasText) output.append(sb);
			else {
				// For a whitespace-only chunk, sb can only be non-empty when the output already
				// held a non-space character, so len is above 0 here and at most one space is
				// added.
				if (sb.length() > 0 && !TextCharUtils.isSpaceLike(output.charAt(len - 1)))
					output.append(' ');
			}
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			// Uses the local name, so matching ignores any prefix in the qualified name.
			handleEndTag(localName);
		}

		@Override
		public void endPrefixMapping(String prefix) {
		}

		// Turns spans still left open at the end of the text into their final spans.
		public void finish() {
			// Every span left open ends at this length, taken before any span is set.
			int len = output.length();

			// Puts the same stacks back under the same keys, which leaves the lookup used by
			// pushSpan and popSpan unchanged.
			spanStacks.put(Heading.class, headingStack);
			spanStacks.put(Alignment.class, alignStack);
			spanStacks.put(Quote.class, quoteStack);
			spanStacks.put(ListTag.class, listStack);
			spanStacks.put(Bullet.class, bulletStack);
			spanStacks.put(UrlSpan.class, linkStack);

			// Walks each stack from bottom to top without popping, so the markers stay there and
			// later end tags still pop them.
			for (Alignment alignment : (Stack<Alignment>) (Stack) alignStack) {
				int startPos = Math.max(0, output.getSpanStart(alignment));
				// Markers with a null alignment, or ones starting at the end, keep their marker
				// span and get no alignment.
				if (startPos < len && Alignment.getAlignment(alignment) != null) {
					output.removeSpan(alignment);
					output.setSpan(
							new AlignmentSpan.Standard(Alignment.getAlignment(alignment)),
							startPos, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}

			for (Bullet bullet : (Stack<Bullet>) (Stack) bulletStack) {
				int startPos = Math.max(0, output.getSpanStart(bullet));
				if (startPos < len) {
					output.removeSpan(bullet);
					output.setSpan(
							new BulletSpan(),
							startPos, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}

			// Headings left open get the same size and bold spans as in applyHeading, but they run
			// to the current end.
			for (Heading heading : (Stack<Heading>) (Stack) headingStack) {
				int startPos = Math.max(0, output.getSpanStart(heading));
				if (startPos < len) {
					output.removeSpan(heading);
					output.setSpan(
							new RelativeSizeSpan(headingScales[Heading.getLevel(heading)]),
							startPos, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					output.setSpan(
							new StyleSpan(Typeface.BOLD),
							startPos, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}

			// Open links get their own UrlSpan stretched to the current end.
			for (UrlSpan urlSpan : (Stack<UrlSpan>) (Stack) linkStack) {
				int startPos = Math.max(0, output.getSpanStart(urlSpan));
				if (startPos < len) {
					output.removeSpan(urlSpan);
					output.setSpan(urlSpan, startPos, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
		}

		@Override
		public void processingInstruction(String target, String data) {
		}

		@Override
		public void setDocumentLocator(Locator locator) {
		}

		@Override
		public void skippedEntity(String name) {
		}

		@Override
		public void startDocument() {
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes atts) {
			// Like endElement, dispatches on the local name.
			handleStartTag(localName, atts);
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) {
		}
	}
}
