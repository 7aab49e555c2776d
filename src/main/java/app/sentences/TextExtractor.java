package app.sentences;

import java.io.IOException;

import pdfdoc.DocumentContext;

/**
 * Extracts one PDF page into a SpannableBuilder carrying style spans.
 */
public interface TextExtractor
{
    void reset();

    void setHeadingLevel(int level);

    SpannableBuilder extractPage(DocumentContext page) throws IOException;

    void setListLevel(int level);

    void setBold(boolean b);

    void setItalic(boolean b);

    void setUnderline(boolean b);
}
