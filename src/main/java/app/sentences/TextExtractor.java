package app.sentences;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Extracts one PDF page into a SpannableBuilder carrying style spans.
 */
public interface TextExtractor
{
    void reset();

    void setHeadingLevel(int level);

    SpannableBuilder extractPage(PDDocument page) throws IOException;

    void setListLevel(int level);

    void setBold(boolean b);

    void setItalic(boolean b);

    void setUnderline(boolean b);
}
