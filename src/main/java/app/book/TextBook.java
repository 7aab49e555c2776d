package app.book;

import android.net.Uri;

import app.reader.model.Chapter;
import app.sentences.SegmenterFactory;
import app.sentences.SpannableBuilder;
import app.sentences.WordSegmenter;

import com.velvara.evoicereader.preference.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * An open book whose text is read whole when it opens: plain text, and the formats that the loader
 * turns into parts of text (HTML, FB2, DOCX, RTF). Each part becomes a chapter.
 */
public class TextBook extends BookSession
{
	/** A part of the book: its title, nest level and text. */
	public static class Part
	{
		final String title;
		final int level;
		final SpannableBuilder text;

		public Part(final String title, final int level, final SpannableBuilder text)
		{
			this.title = title;
			this.level = level;
			this.text = text;
		}
	}

	TextBook(final Uri uri, final String mime, final String title, final String authors,
			final List<Part> parts, final boolean fullyOpen) throws BookParseException
	{
		super(uri, mime);
		if (title != null && !title.trim().isEmpty()) meta.title = truncateDefault(title.trim());
		if (authors != null && !authors.trim().isEmpty()) meta.authors = truncateDefault(authors.trim());
		meta.displayName = meta.authors.isEmpty() ? meta.title : meta.authors + " - " + meta.title;

		final String preferred = AppPrefs.getLanguage(getBookDir());
		if (!"und".equals(preferred)) setLanguageTag(preferred);

		// All parts go into one text; each chapter keeps its own range of it.
		final SpannableBuilder whole = new SpannableBuilder();
		final List<int[]> ranges = new ArrayList<>();
		for (Part part : parts)
		{
			final int start = whole.length();
			whole.append(part.text);
			if (whole.length() > start && whole.charAt(whole.length() - 1) != '\n') whole.append('\n');
			ranges.add(new int[] { start, whole.length() });
		}
		if (whole.toString().trim().isEmpty()) throw new BookParseException("The book holds no text.");

		final WordSegmenter segmenter = SegmenterFactory.create(locale, meta.version);
		for (int i = 0; i < parts.size(); i++)
		{
			final Part part = parts.get(i);
			final String chapterTitle = part.title != null && !part.title.trim().isEmpty()
					? part.title.trim() : meta.title;
			final Chapter chapter = new Chapter(ranges.get(i)[0], "#" + i, chapterTitle, part.level,
					segmenter);
			chapter.assignText(ranges.get(i)[1], whole);
			chapters.add(chapter);
			totalLength += chapter.getLength();
		}

		// With no language saved for the book, it is detected from the text.
		if ("und".equals(languageTag)) setLanguage(extractPreview(chapters));

		saveMeta();
		if (fullyOpen) restorePosition(getBookDir());
	}

	@Override
	public Uri getUri()
	{
		return uri;
	}
}
