/*
 * Opens an EPUB with epublib, refuses books whose archive carries a rights file, and fills the
 * shared book metadata (title, authors, publishing info, language), which is saved for every open.
 * When fully opened, the spine's XHTML resources are fed in order to one ChapterBuilder, whose
 * parser callbacks split the text into chapters at flattened table-of-contents entries and
 * whenever a chapter grows past the maximum sample length. Images are not decoded while chapters
 * load: renderImages later turns each chapter's image markers into drawable spans on a small
 * thread pool, and readBitmap decodes single images on request. The parsed book is held only
 * weakly, and openBookLazily reparses the archive when it has been collected. A cover is chosen
 * from the declared cover image, the cover page or the first chapter, and saved in a screen-sized
 * and a small version.
 */
package app.book;

import app.errors.AccessDeniedException;
import app.errors.BookContentException;
import app.errors.CoverException;
import app.errors.DrmLockedException;
import app.errors.LowMemoryException;

import logging.Log;

import memory.MemoryGuard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.ImageSpan;

import androidx.core.content.res.ResourcesCompat;

import app.dialog.BitmapSampler;
import app.files.FileManager;
import app.reader.model.Chapter;
import app.reader.model.ImageMark;
import app.reader.model.ImageSpan2;
import app.res.DrawableRes;
import app.res.StringIds;
import app.sentences.LanguageDetector;
import app.sentences.ParserFactory;
import app.sentences.SegmenterFactory;
import app.sentences.SpannableBuilder;
import app.sentences.WordSegmenter;
import app.sentences.XmlParser;

import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;

import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Date;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;

public class EpubBook extends BookSession {

    /**
     * Held weakly so the parsed book, with its resource data, can be garbage collected between
     * uses; openBookLazily reparses the archive when get() returns null.
     */
    WeakReference<nl.siegmann.epublib.domain.Book> cachedBook;
    /**
     * Created only when the book is fully opened and handed to every Chapter the builder creates;
     * it stays null for a metadata-only open.
     */
    private WordSegmenter segmenter;
    /** Counts the TOC entries that had no title, to number their default titles. */
    private int untitledSections;

    /**
     * The steps run in a fixed order: read the archive, reject DRM, load metadata, then (if
     * fullyOpen) content and saved position, and the cover last, since loadCover can fall back to
     * the first chapter's first image, which exists only after loadBookContent. With fullyOpen
     * false, only metadata and the cover are produced.
     */
    public EpubBook(Uri uri, boolean fullyOpen)
            throws DrmLockedException, AccessDeniedException,
            BookContentException, CoverException,
            LowMemoryException, InterruptedException
    {

        super(uri, "application/epub+zip");
        long memBefore, ms;

        // Read the book
        Runtime rt = Runtime.getRuntime();
        // Memory use is the drop in free heap, in whole MB: 62914560 bytes free before and
        // 47185920 after gives 15728640 / 1048576 = 15. A garbage collection in between can make
        // it zero or negative.
        memBefore = rt.freeMemory();
        File target = null;
        EpubReader bookReader;
        nl.siegmann.epublib.domain.Book book;
        ZipFile archive;
        boolean drmLocked;
        ms = System.currentTimeMillis();
        // ZipFile needs a local file; any failure opening it is reported as AccessDeniedException
        // rather than as bad content.
        target = FileManager.ensureLocalBookFile(uri, "application/epub+zip");
        try {
            archive = new ZipFile(target);
        } catch (Exception e) {
            throw new AccessDeniedException(e);
        }
        bookReader = new EpubReader();
        try {
            // An OutOfMemoryError while parsing becomes LowMemoryException; every other Throwable,
            // including the library's own errors, becomes BookContentException.
            book = bookReader.readEpub(archive, StandardCharsets.UTF_8.name());
            cachedBook = new WeakReference<>(book);
            // The reader keeps only the manifest's resources, so the rights file is looked up in
            // the archive while it is open.
            drmLocked = archive.getEntry("META-INF/rights.xml") != null;
        } catch (OutOfMemoryError e) {
            throw new LowMemoryException(e.getMessage());
        } catch (Throwable e) {
            throw new BookContentException(e);
        } finally {
            try {
                archive.close();
            } catch (Exception e) {
                // ignore
            }
        }

        // Only reached when parsing succeeded, so a DRM book that also fails to parse is reported
        // as bad content instead.
        if (drmLocked) {
            throw new DrmLockedException();
        }
        long memUsed = (memBefore - rt.freeMemory()) / (1024 * 1024);
        if (Log.isLoggable("EPUB", android.util.Log.DEBUG)) {
            Log.debug("EPUB", "Reading the Epub file took "
                    + (System.currentTimeMillis() - ms)
                    + "ms, memory " + memUsed + "MB.");
        }

        // Declared checked exceptions pass through unchanged and anything else is wrapped, so
        // callers only ever see the constructor's declared types.
        try {
            // Book meta
            loadMetadata(book);
            if (fullyOpen) {
                // Book content
                segmenter = SegmenterFactory.create(locale, getMeta().version);
                loadBookContent(book);
                restorePosition(getBookDir());
            }
            // Cover image
            loadCover();
        } catch (
                AccessDeniedException
                | BookContentException
                | InterruptedException
                | LowMemoryException
                | CoverException e
        ) {
            throw e;
        } catch (Throwable e) {
            throw new BookContentException(e);
        }

        // Measured against the same baseline as before, so this covers the whole constructor, not
        // just the content load.
        memUsed = (memBefore - rt.freeMemory()) / (1024 * 1024);
        if (Log.isLoggable("EPUB", android.util.Log.INFO)) {
            Log.info(
                    "EPUB",
                    fullyOpen
                            ? "Epub loaded in " + (System.currentTimeMillis() - ms) + "ms"
                            + ", size " + totalLength + " characters"
                            + ", memory " + memUsed + "MB."
                            : "Epub meta saved in " + (System.currentTimeMillis() - ms) + "ms"
                            + ", size " + totalLength + " characters"
                            + ", memory " + memUsed + "MB."
            );
        }
    }

    /**
     * True only for a non-null media type whose name starts with "image/", such as "image/jpeg"; a
     * null type or name gives false.
     */
    private boolean isImageType(MediaType mt) {
        return mt != null && mt.getName() != null && mt.getName().startsWith("image/");
    }

    /**
     * Runs on a pool worker from renderImages. On low memory it calls shutdownNow, which
     * interrupts the other workers and makes later submit calls throw RejectedExecutionException,
     * the signal renderImages uses to stop queueing; the guard then reports the low memory to
     * renderImages.
     */
    private void addImageSpan(
            MemoryGuard guard, ExecutorService threads, nl.siegmann.epublib.domain.Book book, String baseUrl,
            ImageSpan2 imgSpan, int maxWidth, float density, List<ImageMark> imageMarks, int startOffset
    ) {
        try {
            guard.check();
        } catch (LowMemoryException e) {
            threads.shutdownNow();
        }
        // Falls back to the placeholder drawable when the image can't be read or decoded, so each
        // marker still gets a span.
        Drawable drawable = buildImageDrawable(book, baseUrl, imgSpan.source, maxWidth, density);
        ImageSpan span = new ImageSpan(drawable, imgSpan.source, ImageSpan.ALIGN_BASELINE);
        // Offsets are stored relative to the chapter start
        imageMarks.add(new ImageMark(span, imgSpan.start - startOffset, imgSpan.end - startOffset));
    }

    /**
     * Every XHTML resource goes through one ChapterBuilder in spine order, so a resource with no
     * TOC entry of its own continues the chapter still open. Thread.interrupted() clears the flag;
     * the session is closed before InterruptedException is thrown.
     */
    private void loadBookContent(nl.siegmann.epublib.domain.Book book)
            throws BookContentException, LowMemoryException, InterruptedException {
        try {
            long ms = System.currentTimeMillis();
            Set<Resource> spine = collectTextResources(book.getSpine());
            if (spine.isEmpty()) {
                throw new BookContentException("This book has no text resources.");
            }
            List<ChapterRef> toc = buildToc(book, spine);
            ChapterBuilder builder = new ChapterBuilder(toc);
            MemoryGuard guard = new MemoryGuard();
            Resource resource;
            for (Iterator<Resource> it = spine.iterator(); it.hasNext(); ) {
                resource = it.next();
                try {
                    // A LowMemoryException here aborts the whole load; the catch below rethrows it
                    // unchanged.
                    guard.check();
                    builder.loadResource(resource);
                    if (Thread.interrupted()) {
                        close();
                        throw new InterruptedException();
                    }
                } finally {
                    try {
                        resource.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // A chapter receives its text only when the next chapter starts, so without this final
            // flush the last chapter would be left without text.
            builder.flushText();
            guard.finish();
            // totalLength ends up holding the total character count, e.g. chapters of 1200 and 800
            // characters give 2000.
            totalLength = 0;
            for (Chapter chapter : chapters) {
                totalLength += chapter.getLength();
            }
            if (Log.isLoggable("EPUB", android.util.Log.INFO)) {
                Log.info(
                        "EPUB",
                        "Book content loaded in " + (System.currentTimeMillis() - ms) + "ms"
                                + ", size " + totalLength + " characters"
                );
            }
            // Checked after summing, so an empty list gives a total of 0 before the exception.
            if (chapters.isEmpty()) {
                throw new BookContentException("This book has no loadable chapters.");
            }
            // "und" marks an undetermined language; the language is then guessed from a text
            // preview of the loaded chapters.
            if ("und".equals(languageTag)) {
                setLanguage(extractPreview(chapters));
            }
        } catch (InterruptedException | LowMemoryException | BookContentException e) {
            throw e;
        } catch (Exception e) {
            throw new BookContentException("Failed to load book content. " + getBookDir(), e);
        }
    }

    /**
     * The bytes are decoded sampled to at most maxWidth, then scaled by density and capped at
     * maxWidth with the aspect ratio kept. A 300x200 bitmap at density 2 with maxWidth 480 becomes
     * 600x400, then 600/480 = 1.25 gives 480x320. Missing or undecodable data yields the
     * placeholder, which is null if that drawable can't be loaded.
     */
    private Drawable buildImageDrawable(nl.siegmann.epublib.domain.Book book, String baseUrl, String href, int maxWidth, float density) {
        long ts = System.currentTimeMillis();
        byte[] data = readResourceBytes(book, baseUrl, href);
        Bitmap bmp = data == null ? null : BitmapSampler.decodeSampledBitmap(data, maxWidth, -1);
        if (Log.isLoggable("EPUB", android.util.Log.INFO)) {
            Log.info("EPUB", "Image resource loaded in " + (System.currentTimeMillis() - ts) + "ms");
        }
        if (bmp == null) {
            // Bounds are set because ImageSpan sizes itself from its drawable's bounds; without
            // them the placeholder would take up no space.
            Drawable placeHolder = ResourcesCompat.getDrawable(
                App.context.getResources(), DrawableRes.placeholder, null
            );
            if (placeHolder != null) {
                placeHolder.setBounds(
                    0, 0,
                    placeHolder.getIntrinsicWidth(),
                    placeHolder.getIntrinsicHeight()
                );
            }
            return placeHolder;
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // The casts truncate, so 150.7 pixels become 150.
        int scaledWidth = (int) (width * density);
        int scaledHeight = (int) (height * density);
        if (scaledWidth > maxWidth) {
            scaledHeight = (int) (scaledHeight / ((float) scaledWidth / maxWidth));
            scaledWidth = maxWidth;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
        Drawable drawable = new BitmapDrawable(App.context.getResources(), scaled);
        drawable.setBounds(0, 0, scaledWidth, scaledHeight);
        return drawable;
    }

    /**
     * Also decides the language tag and builds publishingInfo, then saves meta. With publishers
     * "A" and "B", a publication date whose value starts with four year digits, and an English
     * locale, publishingInfo is "A, B, <year>, English, " followed by the INFO_SUFFIX string.
     */
    private void loadMetadata(nl.siegmann.epublib.domain.Book book) throws AccessDeniedException {
        String title = book.getTitle();
        // A book without a title keeps whatever title meta already holds.
        if (title != null) {
            meta.title = title;
        }

        StringBuilder authorsSb = new StringBuilder();
        StringBuilder publishersSb = new StringBuilder();
        String language = null;
        Metadata data = book.getMetadata();
        if (data != null) {
            language = data.getLanguage();
            List<Author> authors = data.getAuthors();
            // The separator starts empty so the list has no leading comma; null authors are
            // skipped without leaving a gap.
            String authorsSep = "";
            if (authors != null) {
                for (Author author : authors) {
                    if (author == null) {
                        continue;
                    }
                    authorsSb.append(authorsSep);
                    authorsSb.append(formatAuthor(author));
                    authorsSep = ", ";
                }
            }
            List<String> publishers = data.getPublishers();
            String separator = "";
            if (publishers != null) {
                for (String publisher : publishers) {
                    if (publisher == null) {
                        continue;
                    }
                    publishersSb.append(separator);
                    publishersSb.append(publisher);
                    separator = ", ";
                }
            }
            // Dates are looked at only when there is at least one publisher, so a year never
            // appears on its own.
            if (publishersSb.length() > 0) {
                List<Date> dates = data.getDates();
                if (dates != null && !dates.isEmpty()) {
                    String publicationDate = null;
                    // Take the year of a publication date, falling back to the first date
                    for (Date date : dates) {
                        if (date == null) {
                            continue;
                        }
                        // The loop does not stop at a match, so the last PUBLICATION date with at
                        // least four characters wins; only its first four characters are kept.
                        if (
                            Date.Event.PUBLICATION.equals(date.getEvent())
                            && date.getValue() != null
                            && date.getValue().length() >= 4
                        ) {
                            publicationDate = date.getValue().substring(0, 4);
                        }
                    }
                    if (publicationDate == null) {
                        // The fallback looks only at the first date; if that one is null or
                        // shorter than four characters, no year is added.
                        Date date = dates.get(0);
                        if (
                            date != null
                            && date.getValue() != null
                            && date.getValue().length() >= 4
                        ) {
                            publicationDate = date.getValue().substring(0, 4);
                        }
                    }
                    if (publicationDate != null) {
                        publishersSb.append(", ");
                        publishersSb.append(publicationDate);
                    }
                }
            }
        }
        // With no authors the display name is the untruncated title; otherwise authors and title
        // are each truncated before being combined with AUTHOR_TITLE_FORMAT.
        if (authorsSb.length() == 0) {
            meta.authors = App.context.getString(StringIds.NO_AUTHOR);
            meta.displayName = meta.title;
        } else {
            meta.authors = truncateDefault(authorsSb.toString());
            meta.title = truncateDefault(meta.title);
            meta.displayName = App.context.getString(
                    StringIds.AUTHOR_TITLE_FORMAT, meta.authors, meta.title
            );
        }

        // If language is not saved in the settings
        String preferredLanguageCode = AppPrefs.getLanguage(getBookDir());
        // A saved per-book language always overrides the book's own; with none saved ("und"), the
        // declared language is normalized and used only if it is not "und" as well.
        if ("und".equals(preferredLanguageCode)) {
            if (language != null) {
                language = LanguageDetector.normalizeLanguage(language);
                if (!"und".equals(language)) {
                    setLanguageTag(language);
                }
            }
        } else {
            setLanguageTag(preferredLanguageCode);
        }

        // Display info
        if (publishersSb.length() > 0) {
            publishersSb.append(", ");
        }
        // getDisplayLanguage gives an empty string for a locale without a language, and then
        // nothing is added for it.
        String languageDisplayName = locale.getDisplayLanguage();
        if (!languageDisplayName.isEmpty()) {
            publishersSb.append(languageDisplayName);
            publishersSb.append(", ");
        }
        publishersSb.append(App.context.getString(StringIds.INFO_SUFFIX));
        meta.publishingInfo = publishersSb.toString();

        // Saved on every open, including the metadata-only one.
        FileManager.saveMeta(uri, meta);
    }

    /**
     * The returned set can be empty when the spine holds no XHTML at all; loadBookContent rejects
     * that case. The interrupt flag is checked after every reference, null ones included.
     */
    private Set<Resource> collectTextResources(Spine spine)
            throws BookContentException, InterruptedException {

        Set<Resource> resources;
        if (spine == null || spine.getSpineReferences() == null || spine.getSpineReferences().isEmpty()) {
            throw new BookContentException("This book's spine is empty.");
        }
        // LinkedHashSet keeps spine order and drops repeated references. Only resources whose
        // media type equals MediatypeService.XHTML are kept.
        resources = new LinkedHashSet<>();
        // A set keeps repeated spine references from being loaded twice
        for (SpineReference ref : spine.getSpineReferences()) {
            if (ref != null) {
                Resource res = ref.getResource();
                MediaType mt = res.getMediaType();
                // Only an exact XHTML media type is kept; other types in the spine are logged and
                // skipped.
                if (MediatypeService.XHTML.equals(mt)) {
                    resources.add(res);
                } else if (Log.isLoggable("EPUB", android.util.Log.DEBUG)) {
                    Log.debug(
                            "EPUB",
                            "Ignoring non-text spine reference of type: " + mt
                    );
                }
            }
            if (Thread.interrupted()) {
                close();
                throw new InterruptedException();
            }
        }
        return resources;
    }

    /**
     * With no TOC references the whole book gets one entry at level 0 for the first spine
     * resource, titled with the book title or UNTITLED when that is empty.
     */
    private List<ChapterRef> buildToc(nl.siegmann.epublib.domain.Book book, Set<Resource> spine)
            throws BookContentException {

        List<ChapterRef> toc;
        Resource resource;
        String tocTitle;
        List<TOCReference> tocReferences = book.getTableOfContents().getTocReferences();
        if (tocReferences == null || tocReferences.isEmpty()) {
            tocTitle = meta.title;
            if (tocTitle.isEmpty()) tocTitle = App.context.getString(StringIds.UNTITLED);
            toc = new LinkedList<>();
            // Safe to take the first element because loadBookContent rejected an empty set before
            // calling this.
            resource = spine.iterator().next();
            if (resource == null) {
                throw new BookContentException("This book has no text resources.");
            }
            // The empty fragment makes beginResource open this chapter as soon as the resource
            // starts.
            toc.add(new ChapterRef(tocTitle, 0, resource, ""));
        } else {
            toc = flattenToc(tocReferences, 0);
        }
        return toc;
    }

    /**
     * Depth-first, each entry before its children, with children one level deeper: "Part 1"
     * holding "Ch 1" and "Ch 2" gives [Part 1/0, Ch 1/1, Ch 2/1]. Entries without a resource are
     * dropped, but their children are still visited.
     */
    private List<ChapterRef> flattenToc(List<TOCReference> refs, int nestLevel) {
        List<ChapterRef> toc = new LinkedList<>();
        for (TOCReference ref : refs) {
            Resource refResource = ref.getResource();
            if (refResource != null) {
                String refTitle = ref.getTitle();
                // If the title is missing (the reader gives an empty one), use a numbered
                // default title
                if (refTitle == null || refTitle.trim().isEmpty()) {
                    // The counter runs across the whole book, so the first untitled entry gets 1,
                    // the next 2, even in different branches.
                    refTitle = App.context.getString(
                        StringIds.SECTION_TITLE_FORMAT, ++untitledSections
                    );
                }
                toc.add(new ChapterRef(refTitle, nestLevel, refResource, ref.getFragmentId()));
            }
            List<TOCReference> nested = ref.getChildren();
            if (nested != null && !nested.isEmpty()) {
                toc.addAll(flattenToc(ref.getChildren(), nestLevel + 1));
            }
        }
        return toc;
    }

    /**
     * Both names non-empty gives "First Last"; an empty first name gives the last name alone, and
     * otherwise the first name alone is returned.
     */
    private String formatAuthor(Author author) {
        if (!"".equals(author.getFirstname()) && !"".equals(author.getLastname())) {
            return author.getFirstname() + " " + author.getLastname();
        }
        if ("".equals(author.getFirstname())) {
            return author.getLastname();
        }
        return author.getFirstname();
    }

    /**
     * Returns the cached book while it is still reachable; otherwise it reparses the original file
     * and caches it again. Any Exception is logged and gives null, so every caller checks for
     * null.
     */
    private nl.siegmann.epublib.domain.Book openBookLazily() {
        nl.siegmann.epublib.domain.Book book = cachedBook.get();
        if (book != null) {
            return book;
        }
        try {
            Runtime rt = Runtime.getRuntime();
            long memBefore;
            long ms;
            EpubReader bookReader;
            ZipFile archive;
            memBefore = rt.freeMemory();
            ms = System.currentTimeMillis();
            bookReader = new EpubReader();
            String originalBookPath = FileManager.originalBookPath(uri, "application/epub+zip");
            archive = new ZipFile(originalBookPath);
            try {
                book = bookReader.readEpub(archive, "UTF-8");
                cachedBook = new WeakReference<>(book);
            } finally {
                try {
                    archive.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            long memUsed = (memBefore - rt.freeMemory()) / (1024 * 1024);
            if (Log.isLoggable("EPUB", android.util.Log.INFO)) {
                Log.info(
                        "EPUB",
                        "Book lazy loaded in " + (System.currentTimeMillis() - ms) + "ms"
                                + ", memory " + memUsed + "MB."
                );
            }
            return book;
        } catch (Exception e) {
            Log.error("EPUB", "Failed to open the book from local folders." + uri, e);
            return null;
        }
    }

    private byte[] readResourceBytes(nl.siegmann.epublib.domain.Book book, String baseUrl, String resourcePath) {
        // The path is resolved against baseUrl, so the same href can name different files
        // from different chapters.
        String resolvedPath = resolveHref(baseUrl, resourcePath);
        if (resolvedPath == null) {
            return null;
        }
        // The lookup uses the resolved href as a key, so an href that resolves to a path not
        // listed in the book's resources returns null.
        Resource resource = book.getResources().getByHref(resolvedPath);
        if (resource == null) {
            return null;
        }
        try {
            // The returned array is taken before the finally block closes the resource.
            return resource.getData();
        } catch (Exception e) {
            if (Log.isLoggable("EPUB", android.util.Log.ERROR)) {
                Log.error("EPUB", "Image missing or broken: " + resolvedPath, e);
            }
            return null;
        } finally {
            resource.close();
        }
    }

    /**
     * Resolves against the current chapter's URL; with no current chapter the base is null, new
     * URI throws, and the result is null.
     */
    private String resolveHref(String srcValue) {
        return resolveHref(currentChapterUrl(), srcValue);
    }

    private String currentChapterUrl() {
        return currentChapter == null ? null : currentChapter.getUrl();
    }

    /**
     * A base of "Text/ch01.xhtml" and "../Images/0014.jpg" give "Images/0014.jpg". A base or href
     * that isn't valid URI syntax, such as one with a raw space, is logged and gives null.
     */
    private String resolveHref(String baseUrl, String srcValue) {
        // Resolve the href against the given base url,
        // e.g. <img src="../Images/0014.jpg">
        try {
            URI baseLoc = new URI(baseUrl);
            URI imgLoc = baseLoc.resolve(srcValue);
            return imgLoc.toString();
        } catch (Exception e) {
            if (Log.isLoggable("EPUB", android.util.Log.ERROR)) {
                Log.error("EPUB", "Failed to resolve the image location based on the current resource url.", e);
            }
            return null;
        }
    }

    /**
     * Decodes the full image with BitmapFactory, with no sampling, so a large image costs its full
     * pixel memory. The path is resolved against the current chapter's URL. Returns null if the
     * book can't be reopened, the resource is missing, or decodeByteArray can't decode the bytes.
     */
    @Override
    public Bitmap readBitmap(String resourcePath, int maxWidth, float density, int chapterIndex) {
        Bitmap bmp = null;
        long ts;
        byte[] imageData;
        nl.siegmann.epublib.domain.Book book = openBookLazily();
        if (book != null) {
            ts = System.currentTimeMillis();
            imageData = readResourceBytes(book, currentChapterUrl(), resourcePath);
            if (imageData != null) {
                // Use the decoded image directly. The image is not resized.
                if (Log.isLoggable("EPUB", android.util.Log.INFO)) {
                    Log.info("EPUB", "Image resource loaded in "
                            + (System.currentTimeMillis() - ts) + "ms");
                }
                bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            } else {
                if (Log.isLoggable("EPUB", android.util.Log.ERROR)) {
                    Log.error("EPUB", "LoadImage: failed to load the image resource for "
                            + resourcePath);
                }
            }
        } else {
            if (Log.isLoggable("EPUB", android.util.Log.ERROR)) {
                Log.error("EPUB", "LoadImage: failed to load the epub to read the image.");
            }
        }
        return bmp;
    }

    /**
     * Drops the ImageSpan objects renderImages attached, letting their bitmaps be freed while the
     * chapter's text stays.
     */
    @Override
    public void releaseChapter(int chapterIndex) {
        Chapter chapterAt = getChapter(chapterIndex);
        if (chapterAt != null) {
            stripImageSpans(chapterAt.getText());
        }
    }

    /**
     * XmlParser writes text into textBuffer and calls back onStartTag and onEndTag, where chapters
     * open at TOC anchors or after the size limit. contentOffset is the buffer length when the
     * current chapter opened and is used to measure how much text it has gathered.
     */
    private class ChapterBuilder implements XmlParser.TagListener {

        private final SpannableBuilder textBuffer = new SpannableBuilder();
        private final List<ChapterRef> tocEntries;
        private final Map<String, ChapterRef> anchors = new LinkedHashMap<>();
        /**
         * One parser serves every resource, always writing into this builder's textBuffer.
         */
        final XmlParser parser = ParserFactory.createParser(textBuffer, this, meta.version);
        private Resource currentResource;
        private String currentHref;
        /**
         * Numbers chapters created by size splits; it restarts at 1 whenever a TOC chapter opens.
         */
        private int chapterSequence = 1;
        private int nestLevel = 0;
        private int contentOffset;
        private Chapter currentChapter = null;

        ChapterBuilder(List<ChapterRef> tocEntries) {
            this.tocEntries = tocEntries;
        }

        /**
         * Passed where TOC chapters pass their title, so split parts are named like "#3".
         */
        private String fragmentId(int seq) {
            return "#" + seq;
        }

        /**
         * Acts only while the current chapter has no text yet, so a second call without a new
         * chapter in between does nothing. The buffer is cleared after its contents are assigned
         * to the chapter.
         */
        private void flushText() {
            if (currentChapter != null && !currentChapter.hasText()) {
                parser.startParsing();
                currentChapter.assignText(textBuffer.length(), textBuffer);
                textBuffer.clear();
            }
        }

        /**
         * When no chapter is open yet, text gathered before any TOC entry first gets its own "#1"
         * chapter, which the flush fills. The continuation chapter sits at nestLevel + 1, one
         * level below the TOC chapter it continues.
         */
        private void startChapter() {
            if (currentChapter == null) {
                currentChapter = new Chapter(
                    contentOffset, currentHref,
                    fragmentId(chapterSequence), nestLevel + 1, segmenter
                );
                chapters.add(currentChapter);
                chapterSequence++;
            }
            flushText();
            String id = fragmentId(chapterSequence);
            contentOffset = textBuffer.length();
            currentChapter = new Chapter(
                    contentOffset, currentHref, id, nestLevel + 1, segmenter
            );
            chapters.add(currentChapter);
            chapterSequence++;
        }

        /**
         * The anchor is removed when used, so each TOC fragment opens at most one chapter even if
         * its id appears again. A null or unknown id returns false, since only non-empty fragments
         * are stored; true tells onStartTag to skip the size check.
         */
        private boolean openAnchor(String textId) {
            ChapterRef entry = anchors.remove(textId);
            if (entry != null) {
                flushText();
                currentHref = currentResource.getHref() + "#" + textId;
                nestLevel = ChapterRef.getLevel(entry);
                contentOffset = textBuffer.length();
                currentChapter = new Chapter(
                    contentOffset, currentHref,
                    ChapterRef.getTitle(entry),
                    ChapterRef.getLevel(entry),
                    segmenter
                );
                chapters.add(currentChapter);
                chapterSequence = 1;
                return true;
            }
            return false;
        }
        /**
         * Anchors left over from the previous resource are discarded. Resources are compared by
         * identity, so an entry matches only if it holds the same Resource object as the spine.
         * Only the first whole-resource entry opens a chapter; later ones for the same resource
         * are ignored, and a resource with no entries at all keeps adding to the open chapter.
         */
        private void beginResource(Resource acceptedResource) {
            currentHref = acceptedResource.getHref();
            anchors.clear();
            int count = 0;
            for (ChapterRef entry : tocEntries) {
                if (ChapterRef.getResource(entry) != acceptedResource) {
                    continue;
                }
                String textId = ChapterRef.getFragment(entry);
                if (textId != null && !textId.isEmpty()) {
                    anchors.put(textId, entry);
                } else if (++count == 1) {
                    flushText();
                    contentOffset = textBuffer.length();
                    nestLevel = ChapterRef.getLevel(entry);
                    currentChapter = new Chapter(
                            contentOffset, currentHref,
                            ChapterRef.getTitle(entry), nestLevel, segmenter
                    );
                    chapters.add(currentChapter);
                    chapterSequence = 1;
                }
            }
        }
        /**
         * With a limit of 5000, contentOffset 0 and 5001 buffered characters, the next element
         * start begins a new split chapter.
         */
        @Override
        public void onStartTag(Attributes attributes) {
            String id = attributes.getValue("id");
            if (!openAnchor(id)) {
                if (textBuffer.length() - contentOffset > getMaxSampleLength()) {
                    startChapter();
                }
            }
        }
        /**
         * Checking at end tags also catches anchors whose element was already open when the text
         * before it was added; an id already used at the start tag no longer matches.
         */
        @Override
        public void onEndTag(String tag, Attributes attributes) {
            // A TOC anchor is named by <a name> or by any element's id
            String id = null;
            if ("a".equalsIgnoreCase(tag)) {
                id = attributes.getValue("name");
            }
            if (id == null) {
                id = attributes.getValue("id");
            }
            if (id != null) {
                openAnchor(id);
            }
        }
        /**
         * A resource whose data is null or empty is skipped before beginResource, so none of its
         * TOC entries open a chapter.
         */
        void loadResource(Resource resource) throws Exception {
            currentResource = resource;
            byte[] data = resource.getData();
            try {
                if (data != null && data.length > 0) {
                    beginResource(resource);
                    parser.parseBytes(resource.getData());
                }
            } finally {
                try {
                    resource.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Stores a reference to the beginning of a chapter.
     */
    private static class ChapterRef {
        private final String title;
        private final int level;
        private final Resource resource;
        /**
         * An empty fragment means the entry starts at the top of its resource; otherwise it names
         * an element id or an <a name> inside it.
         */
        private final String fragment;

        ChapterRef(String title, int level, Resource resource, String fragment) {
            this.title = title;
            this.level = level;
            this.resource = resource;
            this.fragment = fragment;
        }

        static String getFragment(ChapterRef tocEntry) {
            return tocEntry.fragment;
        }

        static int getLevel(ChapterRef tocEntry) {
            return tocEntry.level;
        }

        static Resource getResource(ChapterRef tocEntry) {
            return tocEntry.resource;
        }

        static String getTitle(ChapterRef tocEntry) {
            return tocEntry.title;
        }
    }

    /**
     * Old ImageSpans are removed first so a second render doesn't stack duplicates. One task per
     * ImageSpan2 marker runs on four threads; the resulting spans are attached after the pool
     * ends, and low memory is reported only after whatever finished has been attached. An
     * out-of-range index or a chapter without markers returns quietly.
     */
    @Override
    public void renderImages(int index, int maxWidth, float density, int chapterIndex) throws LowMemoryException, InterruptedException {
        if (index >= chapters.size() || index < 0) {
            if (Log.isLoggable("EPUB", android.util.Log.ERROR)) {
                Log.error("EPUB", "LoadImages: index out of bounds");
            }
            return;
        }
        SpannableBuilder spannable = chapters.get(index).getText();
        ImageSpan2[] imageSpans = spannable.getSpansByType(ImageSpan2.class);
        if (imageSpans == null || imageSpans.length == 0) {
            return;
        }
        nl.siegmann.epublib.domain.Book book = openBookLazily();
        if (book != null) {
            stripImageSpans(spannable);
            MemoryGuard guard = new MemoryGuard();
            int chapterStart = chapters.get(index).getStart();
            String chapterUrl = chapters.get(index).getUrl();
            // Filled concurrently by the worker threads
            List<ImageMark> imageMarks = Collections.synchronizedList(new ArrayList<>(imageSpans.length));

            // Four workers decode images in parallel; the marks arrive in completion order, not
            // submission order.
            ExecutorService threads = Executors.newFixedThreadPool(4);
            for (int i = imageSpans.length - 1; i >= 0; i--) {
                ImageSpan2 imgSpan = imageSpans[i];
                try {
                    threads.submit(
                            () -> addImageSpan(
                                    guard, threads, book, chapterUrl, imgSpan, maxWidth, density, imageMarks, chapterStart
                            )
                    );
                } catch (RejectedExecutionException e) {
                    // A worker stopped the pool on low memory; the rest are not queued
                    break;
                }
            }

            // shutdown lets queued tasks finish but accepts no new ones, which awaitTermination
            // then waits for.
            threads.shutdown();
            // If the images are not done after three seconds, an InterruptedException is thrown
            if (!threads.awaitTermination(3L, TimeUnit.SECONDS)) {
                throw new InterruptedException("Images took too long to load");
            }
            // Reached only after every worker has ended, so the synchronized list is no longer
            // being written while it is iterated.
            for (ImageMark imageMark : imageMarks) {
                spannable.setSpan(
                        imageMark.span, imageMark.start, imageMark.end,
                        Spannable.SPAN_MARK_MARK
                );
            }
            if (guard.hasLowMemory()) {
                throw new LowMemoryException("Some images were not loaded because of low memory.");
            }
        } else {
            if (Log.isLoggable("EPUB", android.util.Log.ERROR)) {
                Log.error("EPUB", "LoadImages: failed to load the epub to read images.");
            }
        }
    }

    private void stripImageSpans(SpannableBuilder spannable) {
        spannable.removeSpansByType(ImageSpan.class);
    }

    /**
     * Tries three sources in order: the declared cover image if it has data and an image type,
     * then the first image of an XHTML cover page, then the first image of chapter 0, which exists
     * only after a full open. Errors other than CoverException and AccessDeniedException are
     * logged and swallowed, so a bad cover never fails the opening.
     */
    private void loadCover() throws AccessDeniedException, CoverException {
        try {
            long ms = System.currentTimeMillis();
            nl.siegmann.epublib.domain.Book book = openBookLazily();
            // Cover
            byte[] imgData = null;
            if (book != null) {
                Resource resource = book.getCoverImage();
                // A cover image is declared
                if (resource != null && resource.getData() != null && isImageType(resource.getMediaType())) {
                    imgData = resource.getData();
                } else {
                    resource = book.getCoverPage();
                    // Otherwise take the first image on the cover page
                    if (resource != null
                        && resource.getData() != null
                        && MediatypeService.XHTML.equals(resource.getMediaType())
                    ) {
                        SpannableBuilder spannable = new SpannableBuilder();
                        // The listener ignores every tag; only the image markers the parser writes
                        // into the spannable are used, and the first one's source is resolved
                        // against the cover page's own href.
                        XmlParser parser = ParserFactory.createParser(spannable, new XmlParser.TagListener() {
                            @Override
                            public void onStartTag(Attributes attributes) {}
                            @Override
                            public void onEndTag(String tag, Attributes attributes) {}
                        }, meta.version);
                        byte[] pageData = resource.getData();
                        if (pageData != null && pageData.length > 0) {
                            parser.parseBytes(pageData);
                            ImageSpan2[] spans = spannable.getSpans(0, spannable.length(), ImageSpan2.class);
                            if (spans != null && spans.length != 0) {
                                String href = spans[0].source;
                                imgData = readResourceBytes(book, resource.getHref(), href);
                            }
                        }
                    } else {
                        // No cover image or cover page is declared,
                        // so use the first image in the first chapter
                        Chapter chapter = getChapter(0);
                        if (chapter != null) {
                            SpannableBuilder spannable = chapter.getText();
                            ImageSpan2[] spans = spannable.getSpans(0, spannable.length(), ImageSpan2.class);
                            if (spans != null && spans.length != 0) {
                                String href = spans[0].source;
                                imgData = readResourceBytes(book, chapter.getUrl(), href);
                            }
                        }
                    }
                }
                if (imgData != null) {
                    Resources res = App.context.getResources();
                    // Save full sized cover
                    Bitmap coverBmp = BitmapSampler.decodeSampledBitmap(imgData,
                            res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels);
                    if (coverBmp != null) {
                        FileManager.saveCover(uri, coverBmp);
                        coverBmp.recycle();
                    }
                    // Save small sized cover
                    coverBmp = BitmapSampler.decodeSampledBitmap(imgData,
                        (int) App.dpToPx(96, res), -1);
                    if (coverBmp != null) {
                        FileManager.saveSmallCover(uri, coverBmp);
                        coverBmp.recycle();
                    }
                }
            }
            if (Log.isLoggable("EPUB", android.util.Log.INFO)) {
                Log.info("EPUB", "Cover loaded in " + (System.currentTimeMillis() - ms) + "ms");
            }
        } catch (CoverException | AccessDeniedException e) {
            throw e;
        } catch (Throwable e) {
            if (Log.isLoggable("EPUB", android.util.Log.ERROR)) {
                Log.error("EPUB", "Failed to read the cover image.", e);
            }
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * The href is resolved against the current chapter's URL and compared exactly with each
     * chapter's URL; the first match's index is returned, otherwise -1. Chapters opened at anchors
     * carry "#id" in their URL, so only an href with that same fragment finds them.
     */
    @Override
    public int findLocation(String chapterHref) {
        String resolvedPath;
        int index;
        if (chapterHref == null) {
            return -1;
        }
        resolvedPath = resolveHref(chapterHref);
        if (resolvedPath == null) {
            return -1;
        }
        index = 0;
        for (Chapter chapter : chapters) {
            if (resolvedPath.equals(chapter.getUrl())) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
