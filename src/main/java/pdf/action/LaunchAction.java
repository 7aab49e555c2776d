/*
 * Wraps an existing action dictionary; behavior is all in PdfAction.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class LaunchAction extends PdfAction {

    public LaunchAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
