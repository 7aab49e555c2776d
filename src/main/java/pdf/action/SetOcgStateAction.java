/*
 * Holds the given dictionary unchanged; adds nothing beyond PdfAction.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class SetOcgStateAction extends PdfAction {

    public SetOcgStateAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
