/*
 * Wraps the given dictionary as is, with no behavior of its own.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class ImportDataAction extends PdfAction {


    public ImportDataAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
