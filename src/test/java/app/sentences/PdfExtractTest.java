/*
 * Builds a one-page PDF in memory with PDFBox, then runs it through three kinds of TextExtractor
 * and checks the paragraphs, block spans, size span and bold span that each one produces. makePdf
 * writes the lines. extract loads the bytes, sets up the extractor for page 1 and calls
 * extractPage. The test then compares the three results.
 */
package app.sentences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import app.reader.settings.BlockSpan;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfExtractTest {

    /** A one-page PDF: each line is {x, y, bold?, size, text}. */
    static byte[] makePdf(Object[][] lines) throws Exception {
        // Try-with-resources closes both the document and the byte stream once the bytes have been
        // copied out.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // The content stream is closed before doc.save, so every text operation is on the page
            // before it is written.
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                for (Object[] line : lines) {
                    content.beginText();
                    // Each line opens its own text object, so newLineAtOffset places it at
                    // absolute page coordinates, in points from the bottom-left, and not relative
                    // to the previous line.
                    content.setFont((Boolean) line[2] ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, (Integer) line[3]);
                    content.newLineAtOffset((Integer) line[0], (Integer) line[1]);
                    content.showText((String) line[4]);
                    content.endText();
                }
            }
            doc.save(bytes);
            return bytes.toByteArray();
        }
    }

    static SpannableBuilder extract(TextExtractor extractor, byte[] pdf) throws Exception {
        // reset clears any earlier state before the settings are applied; start and end page 1
        // limit extractPage to the single page.
        try (PDDocument doc = PDDocument.load(pdf)) {
            extractor.reset();
            extractor.setStartPage(1);
            extractor.setEndPage(1);
            extractor.setSuppressDuplicateOverlappingText(false);
            extractor.setSortByPosition(true);
            extractor.setShouldSeparateByBeads(true);
            return extractor.extractPage(doc);
        }
    }

    @Test
    public void extractsStyledPageTextWithEachExtractor() throws Exception {
        byte[] pdf = makePdf(new Object[][] {
                {72, 700, true, 24, "Chapter One"},
                {72, 660, false, 12, "\u2022 First item here"},
                {72, 646, false, 12, "\u2022 Second item here"},
                {72, 600, false, 12, "The story goes on with a hyph-"},
                {72, 586, false, 12, "enated word and ends."},
        });
        for (TextExtractor extractor : new TextExtractor[] {new PdfTextExtractor(), new PlainSpanStripper(), new NewlineSpanStripper()}) {
            SpannableBuilder out = extract(extractor, pdf);
            String text = out.toString();
            String name = extractor.getClass().getSimpleName();

            // one paragraph a line: heading, two list items (bullet patterns), the joined one
            String[] paragraphs = text.trim().split(" ?\n");
            // PdfTextExtractor keeps the hyphen plus a space where the line broke, while the two
            // span strippers join "hyph-" and "enated" into one word.
            String last = extractor instanceof PdfTextExtractor
                    ? "The story goes on with a hyph- enated word and ends." // before 130105: kept
                    : "The story goes on with a hyphenated word and ends.";
            assertArrayEquals(name, new String[] {"Chapter One", "\u2022 First item here",
                    "\u2022 Second item here", last}, paragraphs);
            // Four BlockSpans, one for each of the four paragraphs.
            assertEquals(name, 4, out.getSpansByType(BlockSpan.class).length);
            RelativeSizeSpan size = HtmlParseTest.spanOver(out, "Chapter One", RelativeSizeSpan.class);
            // The 24-point heading measured against 14 gives a relative size of 24/14, about
            // 1.714; the 0.001 tolerance absorbs float rounding.
            assertEquals(name, 24f / 14f, size.getSizeChange(), 0.001f);
            assertEquals(name, Typeface.BOLD, HtmlParseTest.spanOver(out, "Chapter One", StyleSpan.class).getStyle());
            // Only the heading is bold, so the page holds exactly one StyleSpan.
            assertEquals(name, 1, out.getSpansByType(StyleSpan.class).length);
        }
    }
}
