/*
 * Reads a PDF with PDFBox for metadata, page count, outline and text, and with Android's
 * PdfRenderer for bitmaps used as page images, covers and OCR input. importBook must run first: it
 * opens both, and for a book that is not new it closes everything again right after filling the
 * metadata. getChapters then makes one PageChapter per page, and each page's text later comes from
 * getPageText, either through the version-chosen text stripper or through ML Kit OCR on a rendered
 * bitmap. startExtraction runs extractInBackground on a new thread that drains a shared queue of
 * page indices, loading each page and reporting to a listener until the queue is empty or close
 * sets the closed flag. The two page-rendering methods are synchronized, so only one PdfRenderer
 * page is open at a time.
 */
package app.book;

import app.reader.model.BookContent;
import app.reader.model.BookMeta;
import app.reader.model.PageChapter;

import app.sentences.NewlineSpanStripper;
import app.sentences.PdfTextExtractor;
import app.sentences.PlainSpanStripper;
import app.sentences.SegmenterFactory;
import app.sentences.SpannableBuilder;
import app.sentences.TextExtractor;
import app.sentences.WordSegmenter;

import app.files.FileManager;
import logging.Log;
import app.res.StringIds;
import app.util.Throttler;

import app.errors.AccessDeniedException;
import app.errors.BookContentException;
import app.errors.CoverException;
import app.errors.OcrException;
import app.errors.PasswordProtectedException;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velvara.evoicereader.App;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

public class PdfRendererProcessor implements BookContent {
    /**
     * Creates the OCR engine in importBook.
     */
    private final OcrHelper pageLock = new OcrHelper();

    private Uri uri;
    private PDDocument document = null;
    /**
     * Set by close; the background loop checks it before each page and before its final callbacks.
     */
    private boolean closed = false;
    /**
     * One entry per PDF page in page order, filled by getChapters and indexed by page number
     * throughout.
     */
    protected final List<PageChapter> pages = new LinkedList<>();

    /**
     * Stays open for the renderer's lifetime and is closed in close.
     */
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    /**
     * Created only when meta.useOcr is set at import.
     */
    private TextRecognizer ocrEngine;
    /**
     * The BookMeta from importBook; its OCR, duplicate-text, sort and version fields are read on
     * each page extraction or locale change.
     */
    private BookMeta settings;
    private TextExtractor textStripper;
    private WordSegmenter textCleaner;
    /**
     * Longest OCR line seen so far in characters, starting at 100 and only growing; OCR renders
     * pages maxLineLength * 24 pixels wide, so 100 gives 2400 pixels.
     */
    private int maxLineLength = 100;

    private void extractInBackground(ConcurrentLinkedDeque queue, BookListener observer) {
        long time = System.currentTimeMillis();
        try {
            Throttler throttler = new Throttler();
            PageChapter chapter;
            Integer chapterNum;
            chapterNum = (Integer) queue.poll();
            // Ends when the queue is empty or close was called; a page the session moves to the
            // queue's head is taken next.
            while (!closed && chapterNum != null) {
                throttler.tick();
                chapter = pages.get(chapterNum);

                // An exception while loading a page ends the whole loop and goes to onError; the
                // remaining pages stay queued.
                chapter.ensureLoaded(this);
                try {
                    // Listener exceptions are swallowed so they cannot stop extraction.
                    observer.onPageDone(chapterNum);
                } catch (Exception ignored) {
                }
                chapterNum = (Integer) queue.poll();
            }

            throttler.finish();
            try {
                // After close, neither onComplete nor onError is delivered.
                if (!closed)
                    observer.onComplete();
            } catch (Exception ignored) {
            }
        } catch (Throwable e) {
            if(Log.isLoggable("", android.util.Log.ERROR))
                Log.exception("", "Background extraction failed.", e);
            try {
                if (!closed)
                    observer.onError(e);
            } catch (Exception ignored) {

            }
        } finally {
            if (Log.isLoggable("", android.util.Log.INFO)) {
                Log.info("", "Text extraction took " + (System.currentTimeMillis() - time) + "");
            }
        }
    }

    private void fillMetadata(Context context, BookMeta meta) {
        PDDocumentInformation docInfo = document.getDocumentInformation();

        String cleanTitle = docInfo.getTitle();
        if (cleanTitle != null && !cleanTitle.isEmpty()) {
            // The title is replaced only when the document has a non-empty one; otherwise the meta
            // keeps its earlier title.
            meta.title = BookSession.truncateDefault(cleanTitle);
        }

        String authors = docInfo.getAuthor();
        if (authors != null && !authors.isEmpty()) {
            meta.authors = BookSession.truncateDefault(authors);
            // Formatted with the title as it stands after the step above, which may be the earlier
            // value.
            meta.displayName = context.getString(StringIds.authorTitleFormat, meta.authors, meta.title);
        } else {
            meta.displayName = meta.title;
        }

        String pubInfo = docInfo.getSubject();
        if (pubInfo != null && !pubInfo.isEmpty()) {
            // Example: subject "Physics" gives "Physics, PDF".
            meta.publishingInfo = pubInfo + ", PDF";
        } else {
            meta.publishingInfo = context.getString(StringIds.pdfPublishingInfo);
        }
    }

    private void renderCover(Context context) throws AccessDeniedException, CoverException {
        try {
            if (renderer.getPageCount() > 0) {
                Resources resources = context.getResources();
                // The full cover is rendered at screen width and the small one at 96 dp, both at
                // zoom 1 with no offset.
                Bitmap coverBitmap = renderPage(0, resources.getDisplayMetrics().widthPixels, 1.0f, 0);
                if (coverBitmap != null) {
                    FileManager.saveCover(uri, coverBitmap);
                    // Recycled right after saving to free the bitmap memory at once.
                    coverBitmap.recycle();
                }

                Bitmap smallCoverBitmap = renderPage(0, (int)App.dpToPx(96, resources), 1.0f, 0);
                if (smallCoverBitmap != null) {
                    FileManager.saveSmallCover(uri, smallCoverBitmap);
                    smallCoverBitmap.recycle();
                }
            }
        } catch (CoverException|AccessDeniedException e) {
            // Only these two cover-related errors reach importBook's caller.
            throw e;
        } catch (Throwable t) {
            // Other failures are only logged, so a cover problem does not stop the import.
            if(Log.isLoggable("", android.util.Log.ERROR))
                Log.exception("", "Error rendering the PDF cover.", t);
        }
    }

    /**
     * Renders a whole page for OCR; unlike renderPage it shrinks an oversized page instead of
     * refusing it.
     */
    private synchronized Bitmap renderPageBitmap(int page, int maxWidth) throws BookParseException {
        if (maxWidth == 0)
            throw new BookParseException("Requested width was zero.");
        int pageCount = renderer.getPageCount();
        if (pageCount > page) {
            try (PdfRenderer.Page pageObj = renderer.openPage(page)) {
                float origHeight = pageObj.getHeight();
                float origWidth = pageObj.getWidth();

                if (origHeight == 0 || origWidth == 0)
                    throw new BookParseException("PDF page width was zero.");
                // The height keeps the aspect ratio: a 612 x 792 point page at width 2400 gives
                // (int)(792 / 612 * 2400) = 3105.
                int scaledHeight = (int) (origHeight / origWidth * maxWidth);

                long area = (long)scaledHeight * maxWidth;
                float scaleFactor = 1.0f;
                // The limit is 24 million pixels. Example: width 6000 on that page gives height
                // 7764 and an area near 46.6 million, a factor near 0.515, and a bitmap of about
                // 3091 x 4000.
                if (area > 24000000L) {
                    scaleFactor = 2.4E7f / (float)area; // < 1, reduces the bitmap dimensions, aspect ratio is retained
                    maxWidth *= scaleFactor;
                    scaledHeight *= scaleFactor;
                }
                // A width scaled down to zero becomes a BookException, which the catch below
                // rethrows unchecked.
                if (maxWidth == 0) throw new BookException("PDF page size too large: " + maxWidth + "" + scaledHeight);

                int bitmapWidth = maxWidth;

                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                // Filling with white first makes page areas the renderer leaves unpainted white
                // instead of transparent in the OCR input.
                bitmap.eraseColor(Color.WHITE);
                pageObj.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                return bitmap;
            } catch (BookException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IndexOutOfBoundsException("Cannot render page " + page + ", document has only " + pageCount + " pages.");
        }
    }

    @Override
    public void importBook(Uri uri, BookMeta meta, File inFile, String password, boolean isNew) throws AccessDeniedException, BookContentException, CoverException, PasswordProtectedException {
        try {
            this.settings = meta;
            this.uri = uri;
            // PDFBox opens the file on every import, new or not, since the metadata comes from it.
            document = PDDocument.load(inFile, password);

            fillMetadata(App.context, meta);

            if(isNew) {
                // The renderer reads the same local file through a read-only descriptor.
                fileDescriptor = ParcelFileDescriptor.open(inFile, ParcelFileDescriptor.MODE_READ_ONLY);
                // The page renderer needs the password too; it takes one from Android 15 on.
                renderer = password != null && android.os.Build.VERSION.SDK_INT >= 35
                        ? new PdfRenderer(fileDescriptor, new LoadParams.Builder().setPassword(password).build())
                        : new PdfRenderer(fileDescriptor);


                // The engine is built for meta.ocrScript and only when OCR is on.
                if(meta.useOcr) {
                    ocrEngine = pageLock.createEngine(meta.ocrScript);
                }
                // A cover is rendered only when none is saved yet.
                if(FileManager.isCoverMissing(uri)) {
                    renderCover(App.context);
                }
                // Segments with the device locale until setLocale replaces it.
                textCleaner = SegmenterFactory.create(Locale.getDefault(), meta.version);

                // The stripper is chosen by metadata version: 130202 or more picks
                // NewlineSpanStripper, 130150 picks PlainSpanStripper, below 130105
                // PdfTextExtractor.
                if (meta.version >= 130202) {
                    textStripper = new NewlineSpanStripper();
                } else if (meta.version >= 130105) {
                    textStripper = new PlainSpanStripper();
                } else {
                    textStripper = new PdfTextExtractor();
                }
            } else {
                // For a book that is not new only the metadata was needed, so everything is
                // released at once.
                close();
            }
        } catch (AccessDeniedException|CoverException e) {
            throw e;
        }
        catch (SecurityException|InvalidPasswordException e) {
            // A wrong or missing password becomes PasswordProtectedException; every failure path
            // calls close first, releasing whatever was opened.
            close();
            throw new PasswordProtectedException(e);
        }
        catch (IOException e) {
            close();
            throw new AccessDeniedException(e);
        } catch (Throwable ioex) {
            close();
            throw new BookContentException(ioex);
        }
    }

    @Override
    public Collection<PageChapter> getChapters() {
        // Without a loaded document, pages is returned as it is.
        if (document == null)
            return pages;
        else {
            int pageCount = document.getNumberOfPages();
            for (int x = 0; x < pageCount; x++) {
                // The title is the 1-based page number, so index 0 is "1"; addBookmarks may append
                // outline titles.
                PageChapter chapter = new PageChapter(x, 0, ""+(x+1), textCleaner);
                pages.add(chapter);
            }
            try {
                PDDocumentOutline root = document.getDocumentCatalog().getDocumentOutline();
                if (root != null) {
                    PDOutlineItem item = root.getFirstChild();
                    if (item != null)
                        addBookmarks(document, item, 0, pageCount);
                }
            } catch (Throwable t) {
                // A broken outline is only logged; the pages keep their numeric titles.
                if(Log.isLoggable("", android.util.Log.ERROR))
                    Log.exception("", "Parsing the PDF document TOC failed.", t);
            }
            return pages;
        }
    }

    @Override
    public SpannableBuilder getPageText(int page) throws BookParseException, BookContentException, OcrException {
        // useOcr is read on each call, so a change to the meta applies to pages loaded afterwards.
        if(settings.useOcr)
            return extractPageAdaptive(page);
        else
            return extractPageText(page);
    }

    @Override
    public void close() {
        // Set first so the background loop stops before its next page and skips its final
        // callbacks.
        closed = true;
        if(Log.isLoggable("", android.util.Log.DEBUG))
            Log.debug("", "Book closed.");
        // Each resource is closed in its own try, so a failure or a null field from an import that
        // stopped midway does not skip the others.
        try {
            renderer.close();
        } catch (Exception ignored) {}
        try {
            document.close();
        } catch (Exception ignored) {
        }
        try {
            fileDescriptor.close();
        } catch (Exception ignored) {
        }
    }

    // View

    @Override
    public synchronized Bitmap renderPage(int page, int maxWidth, float zoom, int offset) throws BookParseException, BookException {
        // Unlike renderPageBitmap, an oversized page throws BookException here instead of
        // shrinking; the area check uses the unzoomed height.
        int pageCount = renderer.getPageCount();
        if (pageCount > page) {
            try (PdfRenderer.Page pageObj = renderer.openPage(page)) {
                float origHeight = pageObj.getHeight();
                float origWidth = pageObj.getWidth();

                if (origHeight == 0 || origWidth == 0)
                    throw new BookParseException("PDF page width was zero.");
                int scaledHeight = (int) (origHeight / origWidth * maxWidth);

                long area = (long)scaledHeight * maxWidth;
                if (area > 24000000L)
                    throw new BookException("PDF page size too large: " + maxWidth + "" + scaledHeight);

                // prepare matrix
                float widthInLayout = maxWidth * zoom;

                // The bitmap width stays maxWidth at any zoom, while the height grows with zoom so
                // the whole zoomed page height fits.
                int bitmapWidth = (int) (maxWidth);
                int bitmapHeight = (int) (scaledHeight * zoom);
                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                Matrix transform =
                    new Matrix();
                // Scales page points so the page spans widthInLayout pixels.
                transform.postScale(widthInLayout / origWidth, widthInLayout / origWidth);
                // center the zoomed page horizontally, shifted by the offset
                transform.postTranslate(offset - (int) ((widthInLayout - maxWidth) / 2), 0);
                pageObj.render(bitmap, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } else {
            throw new IndexOutOfBoundsException("Cannot render page " + page + ", document has only " + pageCount + " pages.");
        }
    }

    @Override
    public void startExtraction(BookListener observer, ConcurrentLinkedDeque<Integer> pageQueue) {
        // Each call starts a new thread, which shares the caller's queue.
        new Thread(()->extractInBackground(pageQueue, observer)).start();
    }

    @Override
    public void setLocale(Locale selected) {
        // PageChapters made earlier in getChapters were constructed with the previous instance.
        textCleaner = SegmenterFactory.create(selected, settings.version);
    }

    public SpannableBuilder extractPageOcr(int page) throws BookParseException, OcrException {
        SpannableBuilder spannableBuilder = new SpannableBuilder();
        long startTime = System.currentTimeMillis();
        // The render width follows the longest line seen so far, so pages with longer lines are
        // rendered wider.
        Bitmap bitmap = renderPageBitmap(page, maxLineLength * 24);
        long moment = System.currentTimeMillis();
        long renderingTime = moment - startTime;

        try {
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            // Tasks.await blocks the calling thread until ML Kit finishes recognition.
            Text ocrTextResult = Tasks.await(ocrEngine.process(image));
            if(ocrTextResult != null) {
                for(Text.TextBlock block: ocrTextResult.getTextBlocks()) {
                    for(Text.Line line: block.getLines()) {
                        String text = line.getText();
                        if(text.length() > maxLineLength)
                            maxLineLength = text.length();
                        spannableBuilder.append(text);
                        // Lines are joined with one space, and each text block ends with a
                        // newline.
                        if(!text.endsWith(" "))
                            spannableBuilder.append(" ");
                    }
                    spannableBuilder.append("\n");
                }
            }
        } catch (Throwable t) {
            if(Log.isLoggable("", android.util.Log.ERROR))
                Log.exception("", "Error applying OCR.", t);
            // Tasks.await wraps a task failure, so the ML Kit error code is looked for in the
            // cause; UNAVAILABLE gets a language-unavailable message.
            if (t.getCause() instanceof MlKitException && ((MlKitException)t.getCause()).getErrorCode() == MlKitException.UNAVAILABLE) {
                throw new OcrException(t, StringIds.ocrLanguageUnavailable);
            }
            throw new OcrException(t, StringIds.ocrFailed);
        } finally {
            // The bitmap is recycled on success and on failure.
            bitmap.recycle();
        }
        if(Log.isLoggable("", android.util.Log.INFO)) {
            long finalTime = System.currentTimeMillis();
            long total = finalTime - startTime;
            Log.info("", "Page " + page + ": rendering took " + renderingTime + "ms, extraction took " + total + "ms, max line length: " + maxLineLength + "chars.");
        }
        return spannableBuilder;
    }

    public SpannableBuilder extractPageText(int page) throws BookContentException {
        long startTime = System.currentTimeMillis();
        // The stripper is reused across pages, so it is reset and reconfigured on every call.
        textStripper.reset();
        textStripper.setShouldSeparateByBeads(true);
        textStripper.setSuppressDuplicateOverlappingText(settings.detectDuplicateText);
        textStripper.setSortByPosition(settings.sortByPosition);
        // PDFBox numbers pages from 1, so index 4 extracts page 5 and nothing else.
        textStripper.setStartPage(page + 1);
        textStripper.setEndPage(page + 1);
        try {
            SpannableBuilder result = textStripper.extractPage(document);

            if (Log.isLoggable("", android.util.Log.INFO)) {
                long finalTime = System.currentTimeMillis();
                Log.info("", "Page " + page + ": extraction took " + (finalTime - startTime) + "");
            }
            return result;
        } catch(IOException e) {
            throw new BookContentException(e);
        }
    }

    public SpannableBuilder extractPageAdaptive(int page) throws BookParseException, OcrException {
        int oldLineSize = maxLineLength;
        SpannableBuilder result1 = extractPageOcr(page);
        // Example: 100 before and 130 after gives 1.3, so the page is OCRed again at 3120 pixels
        // and the first result dropped; 115 gives 1.15 and the first result is kept.
        float oldLineSize1 = (float)maxLineLength/(float)oldLineSize;
        if(oldLineSize1 > 1.2f) {
            result1 = extractPageOcr(page);
        }
        return  result1;
    }

    protected void addBookmarks(PDDocument document, PDOutlineItem node, int level, int maxPages) {
        // The depth is capped at the page count to stop endless recursion on an outline that loops
        // back on itself.
        if (level > maxPages) {
            // nesting deeper than the page count means the outline refers back to itself
            if (Log.isLoggable("", android.util.Log.ERROR))
                Log.error("", "This document has a cyclic TOC (a page is child of one of its children).");
            return;
        }
        while (node != null) {
            int pageNum = -1;
            try {
                PDPage targetPage = node.findDestinationPage(document);
                pageNum = document.getDocumentCatalog().getPages().indexOf(targetPage);
                // Returning here also skips this node's children and every later sibling in this
                // chain.
                if (pageNum == -1) {
                    if(Log.isLoggable("", android.util.Log.ERROR))
                        Log.error("", "Cannot find the page for this bookmark.");
                    return;
                }

                PageChapter c = pages.get(pageNum);
                String persistedTitle = node.getTitle();
                if (persistedTitle != null && c != null)
                    c.setTitle(c.getTitle() + " - " + persistedTitle);

                if (node.hasChildren()) {
                    // Only the first child is passed down, since the recursive call walks its
                    // siblings itself.
                    for (PDOutlineItem child : node.children()) {
                        addBookmarks(document, child, level + 1, maxPages);
                        break; // the child's siblings are walked by the recursive call
                    }
                }
            } catch (Exception ex) {
                if (Log.isLoggable("", android.util.Log.ERROR))
                    Log.exception("", "Got an error processing TOC page " + pageNum, ex);
            }
            // After an exception for one node, the walk goes on with the next sibling.
            node = node.getNextSibling();
        }
    }
}
