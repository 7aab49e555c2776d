/*
 * Base for action wrappers around a PDFBox COSDictionary; getCOSObject returns that object itself,
 * so setters write into it directly.
 */
package pdf.action;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.COSObjectable;

public abstract class PdfAction implements COSObjectable {

    protected COSDictionary dictionary;

    /**
     * A fresh dictionary gets Type Action; the wrapping constructor sets no entries.
     */
    public PdfAction() {
        dictionary = new COSDictionary();
        setType("Action");
    }

    public PdfAction(COSDictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public COSDictionary getCOSObject() {
        return dictionary;
    }

    public void setSubtype(String subtype) {
        dictionary.setName(COSName.S, subtype);
    }

    /**
     * Final, so the base constructor's call can't run a subclass override.
     */
    public final void setType(String type) {
        dictionary.setName(COSName.TYPE, type);
    }
}
