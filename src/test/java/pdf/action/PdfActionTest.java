/*
 * Checks, for each of fourteen action classes, that wrapping a COSDictionary keeps that very
 * dictionary with its /S unchanged and no /Type added, and that setSubtype and setType write
 * through to it. A GoToAction made with no argument starts as /Type Action and /S GoTo with no
 * destination. Its getDestination reads /D on each call, so an XYZ array and then a string give
 * first a page destination and then a named one.
 */
package pdf.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// App is not in the build yet; these library pieces need no application of their own.
@Config(application = android.app.Application.class)
public class PdfActionTest {

    @Test
    public void eachActionTypeWrapsItsDictionaryAndGoToReadsItsDestination() throws Exception {
        // Constructor references held as functions let one loop run the same checks on every
        // class; each class must have a constructor that takes a COSDictionary.
        List<Function<COSDictionary, PdfAction>> types = Arrays.asList(
                GoToAction::new, HideAction::new, ImportDataAction::new, JavaScriptAction::new,
                LaunchAction::new, NamedAction::new, RemoteGoToAction::new, RenditionAction::new,
                ResetFormAction::new, RichMediaAction::new, SetOcgStateAction::new,
                SubmitFormAction::new, TransitionAction::new, UriAction::new);
        for (Function<COSDictionary, PdfAction> type : types) {
            // A fresh dictionary for each class keeps one class's writes out of the next class's
            // checks.
            COSDictionary dict = new COSDictionary();
            dict.setName(COSName.S, "Named");
            PdfAction action = type.apply(dict);
            // Wrapped as is: the subtype already there stays, and no type is added.
            assertSame(dict, action.getCOSObject());
            assertEquals("Named", dict.getNameAsString(COSName.S));
            assertNull(dict.getNameAsString(COSName.TYPE));
            // URI differs from the Named set above, so the next assertion proves that the write
            // reached the dictionary.
            action.setSubtype("URI");
            action.setType("Action");
            assertEquals("URI", dict.getNameAsString(COSName.S));
            assertEquals("Action", dict.getNameAsString(COSName.TYPE));
        }

        GoToAction goTo = new GoToAction();
        COSDictionary dict = goTo.getCOSObject();
        assertEquals("Action", dict.getNameAsString(COSName.TYPE));
        assertEquals("GoTo", dict.getNameAsString(COSName.S));
        assertNull(goTo.getDestination());

        // The array is laid out as a PDF XYZ destination: the page (an empty dictionary here),
        // /XYZ, left 72, top 700, zoom 0.
        COSArray xyz = new COSArray();
        xyz.add(new COSDictionary());
        xyz.add(COSName.getPDFName("XYZ"));
        xyz.add(new COSFloat(72f));
        xyz.add(new COSFloat(700f));
        xyz.add(new COSFloat(0f));
        dict.setItem(COSName.D, xyz);
        PDPageXYZDestination page = (PDPageXYZDestination) goTo.getDestination();
        assertEquals(72, page.getLeft());
        assertEquals(700, page.getTop());

        // Replacing /D in the same dictionary changes the next result, so the destination is not
        // kept from the earlier call.
        dict.setItem(COSName.D, new COSString("chapter2"));
        assertEquals("chapter2", ((PDNamedDestination) goTo.getDestination()).getNamedDestination());
        assertTrue(new GoToAction(dict).getDestination() instanceof PDNamedDestination);
    }
}
