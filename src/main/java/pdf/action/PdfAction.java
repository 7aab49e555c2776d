package pdf.action;

import j5.d_2;
import j5.i_2;
import o5.c_2;

public abstract class PdfAction implements c_2 {

    protected d_2 dictionary;

    /**
     * Only this constructor creates a dictionary and sets the Action type.
     */
    public PdfAction() {
        dictionary = new d_2();
        setType("Action");
    }

    public PdfAction(d_2 dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public d_2 b0() {
        return dictionary;
    }

    public void setSubtype(String subtype) {
        dictionary.w2(i_2.v7, subtype);
    }

    /**
     * Final since a constructor calls it, so subclasses cannot override it.
     */
    public final void setType(String type) {
        dictionary.w2(i_2.Q8, type);
    }
}
