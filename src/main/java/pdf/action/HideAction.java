/*
 * Wraps an existing action dictionary unchanged; adds nothing to PdfAction.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class HideAction extends PdfAction {

    public HideAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
