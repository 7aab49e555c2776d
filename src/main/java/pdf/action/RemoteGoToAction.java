/*
 * Wraps the given dictionary as is, with no behavior of its own.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class RemoteGoToAction extends PdfAction {

    public RemoteGoToAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
