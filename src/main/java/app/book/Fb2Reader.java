/*
 * Parses a FictionBook 2 stream with SAX in one pass and turns its first body into text parts.
 * read runs the parser with this handler. startElement and endElement keep a stack of open nodes
 * from a body element down. Each closed node becomes a child of the node below it or, when the
 * stack empties, a finished body. Text outside any body goes into a buffer that endElement reads
 * for the book title and the first author's names in title-info. getParts then walks the first
 * body's section tree.
 */
package app.book;

import app.sentences.SpannableBuilder;

import fictionbook.model.FictionBookNode;
import fictionbook.model.NamedNode;
import fictionbook.model.Paragraph;
import fictionbook.model.Section;
import fictionbook.model.Title;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import xmlwriter.SourceLocation;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a FictionBook 2 file into the fictionbook.model tree, then into the parts of a book: one
 * per section that holds text, titled with the section's title and nested as the sections are.
 */
class Fb2Reader extends DefaultHandler
{
	/** A node being read, with the children gathered so far. */
	private static final class Open
	{
		final FictionBookNode node;
		final List<Object> children = new ArrayList<>();

		Open(FictionBookNode node)
		{
			this.node = node;
		}
	}

	/**
	 * Nodes being built. The stack is empty outside a body, and its bottom is always a body
	 * Section, since pushing starts only at a body element.
	 */
	private final Deque<Open> open = new ArrayDeque<>();
	private final List<Section> bodies = new ArrayList<>();
	/**
	 * Text outside any body since the last start tag. Each start tag clears it, so at an end tag
	 * it holds only the innermost element's text.
	 */
	private final StringBuilder field = new StringBuilder();
	private Locator locator;
	private String bookTitle;
	private String firstName = "";
	private String lastName = "";
	private boolean inTitleInfo;
	/**
	 * inAuthor is set only while the first author in title-info is open; authorDone stops later
	 * author elements from replacing that author's names.
	 */
	private boolean inAuthor;
	private boolean authorDone;

	static Fb2Reader read(final InputStream in) throws BookParseException
	{
		final Fb2Reader reader = new Fb2Reader();
		try
		{
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// With external entities off, the book's markup cannot make the parser read outside
			// files or addresses.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser().parse(in, reader);
		}
		catch (Exception e)
		{
			throw new BookParseException("Not a FictionBook file: " + e.getMessage());
		}
		// A file with no body would otherwise leave getParts nothing to read at bodies.get(0).
		if (reader.bodies.isEmpty()) throw new BookParseException("The FictionBook file has no body.");
		return reader;
	}

	@Override
	public void setDocumentLocator(final Locator locator)
	{
		this.locator = locator;
	}

	private SourceLocation here()
	{
		return locator == null ? null : new SourceLocation(locator.getLineNumber(), locator.getColumnNumber());
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName,
			final Attributes attributes)
	{
		// localName can be empty when the parser gives only the qualified name.
		final String name = localName.isEmpty() ? qName : localName;
		field.setLength(0);
		if ("title-info".equals(name)) inTitleInfo = true;
		if (inTitleInfo && "author".equals(name) && !authorDone) inAuthor = true;

		// Elements before the first body, such as the description, build no nodes.
		if (!open.isEmpty() || "body".equals(name))
		{
			final FictionBookNode node;
			switch (name)
			{
				case "body": case "section": node = new Section(name); break;
				case "title": node = new Title(); break;
				case "p": case "v": case "subtitle": case "text-author": node = new Paragraph(here()); break;
				default: node = new NamedNode(name, here());
			}
			node.setAttributes(new AttributesImpl(attributes));
			open.push(new Open(node));
		}
	}

	@Override
	public void characters(final char[] ch, final int start, final int length)
	{
		// Inside a body, each text run is kept as its own String child, in order among the child
		// nodes.
		if (!open.isEmpty()) open.peek().children.add(new String(ch, start, length));
		else field.append(ch, start, length);
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName)
	{
		final String name = localName.isEmpty() ? qName : localName;
		if (!open.isEmpty())
		{
			final Open done = open.pop();
			done.node.setChildren(done.children.toArray());
			// The title also stays in the section's children; addParts skips it there.
			if (done.node instanceof Title && !open.isEmpty() && open.peek().node instanceof Section)
				((Section) open.peek().node).setTitle((Title) done.node);
			if (open.isEmpty()) bodies.add((Section) done.node);
			else open.peek().children.add(done.node);
			return;
		}
		if (inTitleInfo)
		{
			if ("book-title".equals(name)) bookTitle = field.toString().trim();
			if (inAuthor && "first-name".equals(name)) firstName = field.toString().trim();
			if (inAuthor && "last-name".equals(name)) lastName = field.toString().trim();
			if ("author".equals(name) && inAuthor)
			{
				inAuthor = false;
				authorDone = true;
			}
			if ("title-info".equals(name)) inTitleInfo = false;
		}
	}

	String getTitle()
	{
		return bookTitle;
	}

	String getAuthor()
	{
		// With no names found, both halves are empty and the result is "".
		return (firstName + " " + lastName).trim();
	}

	/** @return The parts of the main body (the first one; later bodies hold notes). */
	List<TextBook.Part> getParts()
	{
		final List<TextBook.Part> parts = new ArrayList<>();
		addParts(bodies.get(0), 0, parts);
		return parts;
	}

	private static void addParts(final Section section, final int level, final List<TextBook.Part> parts)
	{
		final SpannableBuilder text = new SpannableBuilder();
		for (Object child : section.getChildren())
		{
			if (child instanceof Section || child instanceof Title || !(child instanceof FictionBookNode))
				continue;
			// Runs of whitespace, line breaks included, become single spaces, so each non-blank
			// child gives one line.
			final String line = ((FictionBookNode) child).toText().replaceAll("\\s+", " ").trim();
			if (line.isEmpty()) continue;
			text.append(line);
			text.append('\n');
		}
		final String title = section.getTitle() != null
				? section.getTitle().toText().replaceAll("\\s+", " ").trim() : null;
		if (text.length() > 0) parts.add(new TextBook.Part(title, level, text));
		for (Object child : section.getChildren())
		{
			// A section with no text of its own adds no nesting. For example, a textless body
			// holding two sections gives them level 0, and their subsections get level 1.
			if (child instanceof Section) addParts((Section) child, text.length() > 0 ? level + 1 : level, parts);
		}
	}
}
