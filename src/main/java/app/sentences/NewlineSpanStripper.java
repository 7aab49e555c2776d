package app.sentences;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import app.reader.settings.BlockSpan;
import logging.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Convert a PDF document to styled text. The paragraphs in the document might be indicated by
 * separating the text with newline characters or using new-line style spans (BlockSpan).
 * <p>
 * Note:
 * There is some imprecisions involved because paragraphs are split into lines during extraction.
 * In addition, heuristics to detect new paragraphs have limits, e.g. a paragraph that starts with
 * a lower case letter, a continuation of the previous paragraph, will not be detected.
 * <p>
 * Special cases:
 * <li> Hyphenation - PDF files contain lines that preserve hyphenation. Here we remove a hyphen at
 * the end of the last line passed to addLines.
 * <li> Centered text - these lines will have a line break between each word.
 * For example the text below would be converted to: "this is some centered text in a pdf.":
 * <p>
 * this
 * <p>
 * is some centered
 * <p>
 * text in a pdf.
 */
public class NewlineSpanStripper extends BaseTextStripper implements TextExtractor {
    private static final String TAG = "";

    private static final String[] bulletPatterns = new String[]{
            "-",
            "\\*", "\u25AA", "\u2022", "\u2023", "\u2043", "\u204C", "\u204D", "\u2219", "\u25CB", "\u25CF", "\u25D8", "\u25E6", "\u25A0"};

    private int paragraphStart;
    SpannableBuilder text = new SpannableBuilder();


    public NewlineSpanStripper() {
        super();
        setThreshold(3.0f);
    }

    private boolean isBoldGlyph(PDFont fi) {
        try {
            // figure out if a character is bold
            return fi.getFontDescriptor().getFontWeight() > 400 || fi.getName().toLowerCase().contains("bold");
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void addLines(List<TextLine> lines) {
        int numLines = lines.size(), i, j, end;
        List<TextPosition> positions;
        TextPosition glyph;
        boolean isBold, prevIsBold;
        float fontSize, prevFontSize;
        int boldStart, fontSizeStart, lineBoldStart, lineFontSizeStart, lineStart;
        char ch;
        boolean lastLineWithText, endsWithHyphen;
        TextLine textLine;

        for (i = 0; i < numLines; ++i) {
            textLine = lines.get(i);
            positions = textLine.positions;
            lineStart = text.length();
            String plainText = textLine.text;
            if (plainText.isBlank()) {
                continue;
            }
            int len = plainText.length();
            StringBuilder line = new StringBuilder(len);
            // skip bogus characters, convert all whitespace to ' '
            for (j = 0; j < len; ++j) {
                ch = plainText.charAt(j);
                if (TextCharUtils.isIgnorable(ch)) {
                    continue;
                }
                if (TextCharUtils.isSpaceLike(ch)) {
                    line.append(' ');
                } else {
                    line.append(ch);
                }
            }
            if (line.length() == 0) {
                continue;
            }
            lastLineWithText = (i == (numLines - 1));
            endsWithHyphen = TextCharUtils.isHyphen(line.charAt(line.length() - 1));
            // append line, remove a hyphen on the last line, add spaces if needed
            if (lastLineWithText && endsWithHyphen) {
                // remove hyphen append line without hyphen, no space at end
                text.append(line, 0, line.length() - 1);
            } else {
                text.append(line);
                if (line.charAt(line.length() - 1) != ' ' && line.charAt(line.length() - 1) != '\n') {
                    text.append(' ');
                }
            }

            // character styling
            prevFontSize = 14.0f;
            prevIsBold = false;
            fontSizeStart = boldStart = lineStart;
            lineFontSizeStart = lineBoldStart = 0;
            for (j = 0; ; ++j) {
                try {
                    if (j >= positions.size()) {
                        // check end of line for spans
                        end = text.length();
                        if (lineFontSizeStart != 0) {
                            float sizeRatio = prevFontSize / 14.0f;
                            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(Math.min(sizeRatio, 1.75f));
                            text.setSpan(sizeSpan, lineStart + fontSizeStart, end,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        if (lineBoldStart != 0) {
                            text.setSpan(new StyleSpan(Typeface.BOLD), lineStart + boldStart, end,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    }
                    glyph = positions.get(j);
                    fontSize = Math.max(glyph.getFontSizeInPt(), 14.0f);
                    if (prevFontSize != fontSize) {
                        if (lineFontSizeStart != 0) {
                            float sizeMultiplier = Math.min(prevFontSize / 14.0f,
                                    1.75f);
                            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(sizeMultiplier);
                            text.setSpan(sizeSpan, lineStart + fontSizeStart, lineStart + j,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            lineFontSizeStart = 0;
                        }
                        if (fontSize > 14.0f) {
                            lineFontSizeStart = 1; // start new font-size span
                            fontSizeStart = j;
                        }
                        prevFontSize = fontSize;
                    }
                    isBold = isBoldGlyph(glyph.getFont());
                    if (prevIsBold != isBold) {
                        if (lineBoldStart != 0) {
                            text.setSpan(new StyleSpan(Typeface.BOLD), lineStart + boldStart,
                                    lineStart + j, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            lineBoldStart = 0; // span added
                        }
                        if (isBold) {
                            lineBoldStart = 1;
                            boldStart = j;
                        }
                        prevIsBold = isBold;
                    }
                }
                catch (Exception e) {
                    if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Error adding spans to PDF line.", e);
                    break;
                }

            }
        }
    }

    @Override
    protected void onLineSeparator() {
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.debug(TAG, "Line separator");
    }

    @Override
    protected void onEndPage() {
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.debug(TAG, "end page");
    }

    @Override
    protected void onStartPage() {
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.debug(TAG, "Start page");
    }

    @Override
    protected void onEndParagraph() {
        if (!inParagraph) {
            // not in paragraph
            return;
        }
        inParagraph = false;
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.debug(TAG, "End paragraph");
        // first char of paragraph is capital else this is a continuation
        // of the previous paragraph.
        if (text.length() > paragraphStart) {
            if (!Character.isLowerCase(text.charAt(paragraphStart))) {
                text.setSpan(new BlockSpan(true), paragraphStart, paragraphStart + 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (paragraphStart > 0 && text.charAt(paragraphStart - 1) == '\n') {
                text.replaceText(paragraphStart - 1, paragraphStart, " ");
            }
        }
    }

    @Override
    protected void onStartParagraph() {
        if (inParagraph) {
            return;
        }
        inParagraph = true;
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.debug(TAG, "Start paragraph");
        if (!text.isEmpty()) {
            int last = text.length() - 1;
            if (text.charAt(last) == ' ') {
                text.replaceText(last, last + 1, "\n");
            }
            else {
                text.append("\n");
            }
        }
        paragraphStart = text.length();
    }

    @Override
    protected void onEndArticle() {
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.debug(TAG, "end article");
    }

    @Override
    public void onEndDocument(PDDocument docCtx) {
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.debug(TAG, "End document");
    }

    @Override
    public void reset() {
        text = new SpannableBuilder();
    }

    @Override
    public SpannableBuilder extractPage(PDDocument docCtx) throws IOException {
        super.processDocument(docCtx, null);
        return text;
    }

    @Override
    protected List<Pattern> compilePatterns() {
        List<Pattern> patterns = new ArrayList<>();
        for (String pattern: bulletPatterns) {
            patterns.add(Pattern.compile(pattern));
        }
        return patterns;
    }

    @Override
    protected void onStartArticle() {
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.debug(TAG, "Start article");
    }

    @Override
    protected void onStartDocument(PDDocument docCtx) {
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.debug(TAG, "Start document");
    }

}
