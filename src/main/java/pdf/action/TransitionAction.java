package pdf.action;

import j5.d_2;

/**
 * The dictionary is kept by reference and never validated on construction.
 */
public class TransitionAction extends PdfAction {

    public TransitionAction(d_2 dictionary) {
        super(dictionary);
    }
}
