package pdf.action;

import j5.d_2;

/**
 * Wraps an existing dictionary only; neither type nor subtype is set here.
 */
public class LaunchAction extends PdfAction {

    public LaunchAction(d_2 dictionary) {
        super(dictionary);
    }
}
