package pdf.action;

import j5.d_2;

/**
 * Only constructible around an existing dictionary, which it leaves unchanged.
 */
public class RenditionAction extends PdfAction {

    public RenditionAction(d_2 dictionary) {
        super(dictionary);
    }
}
