/*
 * Declares page range, overlap suppression, sorting and bead options, plus extractPage, which
 * returns text with styles; reset starts an empty output.
 */
package app.sentences;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public interface TextExtractor
{
    void reset();

    void setStartPage(int page);

    SpannableBuilder extractPage(PDDocument document) throws IOException;

    void setEndPage(int page);

    void setSuppressDuplicateOverlappingText(boolean b);

    void setSortByPosition(boolean b);

    void setShouldSeparateByBeads(boolean b);
}
