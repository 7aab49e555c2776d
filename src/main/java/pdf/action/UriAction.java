/*
 * Passes the dictionary straight to PdfAction; adds no further behavior.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class UriAction extends PdfAction {

    public UriAction(COSDictionary dictionary) {
        super(dictionary);
    }

}
