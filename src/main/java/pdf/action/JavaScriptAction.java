package pdf.action;

import j5.d_2;

/**
 * Built only from an existing dictionary, which is stored, not copied.
 */
public class JavaScriptAction extends PdfAction {


    public JavaScriptAction(d_2 dictionary) {
        super(dictionary);
    }
}
