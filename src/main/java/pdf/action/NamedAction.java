/*
 * Holds the given dictionary unchanged; adds nothing beyond PdfAction.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class NamedAction extends PdfAction {

    public NamedAction(COSDictionary dictionary) {
        super(dictionary);
    }

}
