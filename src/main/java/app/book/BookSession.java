package app.book;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import crash.CrashReporter;
import app.dialog.ColorScheme;
import app.download.DownloadState;
import app.files.FileManager;
import logging.Log;
import app.reader.model.Annotation;
import app.reader.model.BookMeta;
import app.reader.model.Chapter;
import app.reader.model.Segment;
import app.res.StringIds;
import app.sentences.LanguageDetector;
import app.sentences.SegmenterFactory;
import app.sentences.SpannableBuilder;
import app.sentences.WordSegmenter;

import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the chapters, the reading position and the notes of an open book.
 */
public abstract class BookSession implements Book2
{
	/**
	 * Starts at (-1, -1); setChapter or seekTo must run before any method that reads
	 * currentChapter or the page count.
	 */
	final Sentence position = new Sentence(-1, -1);
	final List<Chapter> chapters = new LinkedList<>();
	Chapter currentChapter;
	/** Language tag of the book. */
	String languageTag = "und";
	/** Locale used to create the segmenters. */
	Locale locale = Locale.forLanguageTag("und");
	int totalLength;
	final Uri uri;
	final String mimeType;
	final BookMeta meta;
	private final String audioDir;
	/**
	 * Maps chapter index to page index to note. The TreeMaps keep chapters and pages in ascending
	 * order, so saving and getBookmarks list bookmarks in reading order. Only one bookmark is kept
	 * per page.
	 */
	private final Map<Integer, Map<Integer, Annotation>> notesByChapter = new TreeMap<>();
	/**
	 * New entries go to the front. saveSleepNote keeps this list at ten entries, but loadNotes
	 * adds without trimming.
	 */
	private final List<Annotation> sleepNotes = new LinkedList<>();

	BookSession(final Uri uri, final String mime)
	{
		this.uri = uri;
		mimeType = mime;
		audioDir = FileManager.bookDirPath(uri) + "/audio/";
		meta = FileManager.loadMeta(uri);

		// Falls back to the content resolver's display name when the saved meta has none.
		if (meta.originalFileName == null) meta.originalFileName =
				FileManager.queryDisplayName(uri, App.context.getContentResolver());

		// A failure to set the crash key is ignored so that it cannot stop the book from opening.
		try
		{
			CrashReporter.setKey("BookFileName", meta.originalFileName);
		}
		catch (Exception ignored)
		{
		}

		// Notes must load before the title is set. A bookmarks file that cannot be read or parsed
		// is logged, and the book opens without those notes.
		try
		{
			loadNotes(FileManager.loadBookmarksJson(uri));
		}
		catch (Exception e)
		{
			if (Log.isLoggable("BOOK", android.util.Log.ERROR)) Log.error("BOOK", "Could not load bookmarks.", e);
		}

		String fileName = meta.originalFileName;

		// A blank file name gets the untitled string; any other name becomes the title, cut to 200
		// characters plus an ellipsis.
		meta.title = fileName.trim().isEmpty() ? App.context.getString(StringIds.untitled) :
				truncateDefault(fileName);

		meta.uri = uri;
		meta.mimeType = mime;
	}

	/**
	 * @return The text page at a given index <b>within the current chapter</b>. If the index is out
	 * of bounds, the method returns null. Always call {@link #setChapter(int)} or
	 * {@link #seekTo(int, int)} before this method.
	 */
	private Segment getPageAt(final int pageIndex)
	{
		// A null current chapter or an index outside the list both give null.
		try
		{
			return currentChapter.getSentences().get(pageIndex);
		}
		catch (Exception pastCurrentChapter)
		{
			return null;
		}
	}

	/**
	 * Used as the mapping function for computeIfAbsent; the chapter key is not needed to build the
	 * map.
	 */
	private static Map newNoteMap(Integer ignoredKey)
	{
		return new TreeMap<>();
	}

	private static boolean matchesPosition(final Sentence position, final Annotation note)
	{
		return position.equals(note.bookmark);
	}

	/** Saves the in-memory notes to the bookmarks file. */
	private synchronized void saveNotes()
	{
		// Failures are only logged. The in-memory notes are kept, and the next save writes them
		// all again.
		try
		{
			FileManager.saveBookmarksJson(uri, serializeNotes());
		}
		catch (Exception e)
		{
			if (Log.isLoggable("BOOK", android.util.Log.ERROR)) Log.error("BOOK", "Failed to save bookmark notes.", e);
		}
	}

	/** Parses a JSON string and attaches the parsed notes to the current book. */
	private synchronized void loadNotes(final String json) throws JSONException
	{
		// If the whole string is not a JSON array, this throws to the caller. A single bad entry
		// is logged and skipped at the catch below.
		final JSONArray arr = new JSONArray(json);

		for (int i = 0; i < arr.length(); i++)
		{
			try
			{
				addNote(Annotation.fromJson((JSONObject) arr.get(i)));
			}
			catch (Exception item)
			{
				if (Log.isLoggable("BOOK", android.util.Log.ERROR)) Log.debug("BOOK", "Could not parse note " + arr.get(i));
			}
		}

		// The list is sorted only after all notes are in, because addNote puts each sleep note at
		// the front whatever its time.
		sleepNotes.sort(Annotation::compareByTime);
	}

	/** @return A JSON array of bookmarks and other notes from the in-memory book data. */
	private synchronized String serializeNotes() throws JSONException
	{
		final JSONArray arr = new JSONArray();

		// Writes bookmarks first, then sleep notes. loadNotes sorts them apart again by type.
		for (Map<Integer, Annotation> chapterPages : notesByChapter.values())
		{
			Collection<Annotation> pageNotes = chapterPages.values();
			for (Annotation pageNote : pageNotes) arr.put(pageNote.toJson());
		}

		for (Annotation note : sleepNotes) arr.put(note.toJson());

		return arr.toString();
	}

	/**
	 * Truncates the text to 200 characters and appends an ellipsis if it is longer.
	 */
	public static String truncateDefault(final String str)
	{
		// A 201-character string is returned unchanged; a 202-character one becomes its first 200
		// characters plus an ellipsis. Null is returned as null.
		return truncate(str, 200);
	}

	/**
	 * Truncates the text and appends an ellipsis to a String that is longer than the given number
	 * of characters plus one.
	 *
	 * @param s String to be truncated
	 * @param n Length to which the string will be truncated
	 * @return Truncated string with ellipsis appended
	 */
	public static String truncate(final String s, final int n)
	{
		// The string should be truncated
		if (s != null && s.length() > n + 1) return s.substring(0, n) + '\u2026';

		// Nothing to truncate
		return s;
	}

	/**
	 * Joins chapter texts with no separator, up to 1000 characters in total. For example, chapters
	 * of 600 and 700 characters give all of the first and 400 of the second.
	 */
	public static String extractPreview(List<Chapter> chapters)
	{
		StringBuilder str = new StringBuilder();

		/* Collect up to a thousand characters of the text. */
		int maxChars = 1000;

		for (final Chapter chapter : chapters)
		{
			final SpannableBuilder chapterText = chapter.getText();
			int pageLen = chapterText.length();
			// A chapter that exactly fills the remaining budget also ends the loop.
			if (pageLen >= maxChars)
			{
				str.append(chapterText.substring(0, maxChars));
				break;
			}
			else
			{
				str.append(chapterText.substring(0, pageLen));
				maxChars -= pageLen;
			}
		}

		return str.toString();
	}

	/**
	 * @return A drawable with the cover, or null if it could not be loaded.
	 */
	@Override
	public Drawable getCover()
	{
		try
		{
			final Bitmap bmp = FileManager.loadCover(getUri());
			if (bmp != null) return new BitmapDrawable(App.context.getResources(), bmp);
		}
		catch (Exception e)
		{
			if (Log.isLoggable("BOOK", android.util.Log.ERROR)) Log.error("BOOK", "Error loading the cover.", e);
		}

		return null;
	}

	@Override
	public void onProgress(final int charIndex)
	{
	}

	public int getTimerTitleRes()
	{
		return StringIds.chapterTitleFormat;
	}

	@Override
	public void saveSleepNote(final Annotation note)
	{
		// The note is added, then trimmed, then saved, so the saved file already holds the trimmed
		// list.
		addNote(note);
		trimSleepNotes();
		saveNotesAsync();

		if (Log.isLoggable("BOOK", android.util.Log.DEBUG)) Log.debug("BOOK", "Saved the sleep timer notes.");
	}

	@Override
	public Chapter getChapter(final int i)
	{
		// Gives null for any index outside the list. get(i) on the LinkedList walks the list.
		if (i >= chapters.size() || i < 0) return null;
		return chapters.get(i);
	}

	@Override
	public boolean isHtml()
	{
		return "text/html".equals(mimeType);
	}

	public void setChapter(int chapterIndex)
	{
		// The index is clamped to the valid range. With no chapters, the clamp gives 0 and get(0)
		// throws.
		if (chapterIndex >= chapters.size()) chapterIndex = chapters.size() - 1;
		if (chapterIndex < 0) chapterIndex = 0;

		position.chapter = chapterIndex;
		// The page is reset to 0 and the chapter is parsed again, even when it is already current.
		position.page = 0;
		currentChapter = chapters.get(chapterIndex);
		currentChapter.parse();
	}

	@Override
	public Annotation createBookmark()
	{
		final String title = App.context.getString(StringIds.currentPosition);
		final String text = describePosition(position);

		return new Annotation(position, text, "", title, ColorScheme.currentReadingPosition);
	}

	@Override
	public boolean isWelcomeBook()
	{
		return FileManager.isWelcomeBook(getUri());
	}

	@Override
	public Book createSnapshot()
	{
		return new Book(getUri(), getMimeType(), true);
	}

	@Override
	public String getChapterTitle()
	{
		return currentChapter.getTitle();
	}

	@Override
	public int getNoteLabelRes()
	{
		return StringIds.noteLabel;
	}

	@Override
	public String getAudioDir()
	{
		return audioDir;
	}

	@Override
	public boolean hasAudio()
	{
		return supportsAudio() && meta.reflowText;
	}

	@Override
	public boolean movePrevious()
	{
		// Returns true only when the chapter changed.
		if (position.page > 0)
		{
			// Chapter remains the same.
			position.page--;
			return false;
		}
		else if (position.chapter > 0)
		{
			// Go to last page of previous chapter.
			do
			{
				// Empty chapters are skipped backwards. Chapter 0 ends the loop even when it is
				// empty, and the page stays at 0 when a chapter has no pages.
				setChapter(--position.chapter);
				position.page = getPagesInChapter() - 1;
				if (position.page < 0) position.page = 0;
			} while (getPagesInChapter() == 0 && position.chapter > 0);

			return true;
		}

		return false;
	}

	@Override
	public synchronized void addNote(final Annotation note)
	{
		// Sleep timer notes are kept apart from the bookmarks.
		if (note.getType().equals(ColorScheme.sleepTimer))
		{
			// Sleep notes can repeat a position. A bookmark at an existing chapter and page
			// replaces the older one.
			sleepNotes.add(0, note);
			if (Log.isLoggable("BOOK", android.util.Log.DEBUG)) Log.debug("BOOK", "Added a sleep timer note.");
		}
		else notesByChapter
				.computeIfAbsent(note.bookmark.chapter, BookSession::newNoteMap)
				.put(note.bookmark.page, note);
	}

	@Override
	public void saveNotesAsync()
	{
		// Each call starts a new thread, so the caller never waits for the file write.
		new Thread(this::saveNotes).start();
	}

	@Override
	public boolean isPdf()
	{
		return "application/pdf".equals(mimeType);
	}

	@Override
	public Annotation createNote(final Sentence position, final ColorScheme colorSpec)
	{
		String noteTitle = getTextAt(position);

		// If a page is blank, provide a non-empty title.
		if (noteTitle.isEmpty()) noteTitle = App.context.getString(StringIds.blankPage);

		final String title = describePosition(position);

		return new Annotation(position, title, "", noteTitle, colorSpec);
	}

	@Override
	public String describePosition(final Sentence position)
	{
		try
		{
			final Chapter chapter = getChapter(position.chapter);
			final String chapterTitle = chapter != null ? chapter.getTitle() : null;

			// A chapter with no title gets the format string filled with the raw chapter index.
			// Any exception gives null.
			return chapterTitle != null ? chapterTitle : App.context.getString(getTimerTitleRes(),
					position.chapter);
		}
		catch (Exception unknown)
		{
			return null;
		}
	}

	@Override
	public DownloadState getChapterStatus(final Integer i)
	{
		// Null for a chapter with no recorded state.
		return meta.chapterStates.get(i);
	}

	@Override
	public void saveMeta()
	{
		try
		{
			FileManager.saveMeta(uri, meta);
		}
		catch (Exception e)
		{
			if (Log.isLoggable("BOOK", android.util.Log.ERROR)) Log.error("BOOK", "Could not save meta.", e);
		}
	}

	@Override
	public void startLoading(BookListener listener)
	{
		listener.onReady();
	}

	@Override
	public Map<Integer, Annotation> getNotesForChapter(final int chapterIndex)
	{
		// Returns a copy, so changes to it do not touch the stored notes. A chapter with no notes
		// gives an empty map.
		final Map<Integer, Annotation> notes = new ConcurrentHashMap<>();

		// Read the notes for this chapter, if any were made.
		Map<Integer, Annotation> chapterNotes = notesByChapter.get(chapterIndex);
		if (chapterNotes != null) notes.putAll(chapterNotes);

		return notes;
	}

	@Override
	public Segment getPositionPage(final Sentence position)
	{
		final Chapter chapter = getChapter(position.chapter);
		if (chapter == null) return null;
		return chapter.getSentence(position.page);
	}

	@Override
	public int getChapterCount()
	{
		return chapters.size();
	}

	@Override
	public boolean isSeekable()
	{
		return meta.hasSsml;
	}

	@Override
	public int getChapterPageCount(final int chapterIndex)
	{
		if (chapterIndex < 0 || chapterIndex >= getChapterCount()) return 0;

		return chapters.get(chapterIndex).getSentenceCount();
	}

	@Override
	public long getTotalLength()
	{
		return totalLength;
	}

	@Override
	public boolean supportsAudio()
	{
		return false;
	}

	@Override
	public int getChapterIndex()
	{
		return position.chapter;
	}

	@Override
	public List<Annotation> getSleepNotes()
	{
		// Returns the live sleep-note list, not a copy. Changes to it are saved with the notes.
		return sleepNotes;
	}

	@Override
	public int getCurrentChapterLength()
	{
		return currentChapter.getLength();
	}

	public void restorePosition(final String key)
	{
		// seekTo clamps both indexes, so a saved position beyond the current book lands on the
		// last chapter and page.
		Sentence lastPos = Sentence.parse(AppPrefs.getBookPos(key, getBookId()));
		seekTo(lastPos.chapter, lastPos.page);
	}

	@Override
	public String getCurrentText()
	{
		return getTextAt(position);
	}

	@Override
	public String getSample(final int sampleCharLen)
	{
		String text = getCurrentText();

		int len;

		// Text shorter than the sample length is only trimmed, not cut.
		if (text.length() >= sampleCharLen)
		{
			try
			{
				// Split the text at a word boundary within the sample length.
				final int maxChars = sampleCharLen;
				final String span = text;
				final List<Segment> words = SegmenterFactory.create(locale, meta.version).segmentRange(
						span, 0, span.length(), maxChars);

				// Cuts at the end of the first word segment. If there are no segments, or the
				// splitter fails, it cuts at exactly sampleCharLen.
				len = words.isEmpty() ? sampleCharLen : words.get(0).end;
				// A negative end is treated like a splitter failure.
				if (len < 0) throw new Exception("There was a problem in the text splitter.");
			}
			catch (Exception unknownWordBreaker)
			{
				if (Log.isLoggable("BOOK", android.util.Log.ERROR))
					Log.error("BOOK", "Error breaking the sample at word a boundary.", unknownWordBreaker);

				len = sampleCharLen;
			}

			text = text.substring(0, len);

			if (Log.isLoggable("BOOK", android.util.Log.DEBUG)) Log.verbose("BOOK", "Sample length: " + text.length());
		}

		// Trimming runs after the cut, so the result can be shorter than len.
		return text.trim();
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean hasPrevious()
	{
		return position.page > 0 || position.chapter > 0;
	}

	@Override
	public Sentence getPosition()
	{
		return position;
	}

	@Override
	public String getFormat()
	{
		return meta.publishingInfo;
	}

	void setLanguage(final String preferredLangCode)
	{
		// Detect the language code from the given value.
		final String verifiedCodeForSeg = LanguageDetector.detectLanguage(preferredLangCode);

		// An "und" result keeps the previous tag and preferences.
		if (!"und".equals(verifiedCodeForSeg))
		{
			// Apply the verified language code to the book's segmenter.
			setLanguageTag(verifiedCodeForSeg);
			// This saves the code even when setLanguageTag skipped it because the tag was
			// unchanged.
			AppPrefs.setLanguage(getBookDir(), verifiedCodeForSeg);
		}
	}

	@Override
	public void setChapterStatus(Integer i, DownloadState state)
	{
		// Besides valid chapter indexes, only the key -2 is accepted. Other keys are ignored.
		if (i == -2 || (i >= 0 && i < getChapterCount()))
		{
			meta.chapterStates.put(i, state);
			// A completed chapter also records a progress of 100.
			if (DownloadState.COMPLETE.equals(state)) meta.chapterPositions.put(i, 100);
		}
	}

	@Override
	public String getDisplayName()
	{
		return meta.displayName;
	}

	@Override
	public String getTitle()
	{
		return meta.title;
	}

	@Override
	public boolean hasNext()
	{
		return position.page < getPagesInChapter() - 1 || position.chapter < getChapterCount() - 1;
	}

	@Override
	public boolean isLocked()
	{
		return meta.isPrerecorded;
	}

	@Override
	public BookMeta getMeta()
	{
		return meta;
	}

	@Override
	public Annotation getNoteAt(final Sentence position)
	{
		final Map<Integer, Annotation> chapterNotes = notesByChapter.get(position.chapter);
		return chapterNotes != null ? chapterNotes.get(position.page) : null;
	}

	@Override
	public String getBookId()
	{
		// Books with equal display names share this ID. The hash can be negative, such as "-123".
		return "" + meta.displayName.hashCode();
	}

	int getMaxSampleLength()
	{
		// The checks run from the highest version down. For example, 90402 gives 150000, 90500
		// gives 100000, and anything up to 90101 gives 50000.
		if (meta.version > 90402) return 100000;
		if (meta.version > 90301) return 150000;
		if (meta.version > 90101) return 250000;
		return 50_000;
	}

	public synchronized void trimSleepNotes()
	{
		int n = sleepNotes.size();
		if (n > 10)
		{
			// Removes only the last entry. An 11-entry list goes back to 10, but a longer one
			// shrinks by one per call.
			sleepNotes.remove(n - 1);
			if (Log.isLoggable("BOOK", android.util.Log.DEBUG)) Log.debug("BOOK", "Trimmed the sleep timer notes.");
		}
	}

	/**
	 * @param pagePos Page position, which may be outside the current chapter.
	 * @return The text in a page of the current chapter, or an empty string for an index out of
	 * bounds or a null chapter.
	 */
	@Override
	public String getTextAt(final Sentence pagePos)
	{
		// Looks up the chapter named in pagePos, which need not be the current chapter.
		final Chapter chapter = getChapter(pagePos.chapter);
		if (chapter == null) return "";

		final String str = chapter.getSentenceText(pagePos.page);
		if (str == null) return "";

		// Remove ASCII control characters U+0000 through U+001F and U+007F, and then trim whitespace.
		return str.replaceAll("\\p{Cntrl}", "").trim();
	}

	@Override
	public int getPageEnd()
	{
		try
		{
			// Gives 0 when the page is out of range or no chapter is loaded.
			Segment cur = getPageAt(position.page);
			return cur != null ? cur.end : 0;
		}
		catch (Exception unknown)
		{
			return 0;
		}
	}

	@Override
	public String getBookDir()
	{
		return meta.bookKey;
	}

	@Override
	public int getChapterProgress(int i)
	{
		int prog = 0;

		if (meta != null)
		{
			Integer iProg = meta.chapterPositions.get(i);
			if (iProg != null) prog = iProg;
		}

		return prog;
	}

	@Override
	public void seekTo(int chapterIndex, int pageIndexInChapter)
	{
		// The chapter is reloaded only when it changes or none is loaded. A seek within the
		// chapter does not parse it again.
		if (chapterIndex != position.chapter || currentChapter == null) setChapter(chapterIndex);

		// Clamps the page to the valid range. For example, asking for page 9 of a 5-page chapter
		// gives page 4. A chapter with no pages gives 0.
		if (pageIndexInChapter >= getPagesInChapter()) pageIndexInChapter =
				getPagesInChapter() - 1;
		if (pageIndexInChapter < 0) pageIndexInChapter = 0;
		position.page = pageIndexInChapter;
	}

	@Override
	public void setChapterStatusWithProgress(Integer i, DownloadState state, int progress)
	{
		if (i == -2 || (i >= 0 && i < getChapterCount()))
		{
			meta.chapterStates.put(i, state);
			// Progress is stored as given, with no range check.
			meta.chapterPositions.put(i, progress);
		}
	}

	@Override
	public boolean isEpub()
	{
		return "application/epub+zip".equals(mimeType);
	}

	/** @return The number of segments in the current chapter. */
	public int getPagesInChapter()
	{
		return currentChapter.getSentences().size();
	}

	@Override
	public String getLanguageTag()
	{
		return languageTag;
	}

	/**
	 * Sets the language tag of this book, saves it in the preferences and updates the segmenters
	 * of the chapters.
	 */
	@Override
	public void setLanguageTag(final String languageTag)
	{
		// Normalize the tag.
		final String val = LanguageDetector.normalizeLanguage(languageTag);

		// Segmenters are rebuilt only when the normalized tag really changes and is not "und".
		if (!this.languageTag.equals(val) && !"und".equals(val))
		{
			// The tag is saved as passed in, while the field below holds the normalized value.
			AppPrefs.setLanguage(getBookDir(), languageTag);

			this.languageTag = val;

			// Update the locale used to create Segmenters.
			this.locale = Locale.forLanguageTag(val);
			// All chapters share one segmenter.
			final WordSegmenter segmenter = SegmenterFactory.create(locale, getMeta().version);
			for (final Chapter ch : chapters) ch.setParser(segmenter);
		}
	}

	@Override
	public synchronized void removeNotesAt(final Sentence anchor)
	{
		// A null anchor does nothing. Only sleep notes are removed; a bookmark at the anchor is
		// left for removeNote.
		if (anchor == null) return;
		sleepNotes.removeIf(ignoredVal -> matchesPosition(anchor, ignoredVal));
	}

	@Override
	public String getPositionLabel()
	{
		return position.serialize();
	}

	@Override
	public String getAuthor()
	{
		return meta.authors;
	}

	@Override
	public int getPageStart()
	{
		try
		{
			Segment cur = getPageAt(position.page);
			return cur != null ? cur.start : 0;
		}
		catch (Exception unknown)
		{
			return 0;
		}
	}

	@Override
	public Sentence nextPosition(final Sentence position)
	{
		// Works on a copy, so the given position is never changed.
		final Sentence nextPosition = new Sentence(position);
		final Chapter pageChapter = getChapter(position.chapter);

		// Null when the position's chapter is out of range.
		if (pageChapter == null) return null;

		if (nextPosition.page < pageChapter.getSentenceCount() - 1)
		{
			// We are on the same chapter.
			nextPosition.page++;
			return nextPosition;
		}
		else
		{
			// We are on the next chapter.
			do
			{
				// Skips chapters with no sentences. For example, with 3 chapters and chapter 1
				// empty, the last page of chapter 0 leads to page 0 of chapter 2.
				nextPosition.chapter++;
				nextPosition.page = 0;

				final Chapter nextChapter = getChapter(nextPosition.chapter);
				if (nextChapter != null && nextChapter.getSentenceCount() > 0) return nextPosition;
			} while (nextPosition.chapter < getChapterCount() - 1);

			// This could only mean we are truly at the end of the book.
			return null;
		}
	}

	@Override
	public long getRemainingLength()
	{
		try
		{
			long len = 0;

			int i = getChapterIndex();

			// Counts only the chapters after the current one, so the last chapter gives 0. Any
			// later chapter without text gives -1.
			if (i < chapters.size() - 1)
			{
				for (++i; i < chapters.size(); i++)
				{
					final Chapter ch = chapters.get(i);

					// The length is unknown while a chapter has no text.
					if (!ch.hasText()) return -1;

					len += ch.getLength();
				}
			}

			return len;
		}
		catch (Exception e)
		{
			if (Log.isLoggable("BOOK", android.util.Log.ERROR))
				Log.error("BOOK", "Error when computing remaining chapters length.", e);

			return -1;
		}
	}

	@Override
	public List<String> getChapterTitles()
	{
		final List<String> names = new ArrayList<>(getChapterCount());

		// Chapters with null titles are skipped, so positions in this list need not match chapter
		// indexes.
		for (final Chapter chapter : chapters) if (chapter.getTitle() != null)
			names.add(chapter.getTitle());

		return names;
	}

	@Override
	public synchronized void removeNote(final Sentence position)
	{
		final Map<Integer, Annotation> chapterNotes = notesByChapter.get(position.chapter);
		// Only the bookmark is removed, and nothing is saved; callers must save the notes
		// themselves.
		if (chapterNotes != null) chapterNotes.remove(position.page);
	}

	@Override
	public Annotation createTimerNote()
	{
		// Label the timer note with the current time and date.
		final Annotation note = createNote(position, ColorScheme.sleepTimer);
		// Uses the device locale: 24-hour time, short month and day, with no year.
		final DateFormat df = new SimpleDateFormat("HH:mm, MMM dd", Locale.getDefault());
		final String noteContent = App.context
				.getString(StringIds.sleepTimerNote, df.format(new Date()));
		note.setNote(noteContent);

		return note;
	}

	@Override
	public void setAudioEnabled(boolean uncompressed)
	{
		// Stays false whenever supportsAudio is false, which it always is in this class. The
		// change is saved at once.
		meta.reflowText = supportsAudio() && uncompressed;
		saveMeta();
	}

	@Override
	public int clampChapter(final int chapterIndex)
	{
		int sanitized = chapterIndex;
		// With 5 chapters, 7 gives 4 and -3 gives 0. With no chapters, it gives 0.
		if (sanitized >= getChapterCount()) sanitized = getChapterCount() - 1;
		if (sanitized < 0) sanitized = 0;
		return sanitized;
	}

	@Override
	public String getMimeType()
	{
		return mimeType;
	}

	@Override
	public boolean nextPage()
	{
		// Returns true only when the chapter changed.
		if (position.page < getPagesInChapter() - 1)
		{
			// Chapter remains the same.
			position.page++;
			return false;
		}
		else if (position.chapter < getChapterCount() - 1)
		{
			// Go to first page of next chapter.
			do
			{
				// Empty chapters are skipped forward. The last chapter ends the loop even when it
				// is empty.
				setChapter(++position.chapter);
				position.page = 0;
			} while (getPagesInChapter() == 0 && position.chapter < getChapterCount() - 1);

			return true;
		}

		return false;
	}

	@Override
	public List<Annotation> getBookmarks()
	{
		// Holds bookmarks only, in chapter and page order; sleep notes come from getSleepNotes.
		final List<Annotation> allNotes = new LinkedList<>();
		for (final Map<Integer, Annotation> chapterNotes : notesByChapter.values())
		{
			allNotes.addAll(chapterNotes.values());
		}

		return allNotes;
	}
}
