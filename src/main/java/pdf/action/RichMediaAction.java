package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

/**
 * Wraps the dictionary as given; getCOSObject returns that same object.
 */
public class RichMediaAction extends PdfAction {

    public RichMediaAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
