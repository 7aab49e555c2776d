package pdf.action;

import j5.d_2;

/**
 * Has no no-arg constructor, so the dictionary must already exist.
 */
public class HideAction extends PdfAction {

    public HideAction(d_2 dictionary) {
        super(dictionary);
    }
}
