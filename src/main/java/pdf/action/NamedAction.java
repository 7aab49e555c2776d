package pdf.action;

import j5.d_2;

/**
 * Takes the dictionary unchecked; its subtype is not verified here.
 */
public class NamedAction extends PdfAction {

    public NamedAction(d_2 dictionary) {
        super(dictionary);
    }

}
