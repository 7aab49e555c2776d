package pdf.action;

import j5.d_2;

/**
 * Stores the passed dictionary directly; no type or subtype is written.
 */
public class SetOcgStateAction extends PdfAction {

    public SetOcgStateAction(d_2 dictionary) {
        super(dictionary);
    }
}
