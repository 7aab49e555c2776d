/*
 * Wraps an existing action dictionary unchanged; adds nothing to PdfAction.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class SubmitFormAction extends PdfAction {

    public SubmitFormAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
