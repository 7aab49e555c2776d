package pdf.action;

import j5.d_2;

/**
 * Wraps the given dictionary; setSubtype or setType write straight into it.
 */
public class SubmitFormAction extends PdfAction {

    public SubmitFormAction(d_2 dictionary) {
        super(dictionary);
    }
}
