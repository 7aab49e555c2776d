package app.quametix;

import com.velvara.evoicereader.verbaliser.TtsEngine;

/**
 * Translates the sentences of the learning mode, from the book's language to the one chosen.
 */
public interface Translator {
    /** Translates the text; the result comes to the callback with the attachment as its id. */
    void speak(String text, String attachment, TtsEngine.TranslationCallback callback);

    /** Takes this source language if it can; false (and unchanged) if not. */
    boolean setSourceLanguage(String languageCode);

    void setTargetLanguage(String languageCode);
}
