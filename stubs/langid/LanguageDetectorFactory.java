package langid;

import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import detection.DetectionResult;

/**
 * Stand-in for ML Kit's on-device language identification client (Google Maven only). It hands
 * the text on to the optimaize language-detector and answers a BCP-47 language code, or "und"
 * when no language is certain enough.
 */
public class LanguageDetectorFactory {
    private static LanguageDetectorFactory instance;

    private final com.optimaize.langdetect.LanguageDetector detector;

    private LanguageDetectorFactory() throws java.io.IOException {
        detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                .build();
    }

    public static synchronized LanguageDetectorFactory getInstance() {
        if (instance == null) {
            try {
                instance = new LanguageDetectorFactory();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Language profiles not readable", e);
            }
        }
        return instance;
    }

    public DetectionResult<String> detect(String text) {
        try {
            Optional<LdLocale> locale = detector.detect(
                    CommonTextObjectFactories.forDetectingOnLargeText().forText(text));
            return DetectionResult.of(locale.isPresent() ? locale.get().getLanguage() : "und");
        } catch (RuntimeException e) {
            return DetectionResult.failed(e);
        }
    }
}
