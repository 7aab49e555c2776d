/*
 * Extends PdfTextStripper to build a SpannableBuilder with styles instead of plain text. The
 * stripper's callbacks drive it. writeParagraphStart records an offset. writeLines appends each
 * line followed by a space and marks runs of larger or bold text with spans. writeParagraphEnd
 * adds a BlockSpan and a newline. extractPage runs writeText and returns output; reset swaps in an
 * empty builder.
 */
package app.sentences;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import app.reader.settings.BlockSpan;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.text.TextPosition;

import pdftext.PdfTextStripper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PdfTextExtractor extends PdfTextStripper implements TextExtractor
{
    /**
     * Regex sources compiled by getListItemPatterns; "*" is escaped because it is a regex
     * metacharacter.
     */
    private static final String[] bulletPatterns =
            { "-", "\\*", "\u25AA", "\u2022", "\u2023", "\u2043", "\u204C", "\u204D", "\u2219", "\u25CB", "\u25CF", "\u25D8", "\u25E6", "\u25A0" };

    public PdfTextExtractor() {
        super();
        setSpacingTolerance(3.0f);
    }

    @Override
    protected void startSection(boolean c) {
    }

    @Override
    protected void startDocument(PDDocument document) {
    }

    /**
     * Bold means a descriptor weight above 400 or "bold" in the font name. Any exception thrown by
     * the check counts as not bold.
     */
    private boolean isBoldFont(PDFont font) {
        try{
            if (font.getFontDescriptor().getFontWeight() > 400.0f || font.getName().toLowerCase().contains("bold")) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    @Override
    protected void writeLines(List<PdfTextStripper.TextLine> textLines) {

        for (PdfTextStripper.TextLine textLine : textLines) {

            final List<TextPosition> positionedTextList = textLine.getPositions();

            final int lineStart = output.length();

            String line = textLine.getText();
            // Non-breaking spaces become plain spaces before appending.
            line = line.replace('\u00A0',' ');

            try {
                output.append(line).append(' ');
            } catch (IOException e) {
                // don't add the string.
            }

            // Set styles and font size here.
            float lastFontSize = 14.0f;
            int fontSizeStartPos = lineStart;
            boolean fontSizeChanged = false;

            boolean isBold = false;
            int boldStartPos = lineStart;
            boolean boldModeChanged = false;

            int posIndex = 0;

            try {
                for (; posIndex < positionedTextList.size(); posIndex++) {

                    TextPosition positionedTextItem = positionedTextList.get(posIndex);

                    float fontSize = Math.max(positionedTextItem.getFontSize(), 14.0f);
                    if (lastFontSize != fontSize) {
                        if (fontSizeChanged) {
                            // Maps position indexes one-to-one onto output offsets from lineStart,
                            // which assumes each TextPosition adds one character to the line text.
                            final int end = lineStart + posIndex;
                            float relativeFontSize = Math.min(lastFontSize / 14.0f, 1.75f);
                            output.setSpan(new RelativeSizeSpan(relativeFontSize), lineStart + fontSizeStartPos, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            fontSizeChanged = false;
                        }

                        if (fontSize > 14.0f) {
                            fontSizeStartPos = posIndex;
                            fontSizeChanged = true;
                        }

                        lastFontSize = fontSize;
                    }

                    boolean bold = isBoldFont(positionedTextItem.getFont());

                    // Bold runs are tracked the same way as size runs: a change of state ends the
                    // open run and may start a new one.
                    if (isBold != bold) {
                        if (boldModeChanged) {
                            final int end = lineStart + posIndex;
                            output.setSpan(new StyleSpan(Typeface.BOLD), lineStart + boldStartPos, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            boldModeChanged = false;
                        }

                        if (bold) {
                            boldStartPos = posIndex;
                            boldModeChanged = true;
                        }

                        isBold = bold;
                    }
                }
                // Runs still open at the end of the line are closed at the end of the output,
                // which includes the appended trailing space.
                final int end = output.length();

                if (fontSizeChanged) {
                    float relativeFontSize = Math.min(lastFontSize / 14.0f, 1.75f);
                    output.setSpan(new RelativeSizeSpan(relativeFontSize), lineStart + fontSizeStartPos, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                if (boldModeChanged) {
                    output.setSpan(new StyleSpan(Typeface.BOLD), lineStart + boldStartPos, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                // Skip styling of this line on error
            }
        }
    }

    @Override
    protected void writeLineSeparator() { }

    @Override
    protected void writePageStart() { }

    @Override
    protected void writePageEnd() { }

    @Override
    protected void writeParagraphEnd() {
        // The span covers the paragraph's text but not the newline appended after it, and an empty
        // paragraph gets no span.
        final int end = output.length();
        // Mark the paragraph as a block unless it starts in lowercase
        if (end > paragraphStart && !Character.isLowerCase(output.charAt(paragraphStart))) {
            output.setSpan(new BlockSpan(true), paragraphStart, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        output.append("\n");
    }

    @Override
    protected void writeParagraphStart() {
        paragraphStart = output.length();
    }

    @Override
    protected void endSection() {

    }

    @Override
    public void endDocument(PDDocument document) {

    }

    /**
     * extractPage returns this same builder without clearing it, so each extraction appends to it
     * until reset replaces it.
     */
    SpannableBuilder output = new SpannableBuilder();
    private int paragraphStart;

    @Override
    public void reset() {
        output = new SpannableBuilder();
    }

    @Override
    public SpannableBuilder extractPage(PDDocument document) throws IOException {
        // No writer is passed; text reaches output through the overridden write callbacks.
        super.writeText(document,null);

        return output;
    }


    @Override
    protected List<Pattern> getListItemPatterns() {
        // A new list of compiled patterns is built on every call.
        final List<Pattern> patterns = new ArrayList<>();
        for (String bulletPattern : bulletPatterns) {
            patterns.add(Pattern.compile(bulletPattern));
        }

        return patterns;
    }

}
