/*
 * Produces three-letter ISO language codes, or "und" when the language is unknown. detectLanguage
 * runs ML Kit language identification and blocks on the task with Tasks.await; getDeviceLanguage
 * reads the default locale. Both pass their code through normalizeLanguage, which only accepts
 * codes found among the device's available locales.
 */
package app.sentences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import logging.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LanguageDetector {

    /**
     * Filled once with the three-letter code of every available locale. If enumeration throws, the
     * set stays partial, and normalizeLanguage returns "und" for codes that were not added.
     */
    private static final Set<String> knownLanguages = new HashSet<>();

    static {
        try {
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale locale : locales) {
                knownLanguages.add(locale.getISO3Language());
            }
        } catch (Exception e) {
            if (Log.isLoggable("LANG_DETECT", android.util.Log.ERROR)) {
                Log.error("LANG_DETECT", "MyLanguageDetector failed to enumerate available locales.", e);
            }
        }
    }

    public static String detectLanguage(String sample)
    {
        long start = System.currentTimeMillis();
        Task<String> results = LanguageIdentification.getClient().identifyLanguage(sample);

        // Stays "und" if the await throws, including when the wait fails on the main thread.
        String lang = "und";
        try {
            lang = Tasks.await(results);

            if (Log.isLoggable("LANG_DETECT", android.util.Log.DEBUG)) {
                Log.debug("LANG_DETECT", "MyLanguageDetector detect language as " + lang + ". [" + (System.currentTimeMillis() - start) + "ms]");
            }
        } catch (Exception e) {
            if (Log.isLoggable("LANG_DETECT", android.util.Log.ERROR)) {
                Log.error("LANG_DETECT", "MyLanguageDetector failed to detect language. [" + (System.currentTimeMillis() - start) + "ms]", e);
            }
        }
        try {
            // Converts a two-letter result such as "en" into "eng". If no three-letter code
            // exists, it falls back to the plain language code, which normalizeLanguage converts
            // again.
            lang = Locale.forLanguageTag(lang).getISO3Language();
        } catch (Exception e) {
            lang = Locale.forLanguageTag(lang).getLanguage();
        }
        return normalizeLanguage(lang);
    }

    public static String getDeviceLanguage() {
        String lang;
        try {
            lang = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            lang = Locale.getDefault().getLanguage();
        }

        return normalizeLanguage(lang);
    }

    public static String normalizeLanguage(String lang) {
        String tag;

        if (lang == null || "und".equals(lang) || lang.isEmpty() || "mul".equals(lang)) {
            return "und";
        }

        try {
            // For example, "fr" becomes "fra", which is returned only if a device locale reported
            // that code.
            tag = Locale.forLanguageTag(lang).getISO3Language();
        } catch (Exception e) {
            return "und";
        }

        if (knownLanguages.contains(tag)) {
            return tag;
        } else {
            return "und";
        }
    }

}
