package app.book;

import android.net.Uri;

import app.files.FileManager;
import app.reader.model.BookMeta;
import app.sentences.ParserFactory;
import app.sentences.SpannableBuilder;
import app.sentences.XmlParser;

import com.velvara.evoicereader.preference.AppPrefs;

import org.xml.sax.Attributes;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web page or an HTML/XHTML file, read through the app's HTML parser. With "clean up" on, the
 * page's navigation, header, footer and side boxes are left out of the text.
 */
public class WebBook extends TextBook
{
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w-]+)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern BOILERPLATE = Pattern.compile(
			"<(nav|header|footer|aside)\\b.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Uri baseUrl;
	private boolean preferencesOpen;

	WebBook(final Uri uri, final String mime, final Uri baseUrl, final byte[] html,
			final boolean fullyOpen) throws BookParseException
	{
		super(uri, mime, titleOf(html), null,
				Collections.singletonList(toPart(html, cleanUpOf(uri))), fullyOpen);
		this.baseUrl = baseUrl;
	}

	/** The saved clean-up choice, or the app-wide one while the page has none. */
	private static boolean cleanUpOf(final Uri uri)
	{
		final BookMeta saved = FileManager.loadMeta(uri);
		if (saved.cleanUp != null) return saved.cleanUp;
		return "always".equals(AppPrefs.getCleanupWebpages());
	}

	private static String decode(final byte[] html)
	{
		final String head = new String(html, 0, Math.min(html.length, 2048), StandardCharsets.ISO_8859_1);
		final Matcher m = CHARSET.matcher(head);
		try
		{
			if (m.find()) return new String(html, Charset.forName(m.group(1)));
		}
		catch (Exception ignored)
		{
			// An unknown charset name falls back to UTF-8.
		}
		return new String(html, StandardCharsets.UTF_8);
	}

	private static String titleOf(final byte[] html)
	{
		final Matcher m = TITLE.matcher(decode(html));
		return m.find() ? m.group(1).replaceAll("\\s+", " ").trim() : null;
	}

	static Part toPart(final byte[] html, final boolean cleanUp) throws BookParseException
	{
		String page = decode(html);
		if (cleanUp) page = BOILERPLATE.matcher(page).replaceAll("");
		final SpannableBuilder text = new SpannableBuilder();
		final XmlParser parser = ParserFactory.createParser(text, new XmlParser.TagListener()
		{
			@Override
			public void onStartTag(Attributes attributes)
			{
			}

			@Override
			public void onEndTag(String tag, Attributes attributes)
			{
			}
		}, new BookMeta("").version);
		try
		{
			parser.startParsing();
			parser.parseBytes(page.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new BookParseException("The page could not be parsed: " + e);
		}
		return new Part(titleOf(html), 0, text);
	}

	/** @return The address that links on the page are relative to. */
	public Uri getBaseUrl()
	{
		return baseUrl;
	}

	/** @return True while the user has not chosen whether the page is cleaned up. */
	public boolean needsPreferences()
	{
		return meta.cleanUp == null && !preferencesOpen;
	}

	public Boolean getCleanUp()
	{
		return meta.cleanUp;
	}

	/** Keeps the choice; it applies when the page is next opened. */
	public void setCleanUp(final Boolean cleanUp)
	{
		meta.cleanUp = cleanUp;
		saveMeta();
	}

	public void setPreferencesOpen(final boolean open)
	{
		preferencesOpen = open;
	}
}
