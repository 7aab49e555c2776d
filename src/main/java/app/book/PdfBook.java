/*
 * Manages a reading session for one PDF: it opens the file through a PdfRendererProcessor, makes
 * one chapter per page, picks the book language, restores the saved position and passes page
 * rendering and text extraction to the processor. The pageQueue deque is the state the session
 * shares with the processor. fillPageQueue orders it from the bookmarked page onwards, and the
 * language sample and bookmark preload take pages out of it while the book opens. onProgress moves
 * the page being read to its front, and startLoading hands the same deque to the processor's
 * background thread, which drains it. A page rendition is a one-character span holding the page
 * bitmap, named by the page number that readBitmap later parses back.
 */
package app.book;

import app.reader.model.BookContent;
import app.reader.model.Chapter;
import app.reader.model.PageChapter;

import app.errors.AccessDeniedException;
import app.errors.BookContentException;
import app.errors.CoverException;
import app.errors.OcrException;
import app.errors.PasswordProtectedException;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import app.files.FileManager;
import logging.Log;
import app.reader.settings.ZoomPanHandler;
import app.res.StringIds;

import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedDeque;

public class PdfBook extends BookSession {
    /**
     * Created in openDocument; page text loading, rendering and closing all go through it.
     */
    BookContent processor;
    /**
     * Set when OCR is off and pages give no text, either in the language sample or after full
     * extraction; while set, startLoading returns without doing anything.
     */
    private boolean detectionNeeded = false;
    /**
     * Page indices still waiting for text extraction; the processor's background thread polls it
     * while this session reorders it, hence a concurrent deque.
     */
    private final ConcurrentLinkedDeque<Integer> pageQueue = new ConcurrentLinkedDeque<>();
    /**
     * Copy of meta.showPreferencesDialog, taken in openDocument before that flag is cleared for
     * new books.
     */
    private boolean ocrEnabled;

    /**
     * Constructs a new book session with the specified book URI.
     */
    public PdfBook(Uri uri, boolean isNew, String password) throws BookParseException, AccessDeniedException, BookContentException, CoverException, OcrException, PasswordProtectedException, InterruptedException {
        super(uri, "application/pdf");
        long time = System.currentTimeMillis();
        try{
            openDocument(isNew, password);
            if(Log.isLoggable("", android.util.Log.INFO)) {
                Log.info("PDF", "PDF parsed in " + (System.currentTimeMillis() - time) + "");
            }
        } catch (OcrException e) {
            // An OCR failure while opening turns OCR off in the saved metadata, so the next open
            // uses plain text extraction; the error still reaches the caller.
            setUseOcr(false);
            throw e;
        } catch (AccessDeniedException | CoverException | BookContentException | PasswordProtectedException | InterruptedException | BookParseException e) {
            throw e;
        } catch (Throwable t) {
            // Any other failure, runtime errors included, reaches the caller as a
            // BookContentException.
            throw new BookContentException(t);
        }
    }

    /**
     * Extracts text from up to ten queued pages of this book.
     * If OCR is off and no text was extracted, detection is needed.
     */
    private String extractLanguageSample() throws BookParseException, BookContentException, OcrException, InterruptedException {
        StringBuilder dummy = new StringBuilder();
        try {
            // At most ten pages are sampled, fewer for shorter books; the loop also ends early
            // when the queue empties or 1000 characters are collected.
            int maxChapters = Math.min(10, chapters.size());
            for (int x = 0; x < maxChapters; x++) {
                // poll removes the page from the queue, so the background extractor will not load
                // it again after it is loaded here.
                Integer p = pageQueue.poll();
                if (p == null)
                    break;
                PageChapter chapter = (PageChapter) chapters.get(p);
                chapter.ensureLoaded(processor);
                dummy.append(chapter.getText());
                // Checked after appending, so the sample can pass 1000 characters by up to one
                // page of text.
                if (dummy.length() >= 1000)
                    break; // enough text for the sample
                if (Thread.interrupted()) {
                    // Closing the processor before propagating releases the document and renderer
                    // of an interrupted open.
                    close();
                    throw new InterruptedException();
                }
            }
            // Without OCR, an empty sample marks the book so that startLoading skips extraction.
            if (!meta.useOcr && dummy.length() == 0)
                detectionNeeded = true;
        } catch (InterruptedException | OcrException | BookParseException e) {
            throw e;
        } catch (Exception ex) {
            if(Log.isLoggable("", android.util.Log.ERROR))
                Log.exception("PDF", "Error extracting the language detection sample.", ex);
            // Other exceptions are logged and wrapped, so callers only see the declared exception
            // types.
            throw new BookContentException(ex);
        }
        return dummy.toString();
    }

    /**
     * Preloads the page text for the specified bookmark.
     */
    private void preloadBookmarkPage(String bookmarkSerialized) throws BookParseException, BookContentException, OcrException {
        try {
            Sentence bookmark = Sentence.parse(bookmarkSerialized);
            int page = bookmark.chapter;
            // The page is loaded only if it was still queued; removing it first keeps the
            // background thread from loading it too, and a page already taken by the language
            // sample is skipped.
            if (pageQueue.removeFirstOccurrence(page)) {
                Chapter chapter = getChapter(page);
                // A null chapter is skipped without error.
                if (chapter != null)
                    ((PageChapter) chapter).ensureLoaded(processor);
            }
        } catch (BookContentException | OcrException | BookParseException ex) {
            if(Log.isLoggable("", android.util.Log.ERROR))
                Log.exception("PDF", "Failed to preload page for bookmark " + bookmarkSerialized, ex);
            throw ex;
        }
    }

    /**
     * Sets meta.hasSsml from the first page's text, loading page 0 first if it is still queued.
     */
    private void detectSsmlSignature() {
        try {
            preloadBookmarkPage(new Sentence(0, 0).serialize());
            String firstPageText = chapters.get(0).getText().toString();
            // True only when the first page text begins with exactly this mark; any leading
            // character, whitespace included, makes it false.
            meta.hasSsml = firstPageText.startsWith("<mark name=\"uses_ssml\"/>");
        } catch (Exception ex) {
            if(Log.isLoggable("", android.util.Log.ERROR))
                Log.exception("PDF", "Failed to detect if the doc starts with the SSML signature.", ex);
        }
    }

    private void fillPageQueue() {
        String bookmarkStr = AppPrefs.getBookPos(getBookDir(), getBookId());
        Sentence cur = Sentence.parse(bookmarkStr);
        int curPage = cur.chapter;
        int numPages = chapters.size();
        // Example: with 5 pages and the bookmark on page 3 the queue becomes 3, 4, 0, 1, 2, so
        // extraction starts where the reader is and wraps around.
        for (int x = curPage; x < numPages; x++) {
            pageQueue.add(x);
        }
        for (int x = 0; x < curPage; x++) {
            pageQueue.add(x);
        }
    }

    public void setDetectDuplicateText(boolean enabled) {
        meta.detectDuplicateText = enabled;
        saveMeta();
    }

    @Override
    public void onProgress(int page) {
        // Only a page still waiting is moved; a page already extracted is not queued again.
        if(pageQueue.removeFirstOccurrence(page)) {
            // At the head, it is the next page the background loop polls.
            pageQueue.addFirst(page); // process next
        }
    }

    void openDocument(boolean isNew, String password) throws BookParseException, AccessDeniedException, BookContentException, CoverException, OcrException, PasswordProtectedException, InterruptedException {
        // The processor works on a local copy of the book file.
        File outFile = FileManager.ensureLocalBookFile(uri, "application/pdf");
        try {
            processor = new PdfRendererProcessor();
            processor.importBook(uri, meta, outFile, password, isNew);
        } catch (PasswordProtectedException | BookContentException | AccessDeniedException e) {
            throw e;
        } catch (Throwable t) {
            if(Log.isLoggable("", android.util.Log.ERROR))
                Log.exception("PDF", "Failed to instantiate the PdfBoxProcessor.", t);
            // Failures other than the three rethrown types are logged and become
            // AccessDeniedException.
            throw new AccessDeniedException(t);
        }
        // Read before the flag is cleared below, so isOcrEnabled reports the value stored before
        // this open.
        ocrEnabled = meta.showPreferencesDialog;
        if(isNew) {
            meta.showPreferencesDialog = false;
            saveMeta();
            // Chapters must be in place before fillPageQueue, which sizes the queue from
            // chapters.size().
            chapters.addAll(processor.getChapters());
            fillPageQueue();

            String sysLang = AppPrefs.getLanguage(getBookDir());
            // A language from the preferences wins; the text sample is extracted only when both
            // the preference and the book's tag are "und".
            if(!"und".equals(sysLang)) {
                setLanguageTag(sysLang); // language set in the preferences
            } else if ("und".equals(languageTag)) {
                // auto, but no language defined
                String dummy = extractLanguageSample();
                setLanguage(dummy);
            }

            // Passed once the language is settled, so pages loaded afterwards are segmented for
            // that locale.
            processor.setLocale(locale);
            preloadBookmarkPage(AppPrefs.getBookPos(getBookDir(), getBookId()));

            preloadBookmarkPage(AppPrefs.getBookPos(getBookDir(), getBookId()));
            // Reads the bookmark again and seeks the session to that page and paragraph.
            restorePosition(getBookDir());

            detectSsmlSignature();
        } else {
            // For a book that is not new, importBook has already closed the processor after
            // reading metadata, so only the metadata is saved.
            saveMeta();
        }
    }

    public void setOcrScript(String script) {
        meta.ocrScript = script;
        saveMeta();
    }
    public void setSortByPosition(boolean sortByPosition) {
        meta.sortByPosition = sortByPosition;
        saveMeta();
    }

    public void setUseOcr(boolean useOcr) {
        meta.useOcr = useOcr;
        saveMeta();
    }

    public boolean isDetectionNeeded() {
        return detectionNeeded;
    }

    @Override
    public int getTimerTitleRes() { return StringIds.pdfTimerTitle; }
    @Override
    public int getStartPage(String serializedPosition) {
        // Always page 0, whatever position is passed.
        return 0;
    }
    @Override
    public boolean supportsAudio() {
        return true;
    }

    @Override
    public int getNoteLabelRes() {
        return StringIds.pdfNoteLabel;
    }

    @Override
    public void restorePosition(String bookDir) {
        // The bookDir argument is not read; the position comes from getBookDir(), with the
        // bookmark's chapter field as the page index and its page field as the paragraph.
        Sentence cur = Sentence.parse(AppPrefs.getBookPos(getBookDir(), getBookId()));
        int curPage = cur.chapter;
        int curPara = cur.page;
        currentChapter = getChapter(curPage);
        seekTo(curPage, curPara);
    }

    @Override
    public void startLoading(BookListener observer) {
        try {
            // When flagged, the observer gets neither onComplete nor onError.
            if(detectionNeeded)
                return;
            BookListener listener = new BookListener() {
                @Override
                public void onError(Throwable ex) {
                    observer.onError(ex);
                }

                @Override
                public void onComplete() {
                    // Recomputed from every chapter once extraction ends, replacing any earlier
                    // total.
                    totalLength = 0;
                    for (Chapter c: chapters) {
                        totalLength += c.getLength();
                    }
                    // The same empty-text check as the language sample, now over the whole book.
                    if (!meta.useOcr && totalLength == 0)
                        detectionNeeded = true;
                    observer.onComplete();
                }

                @Override
                public void onPageDone(int pageNum) {
                    observer.onPageDone(pageNum);
                }
            };
            // The processor polls pageQueue on its own thread, and onProgress can still reorder it
            // meanwhile.
            processor.startExtraction(listener, pageQueue);
        } catch (Throwable e) {
            if(Log.isLoggable("", android.util.Log.ERROR))
                Log.exception("PDF", "Error starting the background processor.", e);
            // Failures while starting go to observer.onError instead of being thrown.
            observer.onError(e);
        }
    }

    @Override
    public void close() {
        try {
            // Errors while closing are ignored.
            processor.close();
        } catch (Throwable ignored) {}
    }

    public boolean usesOcr() {
        return meta.useOcr;
    }
    public boolean isOcrEnabled() {
        return ocrEnabled;
    }

    public void renderRendition(int chapterNum, int rendererWidth, float zoomFactor, int offset) {
        try {
            // A bad index or a chapter of another type is caught by the outer handler and only
            // logged.
            PageChapter chapter = (PageChapter) chapters.get(chapterNum);
            SpannableStringBuilder spannable;
            try {
                if(Log.isLoggable("", android.util.Log.DEBUG)) {
                    Log.debug("PDF", "Preparing rendition for PDF page " + chapterNum + ", screenWidth=" + rendererWidth + ", zoom=" + zoomFactor + "" + offset);
                }
                // renderPage throws BookException when the page at this width passes its pixel
                // limit, handled below.
                Bitmap bitmap = processor.renderPage(chapterNum, rendererWidth, zoomFactor, offset);
                Drawable drawable = new BitmapDrawable(App.context.getResources(), bitmap);
                // Bounds equal to the bitmap make the drawable show at its own pixel size.
                drawable.setBounds(new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                spannable = new SpannableStringBuilder(" ");
                // The span name is the page index in decimal; readBitmap parses the same string
                // back into the page number.
                String previousRenderingName = "" + chapterNum;
                spannable.setSpan(new ZoomPanHandler(drawable, previousRenderingName),
                    0, 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                chapter.setStyledText(spannable);
            } catch (IllegalStateException ignored) {
                // skip the rendition
            } catch (BookException pde) {
                spannable = new SpannableStringBuilder(App.context.getString(StringIds.pdfPageTooLarge));
                chapter.setStyledText(spannable);
            } catch (Throwable t) {
                if(Log.isLoggable("", android.util.Log.ERROR)) {
                    Log.exception("PDF", "Cannot prepare the rendition for PDF page " + chapterNum, t);
                }
                spannable = new SpannableStringBuilder(App.context.getString(StringIds.renderError));
                chapter.setStyledText(spannable);
            }
        } catch (Throwable t) {
            if(Log.isLoggable("", android.util.Log.ERROR)) {
                Log.exception("PDF", "Cannot prepare the rendition for PDF page " + chapterNum, t);
            }
        }
    }

    // View
    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public Bitmap readBitmap(String imageName, int maxWidth, float zoom, int offset) {
        // imageName must be a decimal page index as set by renderRendition; parseInt runs outside
        // the try, so a non-number is thrown to the caller.
        int page = Integer.parseInt(imageName);
        try {
            return processor.renderPage(page, maxWidth, zoom, offset);
        } catch (Throwable t) {
            if(Log.isLoggable("", android.util.Log.ERROR)) {
                Log.exception("PDF", "Cannot render the PDF page " + imageName, t);
            }
        }
        // Null means rendering failed and the error was logged.
        return null;
    }

    @Override
    public void releaseChapter(int chapterIdx) {
        Chapter chapter = getChapter(chapterIdx);
        // Drops this chapter's rendition; renderRendition builds a new one when the page is shown
        // again.
        if (chapter != null)
            chapter.clearStyledText();
    }

    @Override
    public void renderImages(int chapterNum, int rendererWidth, float zoomFactor, int offset) {
        renderRendition(chapterNum, rendererWidth, zoomFactor, offset);
    }
}
