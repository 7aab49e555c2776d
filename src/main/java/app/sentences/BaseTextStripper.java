/*
 * Adapts PdfTextStripper's write callbacks to abstract on* hooks. Each override forwards one event
 * unchanged, so a subclass sees documents, sections, pages, paragraphs and lines in the order
 * writeText emits them. processDocument starts that run, and setThreshold forwards to
 * setSpacingTolerance.
 */
package app.sentences;

import org.apache.pdfbox.pdmodel.PDDocument;

import pdftext.PdfTextStripper;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The PdfTextStripper hooks under the names the span strippers use. Unlike PDFBox, the paragraph
 * events don't track inParagraph themselves: the subclass keeps it.
 */
public abstract class BaseTextStripper extends PdfTextStripper {
    /**
     * Nothing in this class reads or writes this field; subclasses alone set and clear it.
     */
    protected boolean inParagraph;

    protected abstract void addLines(List<TextLine> lines);

    protected abstract void onLineSeparator();

    protected abstract void onStartPage();

    protected abstract void onEndPage();

    protected abstract void onStartParagraph();

    protected abstract void onEndParagraph();

    protected abstract void onStartArticle();

    protected abstract void onEndArticle();

    protected abstract void onStartDocument(PDDocument document);

    protected abstract void onEndDocument(PDDocument document);

    protected abstract List<Pattern> compilePatterns();

    public void setThreshold(float tolerance) {
        setSpacingTolerance(tolerance);
    }

    /**
     * Runs the whole extraction through writeText, and the hooks fire during this call. The writer
     * is handed to the base class as is.
     */
    public void processDocument(PDDocument document, Writer unused) throws IOException {
        writeText(document, unused);
    }

    @Override
    protected void writeLines(List<TextLine> lines) {
        addLines(lines);
    }

    @Override
    protected void writeLineSeparator() {
        onLineSeparator();
    }

    @Override
    protected void writePageStart() {
        onStartPage();
    }

    @Override
    protected void writePageEnd() {
        onEndPage();
    }

    @Override
    protected void writeParagraphStart() {
        onStartParagraph();
    }

    @Override
    protected void writeParagraphEnd() {
        onEndParagraph();
    }

    /**
     * The text direction is dropped: onStartArticle takes no argument, so subclasses can't tell
     * left-to-right sections from right-to-left ones.
     */
    @Override
    protected void startSection(boolean leftToRight) {
        onStartArticle();
    }

    @Override
    protected void endSection() {
        onEndArticle();
    }

    @Override
    protected void startDocument(PDDocument document) {
        onStartDocument(document);
    }

    @Override
    protected void endDocument(PDDocument document) {
        onEndDocument(document);
    }

    /**
     * The patterns the base class uses to recognise list items come from compilePatterns each time
     * this is called.
     */
    @Override
    protected List<Pattern> getListItemPatterns() {
        return compilePatterns();
    }
}
