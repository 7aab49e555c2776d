/*
 * Wraps an existing action dictionary; behavior is all in PdfAction.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class ResetFormAction extends PdfAction {

    public ResetFormAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
