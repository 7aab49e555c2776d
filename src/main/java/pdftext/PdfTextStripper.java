package pdftext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * PDFBox's PDFTextStripper seen through the hooks the page text extractors override. PDFBox hands
 * each line over word by word to a private method; here the words of a line reach writeLines as
 * one list, just before the separator, paragraph, article or page event that follows the line.
 * Nothing is written to the Writer given to writeText, which may be null.
 */
public abstract class PdfTextStripper {

    /** One word of a line with the glyph positions it came from. */
    public static class TextLine {
        public final String text;
        public final List<TextPosition> positions;

        TextLine(String text, List<TextPosition> positions) {
            this.text = text;
            this.positions = positions;
        }

        public String getText() {
            return text;
        }

        public List<TextPosition> getPositions() {
            return positions;
        }
    }

    private final Engine engine;
    private final List<TextLine> words = new ArrayList<>();

    public PdfTextStripper() {
        try {
            engine = new Engine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected abstract void writeLines(List<TextLine> lines);

    protected abstract void writeLineSeparator();

    protected abstract void writePageStart();

    protected abstract void writePageEnd();

    protected abstract void writeParagraphStart();

    protected abstract void writeParagraphEnd();

    protected abstract void startSection(boolean leftToRight);

    protected abstract void endSection();

    protected abstract void startDocument(PDDocument document);

    protected abstract void endDocument(PDDocument document);

    protected abstract List<Pattern> getListItemPatterns();

    /** Runs the hooks over the pages between the first and last page set. */
    public void writeText(PDDocument document, Writer unused) throws IOException {
        words.clear();
        engine.writeText(document, unused);
    }

    public void setSpacingTolerance(float tolerance) {
        engine.setSpacingTolerance(tolerance);
    }

    /** First page to extract, 1-based. */
    public void setStartPage(int page) {
        engine.setStartPage(page);
    }

    /** Last page to extract, 1-based. */
    public void setEndPage(int page) {
        engine.setEndPage(page);
    }

    /** Drops text drawn twice over itself (fake bold). */
    public void setSuppressDuplicateOverlappingText(boolean suppressDuplicates) {
        engine.setSuppressDuplicateOverlappingText(suppressDuplicates);
    }

    /** Orders the glyphs by position instead of content stream order. */
    public void setSortByPosition(boolean sortByPosition) {
        engine.setSortByPosition(sortByPosition);
    }

    /** Splits the text along article beads. */
    public void setShouldSeparateByBeads(boolean separateByBeads) {
        engine.setShouldSeparateByBeads(separateByBeads);
    }

    private void flushLine() {
        if (!words.isEmpty()) {
            List<TextLine> line = new ArrayList<>(words);
            words.clear();
            writeLines(line);
        }
    }

    private class Engine extends PDFTextStripper {
        private List<Pattern> listItemPatterns;

        Engine() throws IOException {
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) {
            words.add(new TextLine(text, new ArrayList<>(textPositions)));
        }

        @Override
        protected void writeWordSeparator() {
        }

        @Override
        protected void writeLineSeparator() {
            flushLine();
            PdfTextStripper.this.writeLineSeparator();
        }

        @Override
        protected void writeParagraphStart() {
            flushLine();
            PdfTextStripper.this.writeParagraphStart();
        }

        @Override
        protected void writeParagraphEnd() {
            flushLine();
            PdfTextStripper.this.writeParagraphEnd();
        }

        @Override
        protected void writePageStart() {
            PdfTextStripper.this.writePageStart();
        }

        @Override
        protected void writePageEnd() {
            flushLine();
            PdfTextStripper.this.writePageEnd();
        }

        @Override
        protected void startArticle(boolean isLTR) {
            PdfTextStripper.this.startSection(isLTR);
        }

        @Override
        protected void endArticle() {
            flushLine();
            PdfTextStripper.this.endSection();
        }

        @Override
        protected void startDocument(PDDocument document) {
            PdfTextStripper.this.startDocument(document);
        }

        @Override
        protected void endDocument(PDDocument document) {
            PdfTextStripper.this.endDocument(document);
        }

        /**
         * Asked once and kept, as PDFBox keeps its own: it tells two lines of one list apart by
         * matching both starts to the same Pattern object.
         */
        @Override
        protected List<Pattern> getListItemPatterns() {
            if (listItemPatterns == null) {
                listItemPatterns = PdfTextStripper.this.getListItemPatterns();
            }
            return listItemPatterns;
        }
    }
}
