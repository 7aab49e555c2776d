/*
 * Checks two book settings screens against a book opened in the Verbaliser service: OCR for a PDF
 * and the clean-up switch for a web page. Each screen is built and set up with Robolectric, and
 * fragment idles before fetching the PreferenceFragment from the preference container. The OCR
 * test saves twice, first turning OCR on with a script and then turning it off in a fresh
 * activity. Each save is checked through the book's metadata.
 */
package com.velvara.evoicereader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.preference.*;

import app.book.*;
import app.res.IdRes;

import com.velvara.evoicereader.verbaliser.Verbaliser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testsupport.ShadowPdfRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PDFPreferenceActivityTest {

    private static PreferenceFragment fragment(Activity activity) {
        // Idling first lets pending fragment work run, so the lookup finds the fragment.
        Screens.idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(IdRes.preference_container);
    }

    @Test
    public void ocrOnWithAScriptThenOff() throws Exception {
        Verbaliser service = Screens.service();
        PdfBook book = (PdfBook) Screens.openPdf(service);

        PDFPreferenceActivity activity = Robolectric.buildActivity(PDFPreferenceActivity.class).setup().get();
        PreferenceFragment prefs = fragment(activity);
        // a PDF without text: the screen says so
        assertEquals(activity.getString(app.res.StringIds.pdf_no_text_detected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // performClick on the preference toggles the switch as a tap would.
        prefs.findPreference("use_ocr").performClick(prefs.getPreferenceScreen());
        // no script yet: saving asks for one
        activity.findViewById(IdRes.save_button).performClick();
        Screens.idle();
        // Confirming the prompt shows the list of scripts, and the first item is expected to be
        // Latin.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        activity.findViewById(IdRes.save_button).performClick();
        // A save with a script finishes with result code 2 and writes both the OCR flag and the
        // script into the book's metadata.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(book.getMeta().useOcr);
        assertEquals("Latin", book.getMeta().ocrScript);

        // A new activity reads the saved settings back, so the switch starts checked and one tap
        // turns it off.
        activity = Robolectric.buildActivity(PDFPreferenceActivity.class).setup().get();
        prefs = fragment(activity);
        assertTrue(((SwitchPreference) prefs.findPreference("use_ocr")).isChecked());
        prefs.findPreference("use_ocr").performClick(prefs.getPreferenceScreen());
        activity.findViewById(IdRes.save_button).performClick();
        assertEquals(2, shadowOf(activity).getResultCode());
        assertFalse(book.getMeta().useOcr);
    }

    @Test
    public void webPageCleanUp() throws Exception {
        Verbaliser service = Screens.service();
        File file = new File(Screens.app().getFilesDir(), "page.html");
        Files.write(file.toPath(), "<html><body><p>A page.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        WebBook book = (WebBook) Screens.open(service, file);
        WebPagePreferenceActivity activity = Robolectric.buildActivity(WebPagePreferenceActivity.class).setup().get();
        PreferenceFragment prefs = fragment(activity);
        // Boolean.TRUE.equals treats a null clean-up value as off. One tap must then give its
        // negation, which is true when the value was null.
        boolean before = Boolean.TRUE.equals(book.getCleanUp());
        prefs.findPreference("clean_up").performClick(prefs.getPreferenceScreen());
        assertEquals(!before, book.getCleanUp());
    }
}
