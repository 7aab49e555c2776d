package pdf.action;

import j5.d_2;

/**
 * Only wraps a given dictionary; it sets no type or subtype.
 */
public class UriAction extends PdfAction {

    public UriAction(d_2 dictionary) {
        super(dictionary);
    }

}
