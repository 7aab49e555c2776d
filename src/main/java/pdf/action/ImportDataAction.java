package pdf.action;

import j5.d_2;

/**
 * No entries are written; the wrapped dictionary keeps whatever it holds.
 */
public class ImportDataAction extends PdfAction {


    public ImportDataAction(d_2 dictionary) {
        super(dictionary);
    }
}
