package pdf.action;

import j5.d_2;

/**
 * Wraps the dictionary as given; b0 returns that same object.
 */
public class RichMediaAction extends PdfAction {

    public RichMediaAction(d_2 dictionary) {
        super(dictionary);
    }
}
