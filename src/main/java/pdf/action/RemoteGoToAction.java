package pdf.action;

import j5.d_2;

/**
 * Unlike GoToAction, has no no-arg constructor and sets no subtype.
 */
public class RemoteGoToAction extends PdfAction {

    public RemoteGoToAction(d_2 dictionary) {
        super(dictionary);
    }
}
