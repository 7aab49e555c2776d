/*
 * GoTo action over a PDFBox dictionary; the no-arg constructor sets Type Action and subtype GoTo.
 */
package pdf.action;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import java.io.IOException;

public class GoToAction extends PdfAction {
    public GoToAction() {
        super();
        setSubtype("GoTo");
    }

    public PDDestination getDestination()
            throws IOException
    {
        // Reads the D entry on each call and passes it to PDDestination.create.
        return PDDestination.create(getCOSObject().getDictionaryObject(COSName.D));
    }

    public GoToAction(COSDictionary dictionary) {
        super(dictionary);
    }
}
