/*
 * Builds small EPUB files in a temporary folder and opens them through BookLoader to check
 * metadata, table-of-contents chapters, sentence text, cover detection, image rendering and DRM
 * refusal. makeEpub writes a book whose spine lists two pages and whose NCX holds three entries,
 * one of them a fragment inside the second page. makeSplitEpub derives a variant from the same
 * OPF: the cover is given only by a guide page, one page sits beside the OPF and the spine order
 * is reversed. Every test resolves the file's Uri and opens the result in one step.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.text.style.ImageSpan;

import app.errors.DrmLockedException;
import app.files.FileManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpubBookTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The package document has a cover meta pointing at the PNG item, two XHTML items in spine
	 * order a then b, and an NCX as the spine's table of contents. makeSplitEpub edits this text
	 * with literal replacements, so those strings must keep matching it exactly.
	 */
	private static final String OPF = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
			+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\"><dc:title>Pictures</dc:title>"
			+ "<dc:creator>Ann Lee</dc:creator><dc:publisher>Small Press</dc:publisher><dc:date opf:event=\"publication\">2011-05-01</dc:date>"
			+ "<dc:language>en</dc:language><meta name=\"cover\" content=\"cover\"/></metadata><manifest>"
			+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
			+ "<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\"/>"
			+ "<item id=\"a\" href=\"text/a.xhtml\" media-type=\"application/xhtml+xml\"/>"
			+ "<item id=\"b\" href=\"text/b.xhtml\" media-type=\"application/xhtml+xml\"/>"
			+ "</manifest><spine toc=\"ncx\"><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>";

	/**
	 * The label is inserted as raw markup, so callers pass a whole navLabel element, which may
	 * have empty text.
	 */
	private static String navPoint(int n, String label, String src) {
		return "<navPoint id=\"p" + n + "\" playOrder=\"" + n + "\">" + label + "<content src=\"" + src + "\"/></navPoint>";
	}

	private File makeEpub(String name, boolean drm) throws Exception {
		// A 40 by 60 image with nothing drawn on it, encoded as PNG for the cover and the inline
		// pictures.
		BufferedImage img = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		File file = folder.newFile(name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// The mimetype entry is written first, where the EPUB container format expects it.
			put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
			put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
			// A rights file under META-INF is what marks this copy as DRM-locked for
			// refusesAnEpubLockedByDrm.
			if (drm) put(zip, "META-INF/rights.xml", "<rights/>".getBytes(StandardCharsets.UTF_8));
			put(zip, "OEBPS/content.opf", OPF.getBytes(StandardCharsets.UTF_8));
			// Three entries: a titled one for a.xhtml, an untitled one for b.xhtml and an untitled
			// one at the second paragraph of b.xhtml, so the book gets three chapters.
			put(zip, "OEBPS/toc.ncx", ("<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
					+ navPoint(1, "<navLabel><text>The Start</text></navLabel>", "text/a.xhtml")
					+ navPoint(2, "<navLabel><text></text></navLabel>", "text/b.xhtml") + navPoint(3, "<navLabel><text></text></navLabel>", "text/b.xhtml#second")
					+ "</navMap></ncx>").getBytes(StandardCharsets.UTF_8));
			put(zip, "OEBPS/images/cover.png", png.toByteArray());
			// The paths are relative to text/, so the first image reaches the real PNG while the
			// second names a file the archive lacks.
			put(zip, "OEBPS/text/a.xhtml", page("<p>A cat sat on the mat. <img src=\"../images/cover.png\" alt=\"cat\"/></p>"
					+ "<p>It had a hat. <img src=\"../images/missing.png\" alt=\"gone\"/></p>"));
			put(zip, "OEBPS/text/b.xhtml", page("<p>The dog ran off.</p><p id=\"second\">The bird flew away.</p>"));
		}
		return file;
	}

	/** text/b.xhtml has only an anchored TOC entry; a.xhtml and the cover page sit beside the OPF. */
	private File makeSplitEpub(String name) throws Exception {
		File file = folder.newFile(name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			BufferedImage img = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
			put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
			// Drops the cover meta, moves a.xhtml next to the OPF, lists b before a in the spine,
			// and adds cover.xhtml both to the manifest and as the guide's cover reference.
			put(zip, "OEBPS/content.opf", OPF.replace("<meta name=\"cover\" content=\"cover\"/>", "")
					.replace("text/a.xhtml", "a.xhtml").replace("<itemref idref=\"a\"/><itemref idref=\"b\"/>", "<itemref idref=\"b\"/><itemref idref=\"a\"/>")
					.replace("</manifest>", "<item id=\"c\" href=\"cover.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>")
					.replace("</package>", "<guide><reference type=\"cover\" title=\"Cover\" href=\"cover.xhtml\"/></guide></package>").getBytes(StandardCharsets.UTF_8));
			// The first entry points into the middle of b.xhtml and the second at a.xhtml, the
			// chapter whose text must stay whole.
			put(zip, "OEBPS/toc.ncx", ("<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
					+ navPoint(1, "<navLabel><text>Bird</text></navLabel>", "text/b.xhtml#second")
					+ navPoint(2, "<navLabel><text>Cat</text></navLabel>", "a.xhtml") + "</navMap></ncx>").getBytes(StandardCharsets.UTF_8));
			put(zip, "OEBPS/images/cover.png", png.toByteArray());
			put(zip, "OEBPS/cover.xhtml", page("<p><img src=\"images/cover.png\" alt=\"cover\"/></p>"));
			// Here the image path is relative to OEBPS, because this page sits beside the OPF
			// rather than in text/.
			put(zip, "OEBPS/a.xhtml", page("<p>A cat sat on the mat. <img src=\"images/cover.png\" alt=\"cat\"/></p>"));
			put(zip, "OEBPS/text/b.xhtml", page("<p>The dog ran off.</p><p id=\"second\">The bird flew away.</p>"));
		}
		return file;
	}

	private static byte[] page(String body) {
		return ("<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>\n"
				+ body + "\n</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	@Test
	public void opensAnEpubWithCoverTocAndImages() throws Exception {
		Uri uri = Uri.fromFile(makeEpub("pictures.epub", false));
		BookSession book = BookLoader.open(BookLoader.resolve(RuntimeEnvironment.getApplication(), uri, null), true, null);
		assertEquals("Pictures", book.getTitle());
		assertEquals("Ann Lee", book.getAuthor());
		// The format line joins the publisher, the year of the publication date, the display name
		// of the language code and the book type.
		assertEquals("Small Press, 2011, English, EPUB", book.getFormat());
		assertEquals(3, book.getChapterCount());
		assertEquals("The Start", book.getChapter(0).getTitle());
		// Untitled entries are numbered one after another.
		assertEquals("Section 1", book.getChapter(1).getTitle());
		assertEquals("Section 2", book.getChapter(2).getTitle());
		// Sentence 0 of chapter 2 is the paragraph the anchored entry points at, not the start of
		// b.xhtml.
		assertEquals("The bird flew away.", book.getTextAt(new Sentence(2, 0)));
		// This book names its cover through the OPF meta, unlike the split one.
		assertFalse(FileManager.isCoverMissing(uri));
		assertNotNull(book.getCover());

		// Both images get a picture; the missing one shows the placeholder.
		book.renderImages(0, 500, 1f, 0);
		ImageSpan[] images = book.getChapter(0).getText().getSpansByType(ImageSpan.class);
		assertEquals(2, images.length);
	}

	@Test
	public void aChapterAfterAnAnchoredOneKeepsItsWholeText() throws Exception {
		Uri uri = Uri.fromFile(makeSplitEpub("split.epub"));
		BookSession book = BookLoader.open(BookLoader.resolve(RuntimeEnvironment.getApplication(), uri, null), true, null);
		// Chapter 1 is a.xhtml, which follows the anchored Bird entry; its first sentence comes
		// back whole, with the image's alt text after it.
		assertEquals("A cat sat on the mat. cat", book.getTextAt(new Sentence(1, 0)));
	}

	@Test
	public void imagesResolveAgainstTheirOwnChapter() throws Exception {
		Uri uri = Uri.fromFile(makeSplitEpub("split.epub"));
		BookSession book = BookLoader.open(BookLoader.resolve(RuntimeEnvironment.getApplication(), uri, null), true, null);
		book.renderImages(1, 500, 1f, 0);
		ImageSpan[] images = book.getChapter(1).getText().getSpansByType(ImageSpan.class);
		// A width of 40 equals the generated PNG's, so images/cover.png was found relative to
		// a.xhtml at the OEBPS root.
		assertEquals(40, images[0].getDrawable().getBounds().width());
	}

	@Test
	public void takesTheCoverFromTheCoverPage() throws Exception {
		Uri uri = Uri.fromFile(makeSplitEpub("split.epub"));
		BookLoader.open(BookLoader.resolve(RuntimeEnvironment.getApplication(), uri, null), true, null);
		// The split book has no cover meta, so the cover can only have come from the page the
		// guide marks as cover.
		assertFalse(FileManager.isCoverMissing(uri));
	}

	@Test
	public void refusesAnEpubLockedByDrm() throws Exception {
		Uri uri = Uri.fromFile(makeEpub("locked.epub", true));
		try {
			BookLoader.open(BookLoader.resolve(RuntimeEnvironment.getApplication(), uri, null), true, null);
			fail("a DRM-locked book opened");
		} catch (DrmLockedException expected) {
		}
	}
}
