package pdf.action;

import C5.a_2;
import j5.d_2;
import j5.i_2;

import java.io.IOException;

public class GoToAction extends PdfAction {
    public GoToAction() {
        super();
        setSubtype("GoTo");
    }

    public a_2 getDestination()
            throws IOException
    {
        return a_2.a(b0().O1(i_2.I1));
    }

    /**
     * Unlike the no-arg constructor, this sets neither type nor subtype.
     */
    public GoToAction(d_2 dictionary) {
        super(dictionary);
    }
}
