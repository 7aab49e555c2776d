package app.book;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import app.dialog.ColorScheme;
import app.download.DownloadState;
import app.errors.LowMemoryException;
import app.reader.model.Annotation;
import app.reader.model.BookMeta;
import app.reader.model.Chapter;
import app.reader.model.Segment;

import java.util.List;
import java.util.Map;

/**
 * An open book: its chapters and sentences, the reading position, notes and bookmarks, metadata
 * and, for the formats that have them, images and page renditions. BookSession implements it.
 */
public interface Book2
{
	Uri getUri();

	String getMimeType();

	String getTitle();

	String getAuthor();

	String getFormat();

	String getDisplayName();

	String getBookDir();

	String getBookId();

	BookMeta getMeta();

	void saveMeta();

	Book createSnapshot();

	Drawable getCover();

	boolean isWelcomeBook();

	boolean isEpub();

	boolean isPdf();

	boolean isHtml();

	boolean isLocked();

	boolean isSeekable();

	boolean supportsAudio();

	boolean hasAudio();

	void setAudioEnabled(boolean enabled);

	String getAudioDir();

	String getLanguageTag();

	void setLanguageTag(String languageTag);

	// Chapters

	int getChapterCount();

	Chapter getChapter(int i);

	int getChapterIndex();

	String getChapterTitle();

	List<String> getChapterTitles();

	int getChapterPageCount(int chapterIndex);

	int getCurrentChapterLength();

	int clampChapter(int chapterIndex);

	DownloadState getChapterStatus(Integer i);

	void setChapterStatus(Integer i, DownloadState state);

	void setChapterStatusWithProgress(Integer i, DownloadState state, int progress);

	int getChapterProgress(int i);

	/** @return The total number of characters of the book's text. */
	long getTotalLength();

	/** @return The length of the chapters after the current one, or -1 while unknown. */
	long getRemainingLength();

	// Position

	Sentence getPosition();

	String getPositionLabel();

	void seekTo(int chapterIndex, int pageIndexInChapter);

	void restorePosition(String bookDir);

	default int getStartPage(String serializedPosition)
	{
		return 0;
	}

	boolean hasNext();

	boolean hasPrevious();

	/** @return True when the chapter changed. */
	boolean nextPage();

	/** @return True when the chapter changed. */
	boolean movePrevious();

	Sentence nextPosition(Sentence position);

	Segment getPositionPage(Sentence position);

	int getPageStart();

	int getPageEnd();

	String getTextAt(Sentence position);

	String getCurrentText();

	String getSample(int sampleCharLen);

	String describePosition(Sentence position);

	// Notes and bookmarks

	Annotation createBookmark();

	Annotation createNote(Sentence position, ColorScheme colorSpec);

	Annotation createTimerNote();

	void addNote(Annotation note);

	void saveSleepNote(Annotation note);

	void saveNotesAsync();

	void removeNote(Sentence position);

	void removeNotesAt(Sentence anchor);

	Annotation getNoteAt(Sentence position);

	List<Annotation> getBookmarks();

	List<Annotation> getSleepNotes();

	Map<Integer, Annotation> getNotesForChapter(int chapterIndex);

	int getNoteLabelRes();

	int getTimerTitleRes();

	// Background work

	void startLoading(BookListener listener);

	void onProgress(int page);

	void close();

	// Images and page renditions, for the formats that have them

	/** Puts the images (or the page rendition) of a chapter into its styled text. */
	default void renderImages(int index, int maxWidth, float density, int panX)
			throws LowMemoryException, InterruptedException
	{
	}

	/** Drops what renderImages added to a chapter. */
	default void releaseChapter(int chapterIndex)
	{
	}

	/** @return An image of the book (an EPUB resource or a PDF page) for the image viewer. */
	default Bitmap readBitmap(String source, int maxWidth, float zoom, int offset)
	{
		return null;
	}

	/** @return How deep a chapter sits in the table of contents; chapters are kept as one flat list. */
	default int getIndentLevel(int chapterIndex)
	{
		return 0;
	}

	/** @return The chapter an internal link leads to, or -1. */
	default int findLocation(String href)
	{
		return -1;
	}
}
