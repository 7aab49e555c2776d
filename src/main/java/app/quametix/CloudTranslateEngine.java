/*
 * Wraps a translation client behind the Translator interface and builds it off the calling thread.
 * A static table maps language display names to service codes, and a static pass derives an ISO
 * 639-2 code for each one, filling two lookup maps that setUp and setSourceLanguage both consult.
 * create starts a thread that runs setUp, which checks the source code and the login state and
 * then reports through the LanguageCallback. Each speak call starts its own thread that runs
 * synthesize, which reports either the translated text or a string id for the failure.
 */
package app.quametix;

import app.auth.AuthService;
import app.auth.TranslationClient;

import app.res.StringIds;

import app.errors.AuthenticationException;
import app.errors.CloudServiceException;
import app.errors.NetworkException;

import logging.Log;

import crash.CrashReporter;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.velvara.evoicereader.verbaliser.TtsEngine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

// CloudTranslateEngine is a Translator using AWS Translate.
public class CloudTranslateEngine implements Translator {
    /**
     * These are the source and target codes passed to each translate call. The source changes only
     * through construction or setSourceLanguage, while the target accepts any value.
     */
    private String sourceLanguage;
    private String targetLanguage;
    /**
     * Built once in the constructor from the mobile client and reused for every request.
     */
    private final TranslationClient translator;

    // Language names mapped to their language codes.
    public static final SortedMap<String, String> iso3Names = new TreeMap<>();
    /**
     * Keyed by the result of Locale.getISO3Language. Entries are visited in name order and put
     * overwrites, so when two codes give the same ISO 639-2 code, the code whose name sorts later
     * in iso3Names wins.
     */
    public static final Map<String, String> iso3ToCode = new HashMap<>();
    /**
     * After the static pass this holds exactly the codes still left in iso3Names, so containsKey
     * here is the membership test for supported source languages.
     */
    public static final Map<String, String> codeToIso3 = new HashMap<>();

    static {
        iso3Names.put("Afrikaans", "af");
        iso3Names.put("Albanian", "sq");
        iso3Names.put("Amharic", "am");
        iso3Names.put("Arabic", "ar");
        iso3Names.put("Armenian", "hy");
        iso3Names.put("Azerbaijani", "az");
        iso3Names.put("Bengali", "bn");
        iso3Names.put("Bosnian", "bs");
        iso3Names.put("Bulgarian", "bg");
        iso3Names.put("Catalan", "ca");
        iso3Names.put("Chinese", "zh");
        iso3Names.put("Chinese (TW)", "zh-TW");
        iso3Names.put("Croatian", "hr");
        iso3Names.put("Czech", "cs");
        iso3Names.put("Danish", "da");
        iso3Names.put("Dari", "fa-AF");
        iso3Names.put("Dutch", "nl");
        iso3Names.put("English", "en");
        iso3Names.put("Estonian", "et");
        iso3Names.put("Farsi", "fa");
        iso3Names.put("Finnish", "fi");
        iso3Names.put("French", "fr");
        iso3Names.put("French (CA)", "fr-CA");
        iso3Names.put("Georgian", "ka");
        iso3Names.put("German", "de");
        iso3Names.put("Greek", "el");
        iso3Names.put("Gujarati", "gu");
        iso3Names.put("Haitian Creole", "ht");
        iso3Names.put("Hausa", "ha");
        iso3Names.put("Hebrew", "he");
        iso3Names.put("Hindi", "hi");
        iso3Names.put("Hungarian", "hu");
        iso3Names.put("Icelandic", "is");
        iso3Names.put("Indonesian", "id");
        iso3Names.put("Italian", "it");
        iso3Names.put("Japanese", "ja");
        iso3Names.put("Kannada", "kn");
        iso3Names.put("Kazakh", "kk");
        iso3Names.put("Korean", "ko");
        iso3Names.put("Latvian", "lv");
        iso3Names.put("Lithuanian", "lt");
        iso3Names.put("Macedonian", "mk");
        iso3Names.put("Malay", "ms");
        iso3Names.put("Malayalam", "ml");
        iso3Names.put("Maltese", "mt");
        iso3Names.put("Mongolian", "mn");
        iso3Names.put("Norwegian", "no");
        iso3Names.put("Pashto", "ps");
        iso3Names.put("Polish", "pl");
        iso3Names.put("Portuguese", "pt");
        iso3Names.put("Romanian", "ro");
        iso3Names.put("Russian", "ru");
        iso3Names.put("Serbian", "sr");
        iso3Names.put("Sinhala", "si");
        iso3Names.put("Slovak", "sk");
        iso3Names.put("Slovenian", "sl");
        iso3Names.put("Somali", "so");
        iso3Names.put("Spanish", "es");
        iso3Names.put("Spanish (MX)", "es-MX");
        iso3Names.put("Swahili", "sw");
        iso3Names.put("Swedish", "sv");
        iso3Names.put("Tagalog", "tl");
        iso3Names.put("Tamil", "ta");
        iso3Names.put("Telugu", "te");
        iso3Names.put("Thai", "th");
        iso3Names.put("Turkish", "tr");
        iso3Names.put("Ukrainian", "uk");
        iso3Names.put("Urdu", "ur");
        iso3Names.put("Uzbek", "uz");
        iso3Names.put("Vietnamese", "vi");
        iso3Names.put("Welsh", "cy");

        // Map the codes to ISO 639-2 codes and back; drop the languages that have none.
        for (Iterator<String> it = iso3Names.keySet().iterator(); it.hasNext(); ) {
            String lang = it.next();
            String code = iso3Names.get(lang);
            try {
                // Locale takes the whole code string as the language. When no three-letter form
                // exists, getISO3Language throws, and the catch then drops that language from
                // iso3Names.
                String iso3Language = new Locale(code).getISO3Language();
                iso3ToCode.put(iso3Language, code);
                codeToIso3.put(code, iso3Language);
            } catch (Exception e) {
                it.remove();
                if (Log.isLoggable("TRANSLATE", android.util.Log.ERROR)) {
                    Log.error("TRANSLATE", "Failed to get the iso3 code for " + code, e);
                }
            }
        }
    }

    /**
     * Private, so instances come only from setUp, after the source code and the login have been
     * checked.
     */
    private CloudTranslateEngine(AWSMobileClient credentials, String sourceLanguage, String targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;

        translator = new TranslationClient(credentials);
    }

    // create creates the Translator in a separate thread and passes the result in callback.
    public static void create(TtsEngine.LanguageCallback callback, String sourceLanguage, String targetLanguage) {
        // The thread is unnamed and not kept, and the callback runs on it rather than on the
        // caller's thread.
        new Thread(() -> setUp(sourceLanguage, callback, targetLanguage)).start();
    }

    private static void setUp(String sourceLanguage, TtsEngine.LanguageCallback callback,
                              String targetLanguage) {
        try {
            // Only the source code is looked up here. A code outside codeToIso3 ends the setup
            // with an error id and no engine.
            if (!codeToIso3.containsKey(sourceLanguage)) {
                callback.onError(StringIds.languageNotSupported);
                return;
            }

            // A logged-out user is reported through onLoadFailed, the same method the
            // service-exception path uses, not through onError.
            if (!AuthService.isLoggedIn()) {
                callback.onLoadFailed();
                return;
            }

            AWSMobileClient cp = AuthService.getMobileClient();
            // onLoaded runs inside the try, so an exception thrown by the callback itself also
            // reaches one of the catch blocks below.
            callback.onLoaded(new CloudTranslateEngine(cp, sourceLanguage, targetLanguage));
        } catch (com.amazonaws.AmazonServiceException e) {
            if (Log.isLoggable("TRANSLATE", android.util.Log.ERROR)) {
                Log.error("TRANSLATE", "AmazonTranslator setup error.", e);
            }
            CrashReporter.report(new Exception("Cloud TTS setup failed with a service exception", e));
            // The login is reset before the callback, so onTranslationLoginRequired sees the user
            // as logged out.
            AuthService.signOut2();
            callback.onLoadFailed();
        } catch (Throwable e) {
            if (Log.isLoggable("TRANSLATE", android.util.Log.ERROR)) {
                Log.error("TRANSLATE", "AmazonTranslator setup error.", e);
            }
            callback.onError(StringIds.translatorSetupFailed);
        }
    }

    /**
     * Because of the return after onTranslated, onTranslationFailed is reached only through a
     * catch. An Exception thrown by onTranslated itself is also caught, which produces a failure
     * id after the success call.
     */
    private void synthesize(String text, TtsEngine.TranslationCallback callback, String attachment) {
        int resultId;
        try {
            String translated = translator.translate(text, sourceLanguage, targetLanguage);
            callback.onTranslated(attachment, translated);
            return;
        } catch (CloudServiceException e) {
            resultId = StringIds.cloudServiceError;
        } catch (AuthenticationException e) {
            resultId = StringIds.authenticationFailed;
        } catch (NetworkException e) {
            resultId = StringIds.networkError;
        } catch (Exception e) {
            if (Log.isLoggable("TRANSLATE", android.util.Log.ERROR)) {
                Log.error("TRANSLATE", "Synthesis error for sample", e);
            }
            resultId = StringIds.translationFailed;
        }
        callback.onTranslationFailed(resultId);
    }

    @Override
    public void speak(String text, String attachment, TtsEngine.TranslationCallback callback) {
        // Each call gets a new thread, so several requests can run at once and their callbacks may
        // arrive in any order.
        new Thread(() -> synthesize(text, callback, attachment), "EvieSynthesisThread").start();
    }

    @Override
    public boolean setSourceLanguage(String sourceLanguage) {
        // An unknown code returns false and leaves the previous source language in place.
        if (codeToIso3.containsKey(sourceLanguage)) {
            this.sourceLanguage = sourceLanguage;
            return true;
        }
        return false;
    }

    @Override
    public void setTargetLanguage(String targetLanguage) {
        // There is no check here: any string, null included, becomes the target of the next
        // translate call.
        this.targetLanguage = targetLanguage;
    }
}
