/*
 * Passes the dictionary straight to PdfAction; adds no further behavior.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;

public class JavaScriptAction extends PdfAction {


    public JavaScriptAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
