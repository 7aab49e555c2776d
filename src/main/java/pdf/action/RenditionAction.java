/*
 * Passes the dictionary straight to PdfAction; adds no further behavior.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class RenditionAction extends PdfAction {

    public RenditionAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
