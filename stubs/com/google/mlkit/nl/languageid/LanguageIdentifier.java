package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

/**
 * Stand-in for ML Kit's on-device language identification client
 * (com.google.mlkit.nl.languageid.LanguageIdentifier, Google Maven only). It hands the text on to
 * the optimaize language-detector and answers a BCP-47 language code, or "und" when no language
 * is certain enough.
 */
public class LanguageIdentifier {
    private final com.optimaize.langdetect.LanguageDetector detector;

    LanguageIdentifier() throws java.io.IOException {
        detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                .build();
    }

    public Task<String> identifyLanguage(String text) {
        try {
            Optional<LdLocale> locale = detector.detect(
                    CommonTextObjectFactories.forDetectingOnLargeText().forText(text));
            return Task.done(locale.isPresent() ? locale.get().getLanguage() : "und");
        } catch (RuntimeException e) {
            return Task.failed(e);
        }
    }
}
