/*
 * Creates PDFs with PDFBox in a temporary folder and opens them through BookLoader, with
 * ShadowPdfRenderer and its page shadow installed. Pages become chapters named from the outline.
 * Text is read only after startLoading finishes, so each test waits through awaitText before
 * reading sentences. The tests cover an outlined two-page file, a password-protected file and an
 * image-only page read by text recognition.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import app.errors.PasswordProtectedException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.ShadowPdfRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PdfBookTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Writes one page per string, each with its text set in 12-point Helvetica at an offset from
	// the page's lower left corner, and adds one outline item per page.
	private File makePdf(String name, String password, String... pages) throws Exception {
		File file = folder.newFile(name);
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			for (String text : pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 12);
					cs.newLineAtOffset(72, 700);
					cs.showText(text);
					cs.endText();
				}
				PDOutlineItem item = new PDOutlineItem();
				// Taking the page count right after addPage makes the outline titles 1-based: Part
				// 1, Part 2 and so on.
				item.setTitle("Part " + doc.getNumberOfPages());
				item.setDestination(page);
				outline.addLast(item);
			}
			doc.getDocumentCatalog().setDocumentOutline(outline);
			// The title is set on every file, whatever its pages say.
			doc.getDocumentInformation().setTitle("Two Pages");
			if (password != null) {
				// The given string becomes the user password needed to open the file, and a fixed
				// owner password is set as well.
				StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
				doc.protect(policy);
			}
			doc.save(file);
		}
		return file;
	}

	private static void awaitText(BookSession book) throws InterruptedException {
		// The latch is released on an error as well as on completion, so a failed load ends the
		// wait and the text assertion that follows reports it. The 30-second bound is asserted, so
		// a load that never ends fails the test.
		CountDownLatch done = new CountDownLatch(1);
		book.startLoading(new BookListener() {
			@Override public void onPageDone(int page) {}
			@Override public void onComplete() { done.countDown(); }
			@Override public void onError(Throwable error) { done.countDown(); }
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	@Test
	public void opensPagesAsChaptersWithOutlineTitlesAndText() throws Exception {
		File pdf = makePdf("two.pdf", null, "The first page speaks of apples.", "The second page speaks of pears.");
		Book ref = BookLoader.resolve(org.robolectric.RuntimeEnvironment.getApplication(), Uri.fromFile(pdf), null);
		BookSession book = BookLoader.open(ref, true, null);
		assertTrue(book.isPdf());
		assertEquals("Two Pages", book.getTitle());
		assertEquals(2, book.getChapterCount());
		// Chapter titles are the page number followed by the outline item's title.
		assertEquals("1 - Part 1", book.getChapter(0).getTitle());
		assertEquals("2 - Part 2", book.getChapter(1).getTitle());
		awaitText(book);
		assertEquals("The second page speaks of pears.", book.getTextAt(new Sentence(1, 0)));
		book.close();
	}

	@Test
	public void aProtectedPdfNeedsItsPassword() throws Exception {
		File pdf = makePdf("locked.pdf", "secret", "Only for those who know the word.");
		Book ref = BookLoader.resolve(org.robolectric.RuntimeEnvironment.getApplication(), Uri.fromFile(pdf), null);
		try {
			// Without the password the open must throw PasswordProtectedException; the same
			// reference then opens when the password is given.
			BookLoader.open(ref, true, null);
			fail("opened without the password");
		} catch (PasswordProtectedException expected) {
		}
		BookSession book = BookLoader.open(ref, true, "secret");
		awaitText(book);
		assertEquals("Only for those who know the word.", book.getTextAt(new Sentence(0, 0)));
		book.close();
	}

	@Test
	public void aScannedPageIsReadThroughOcr() throws Exception {
		File pdf = folder.newFile("scan.pdf");
		BufferedImage scan = new BufferedImage(1200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scan.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1200, 200);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SERIF, Font.PLAIN, 64));
		g.drawString("Scanned words read aloud", 40, 120);
		g.dispose();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				// The 1200 by 200 image is drawn at 540 by 90 points, the same 6 to 1 ratio, so
				// the rendered words keep their shape.
				cs.drawImage(LosslessFactory.createFromImage(doc, scan), 36, 600, 540, 90);
			}
			doc.save(pdf);
		}
		Book ref = BookLoader.resolve(org.robolectric.RuntimeEnvironment.getApplication(), Uri.fromFile(pdf), null);
		PdfBook book = (PdfBook) BookLoader.open(ref, true, null);
		// The page has no text, so the reader is asked to choose text recognition.
		assertTrue(book.isDetectionNeeded());
		// The OCR choice is made on this session, which is then closed. The second open reads the
		// page through OCR without being told again, so the choice has to outlast the session.
		book.setUseOcr(true);
		book.close();

		book = (PdfBook) BookLoader.open(ref, true, null);
		awaitText(book);
		assertEquals("Scanned words read aloud", book.getTextAt(new Sentence(0, 0)));
		book.close();
	}
}
