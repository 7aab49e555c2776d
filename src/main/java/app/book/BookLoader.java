package app.book;

import android.content.Context;
import android.net.Uri;

import app.errors.AccessDeniedException;
import app.errors.BookContentException;
import app.errors.CoverException;
import app.errors.DrmLockedException;
import app.errors.LowMemoryException;
import app.errors.OcrException;
import app.errors.PasswordProtectedException;
import app.files.FileManager;
import app.rtf.parse.ControlWord;
import app.rtf.parse.Group;
import app.rtf.parse.RtfDocument;
import app.sentences.SpannableBuilder;

import com.velvara.evoicereader.App;

import logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The one place that opens a book: resolve finds what a Uri holds (its type and title) and keeps a
 * local copy of it; open reads a resolved book as the session of its format.
 */
public class BookLoader
{
	private static final String TAG = "BOOK_LOADER";

	public static final String EPUB = "application/epub+zip";
	public static final String PDF = "application/pdf";
	public static final String HTML = "text/html";
	public static final String XHTML = "application/xhtml+xml";
	public static final String TEXT = "text/plain";
	public static final String FB2 = "application/x-fictionbook+xml";
	public static final String FB2_ZIP = "application/x-zip-compressed-fb2";
	public static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public static final String RTF = "application/rtf";
	public static final String MOBI = "application/x-mobipocket-ebook";

	/** Types that say nothing of the format; the file's first bytes then tell it. */
	private static final Set<String> GENERIC = new HashSet<>(Arrays.asList("application/octet-stream",
			"application/zip", "application/x-compressed", "application/x-compressed-zip",
			"application/x-zip-compressed", "binary/octet-stream"));

	private static boolean isWeb(final Uri uri)
	{
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}

	/** @return The app's name for a declared type or a file name's extension, or null. */
	static String canonicalType(final String declared, final String name)
	{
		if (declared != null && !GENERIC.contains(declared))
		{
			switch (declared)
			{
				case EPUB: case "application/epub": return EPUB;
				case PDF: return PDF;
				case HTML: return HTML;
				case XHTML: return XHTML;
				case TEXT: return TEXT;
				case "application/fb2": case "application/x-fb2": case "application/fb2+xml":
				case FB2: case "application/x-fictionbook": return FB2;
				case "application/fb2+zip": case FB2_ZIP: return FB2_ZIP;
				case DOCX: return DOCX;
				case RTF: case "text/rtf": return RTF;
				case "application/mobi": case "application/azw": case "application/azw3": case MOBI:
				case "application/x-mobi8-ebook": case "application/vnd.amazon.ebook":
				case "application/x-kindle-application": return MOBI;
				default: break;
			}
		}
		final String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".epub")) return EPUB;
		if (lower.endsWith(".pdf")) return PDF;
		if (lower.endsWith(".html") || lower.endsWith(".htm")) return HTML;
		if (lower.endsWith(".xhtml")) return XHTML;
		if (lower.endsWith(".txt")) return TEXT;
		if (lower.endsWith(".fb2")) return FB2;
		if (lower.endsWith(".fb2.zip")) return FB2_ZIP;
		if (lower.endsWith(".docx")) return DOCX;
		if (lower.endsWith(".rtf")) return RTF;
		if (lower.endsWith(".mobi") || lower.endsWith(".azw") || lower.endsWith(".azw3")) return MOBI;
		return null;
	}

	/** @return The type that a file's first bytes show. */
	static String sniffType(final byte[] head)
	{
		final String start = new String(head, StandardCharsets.ISO_8859_1);
		if (start.startsWith("%PDF")) return PDF;
		if (start.startsWith("PK\u0003\u0004"))
		{
			if (start.contains("mimetypeapplication/epub+zip")) return EPUB;
			if (start.contains("word/") || start.contains("[Content_Types].xml")) return DOCX;
			if (start.contains(".fb2")) return FB2_ZIP;
			return null;
		}
		if (start.startsWith("{\\rtf")) return RTF;
		if (head.length > 68 && start.startsWith("BOOKMOBI", 60)) return MOBI;
		final String lower = start.toLowerCase(Locale.ROOT);
		if (lower.contains("<fictionbook")) return FB2;
		if (lower.contains("<html") || lower.contains("<!doctype html")) return HTML;
		return TEXT;
	}

	private static byte[] readHead(final Uri uri) throws AccessDeniedException
	{
		try (InputStream in = FileManager.openBook(uri))
		{
			return in.readNBytes(512);
		}
		catch (IOException e)
		{
			throw new AccessDeniedException(e);
		}
	}

	/**
	 * Finds the type and title of what a Uri holds, and keeps a local copy of a file or document.
	 *
	 * @param title The title the caller knows, or null to take the file name.
	 */
	public static Book resolve(final Context context, final Uri uri, final String title)
			throws AccessDeniedException, BookParseException
	{
		if (isWeb(uri)) return new Book(uri, HTML, true, title != null ? title : uri.toString());
		if (FileManager.isWelcomeBook(uri)) return Book.WELCOME;

		final String name = FileManager.queryDisplayName(uri, context.getContentResolver());
		final String declared = "content".equals(uri.getScheme())
				? context.getContentResolver().getType(uri) : null;
		String mime = canonicalType(declared, name);
		if (mime == null) mime = sniffType(readHead(uri));
		if (mime == null) throw new BookParseException("Unknown book type: " + name);

		FileManager.ensureLocalBookFile(uri, mime);

		String bookTitle = title;
		if (bookTitle == null && name != null)
		{
			final int dot = name.lastIndexOf('.');
			bookTitle = dot > 0 ? name.substring(0, dot) : name;
		}
		return new Book(uri, mime, true, bookTitle);
	}

	/**
	 * Opens a book as the session of its format.
	 *
	 * @param fullyOpen False reads only what the reading list shows (metadata and cover).
	 * @param password  The password of a protected PDF, or null.
	 */
	public static BookSession open(Book book, final boolean fullyOpen, final String password)
			throws InterruptedException, PasswordProtectedException, DrmLockedException,
			BookContentException, BookParseException, AccessDeniedException, LowMemoryException,
			BookException, CoverException, OcrException
	{
		if (!book.isResolved()) book = resolve(App.context, book.getUri(), book.getTitle());
		final Uri uri = book.getUri();
		String mime = canonicalType(book.getMimeType(), uri.getLastPathSegment());
		if (mime == null) mime = sniffType(readHead(uri));
		if (Log.isLoggable(TAG, android.util.Log.INFO)) Log.info(TAG, "Opening " + uri + " as " + mime);

		switch (mime)
		{
			case EPUB:
				return new EpubBook(uri, fullyOpen);
			case PDF:
				return new PdfBook(uri, fullyOpen, password);
			case HTML:
			case XHTML:
				if (isWeb(uri)) return new WebBook(uri, mime, uri, fetch(uri), fullyOpen);
				return new WebBook(uri, mime, uri, readLocal(uri, mime), fullyOpen);
			case TEXT:
			{
				final String text = decodeText(readLocal(uri, mime));
				return new TextBook(uri, mime, book.getTitle(), null, Collections.singletonList(
						new TextBook.Part(book.getTitle(), 0, new SpannableBuilder(text))), fullyOpen);
			}
			case FB2:
			case FB2_ZIP:
			{
				final Fb2Reader fb2 = readFb2(uri, mime);
				return new TextBook(uri, mime, fb2.getTitle(), fb2.getAuthor(), fb2.getParts(), fullyOpen);
			}
			case RTF:
				return new TextBook(uri, mime, book.getTitle(), null, readRtf(uri, mime), fullyOpen);
			case DOCX:
				return new TextBook(uri, mime, book.getTitle(), null, readDocx(uri, mime), fullyOpen);
			default:
				throw new BookParseException("No reader for books of type " + mime);
		}
	}

	private static byte[] readLocal(final Uri uri, final String mime) throws AccessDeniedException
	{
		try
		{
			return Files.readAllBytes(FileManager.ensureLocalBookFile(uri, mime).toPath());
		}
		catch (IOException e)
		{
			throw new AccessDeniedException(e);
		}
	}

	/** Text in UTF-8 when it is valid as such, else in the Windows Latin-1 code page. */
	static String decodeText(final byte[] data)
	{
		try
		{
			final String text = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString();
			return text.startsWith("\uFEFF") ? text.substring(1) : text;
		}
		catch (CharacterCodingException e)
		{
			return new String(data, Charset.forName("windows-1252"));
		}
	}

	/** Fetches a web page; when the web cannot be reached, the copy kept from the last visit is read. */
	private static byte[] fetch(final Uri uri) throws AccessDeniedException
	{
		final File copy = new File(FileManager.originalBookPath(uri, HTML));
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try (InputStream in = connection.getInputStream())
			{
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				Files.write(copy.toPath(), out.toByteArray());
				return out.toByteArray();
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			try
			{
				if (copy.exists()) return Files.readAllBytes(copy.toPath());
			}
			catch (IOException ignored)
			{
				// Reported as the fetch failure below.
			}
			throw new AccessDeniedException(e);
		}
	}

	private static Fb2Reader readFb2(final Uri uri, final String mime)
			throws AccessDeniedException, BookParseException
	{
		final File file = FileManager.ensureLocalBookFile(uri, mime);
		try
		{
			if (FB2.equals(mime)) try (InputStream in = Files.newInputStream(file.toPath()))
			{
				return Fb2Reader.read(in);
			}
			// A zip holding the book: the first .fb2 file in it is read.
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath())))
			{
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
				{
					if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".fb2")) return Fb2Reader.read(zip);
				}
			}
			throw new BookParseException("The zip file holds no FictionBook file.");
		}
		catch (IOException e)
		{
			throw new AccessDeniedException(e);
		}
	}

	/**
	 * Reads a Word document: each paragraph is a line of text (list items with their labels), and
	 * each heading starts a part titled with it.
	 */
	private static List<TextBook.Part> readDocx(final Uri uri, final String mime)
			throws AccessDeniedException, BookParseException
	{
		final docx.Document document;
		try
		{
			document = new docx.Document(FileManager.ensureLocalBookFile(uri, mime));
		}
		catch (IOException e)
		{
			throw new AccessDeniedException(e);
		}
		catch (RuntimeException e)
		{
			throw new BookParseException("Not a Word document: " + e);
		}
		final List<TextBook.Part> parts = new ArrayList<>();
		String title = null;
		StringBuilder text = new StringBuilder();
		for (Iterator<?> i = document.getBody().getChildren(); i.hasNext(); )
		{
			final Object node = i.next();
			if (!(node instanceof docx.Node)) continue;
			final String line = ((docx.Node) node).getPlainText().trim();
			if (line.isEmpty()) continue;
			String style = null;
			String label = "";
			if (node instanceof docx.NumberingRef)
			{
				final docx.Style2 paragraph = ((docx.NumberingRef) node).getNumbering();
				if (paragraph != null && paragraph.getParent() != null)
					style = paragraph.getParent().getName();
				if (paragraph != null && paragraph.getNumbering() != null)
					label = paragraph.getNumbering().getText() + " ";
			}
			if (style != null && (style.toLowerCase(Locale.ROOT).startsWith("heading")
					|| "title".equalsIgnoreCase(style)))
			{
				if (text.length() > 0)
					parts.add(new TextBook.Part(title, 0, new SpannableBuilder(text.toString())));
				text = new StringBuilder();
				title = line;
			}
			text.append(label).append(line).append('\n');
		}
		if (text.length() > 0 || parts.isEmpty())
			parts.add(new TextBook.Part(title, 0, new SpannableBuilder(text.toString())));
		return parts;
	}

	/** Destinations whose text is not part of the document's body. */
	private static final Set<String> RTF_SKIPPED = new HashSet<>(Arrays.asList("fonttbl", "colortbl",
			"stylesheet", "info", "pict", "header", "footer", "headerl", "headerr", "footerl", "footerr",
			"footnote", "object", "listtable", "listoverridetable"));

	private static List<TextBook.Part> readRtf(final Uri uri, final String mime)
			throws AccessDeniedException, BookParseException
	{
		final RtfDocument document;
		try
		{
			document = new RtfDocument(FileManager.ensureLocalBookFile(uri, mime));
		}
		catch (IOException e)
		{
			throw new AccessDeniedException(e);
		}
		catch (RuntimeException e)
		{
			throw new BookParseException("Not an RTF file: " + e);
		}
		final List<TextBook.Part> parts = new ArrayList<>();
		final StringBuilder text = new StringBuilder();
		appendRtf(document.getRoot(), text, parts);
		if (text.length() > 0 || parts.isEmpty())
			parts.add(new TextBook.Part(null, 0, new SpannableBuilder(text.toString())));
		return parts;
	}

	/** Gathers a group's text; a page break ends a part. */
	private static void appendRtf(final Group group, final StringBuilder text, final List<TextBook.Part> parts)
	{
		for (Object item : group.items)
		{
			if (item instanceof String) text.append((String) item);
			else if (item instanceof Group)
			{
				final ControlWord control = ((Group) item).getControl();
				if (control != null && (control.isIgnorable() || RTF_SKIPPED.contains(control.getName())))
					continue;
				appendRtf((Group) item, text, parts);
			}
			else if (item instanceof ControlWord)
			{
				switch (((ControlWord) item).getName())
				{
					case "par": case "line": case "sect": text.append('\n'); break;
					case "tab": text.append('\t'); break;
					case "page":
						if (text.toString().trim().length() > 0)
							parts.add(new TextBook.Part(null, 0, new SpannableBuilder(text.toString())));
						text.setLength(0);
						break;
					default: break;
				}
			}
		}
	}
}
