/*
 * Checks LanguageDetector in two ways: normalizeLanguage maps a two- or three-letter code, with or
 * without a region, to a three-letter code, and gives "und" for null, empty, "und", "mul" and an
 * unrecognised code. detectLanguage names the language of a plain paragraph.
 */
package app.sentences;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LanguageTest {

    @Test
    public void normalisesCodesAndDetectsEnglishAndSpanish() {
        assertEquals("eng", LanguageDetector.normalizeLanguage("en"));
        assertEquals("eng", LanguageDetector.normalizeLanguage("en-US"));
        assertEquals("spa", LanguageDetector.normalizeLanguage("spa"));
        assertEquals("fra", LanguageDetector.normalizeLanguage("fr-CA"));
        // Each of these inputs must come back as "und"; String.valueOf turns null into "null", so
        // a failure message still names the input.
        for (String none : new String[] {null, "", "und", "mul", "qq"}) {
            assertEquals(String.valueOf(none), "und", LanguageDetector.normalizeLanguage(none));
        }

        assertEquals("und", LanguageDetector.detectLanguage("")); // nothing to tell
        // Each sample is a full sentence of ordinary prose in a single language.
        assertEquals("eng", LanguageDetector.detectLanguage(
                "The old house stood at the end of the road, and every evening the children walked"
                + " past it on their way home from school, wondering who had lived there."));
        assertEquals("spa", LanguageDetector.detectLanguage(
                "La vieja casa estaba al final del camino, y todas las tardes los niños pasaban"
                + " por delante al volver de la escuela, preguntándose quién había vivido allí."));
    }
}
