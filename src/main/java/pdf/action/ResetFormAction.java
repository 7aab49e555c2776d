package pdf.action;

import j5.d_2;

/**
 * The given dictionary is used as is, without setting any entries.
 */
public class ResetFormAction extends PdfAction {

    public ResetFormAction(d_2 dictionary) {
        super(dictionary);
    }
}
