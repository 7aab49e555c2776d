/*
 * Adapts the Amazon Polly service to the QuameTixEngine base, running either the standard or the
 * neural Polly engine as chosen by the voice name at construction. Unless offline mode is
 * requested, the constructor fetches Polly's voice list and turns each matching voice into one
 * Voice2 per language code, recording the language names as it goes. Speech rate and effect
 * preferences are kept as prebuilt SSML opening tags, set by applySpeed and updateEffects.
 * toEngineText wraps those tags around the escaped text before passing it to ssml.wrap.
 */
package app.quametix;

import app.auth.AuthService;

import app.auth.SpeechSynthesisClient;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.services.polly.AmazonPollyClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.Voice;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.verbaliser.TtsEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Log;

// Amazon Polly supports rates from 0.2 to 2.

public class PollyEngine extends QuameTixEngine {
    /**
     * Decides the display names, the effect handling and the offline and login labels.
     */
    private final boolean neural;

    // Default voice ids by ISO 639-2 language code.
    private static final HashMap<String, String> voiceIdsByLanguage = new HashMap<>();

    /**
     * Starts at 100% and is rebuilt by applySpeed. toEngineText adds it only when speechRate
     * differs from 1.0.
     */
    private String prosodyTag = "<prosody rate=\"100%\">";
    /**
     * Formats to an effect tag with no attributes. updateEffects replaces it, or sets it to null
     * for the neural engine.
     */
    private String effectTag = String.format("<amazon:effect %s %s>", "", "");

    // Language code overrides passed to each voice.
    private static final HashMap<String, String> languageCodeOverrides = new HashMap<>();

    static {
        voiceIdsByLanguage.put("eng", "Brian");
        voiceIdsByLanguage.put("fra", "Lea");
        voiceIdsByLanguage.put("ita", "Carla");
        voiceIdsByLanguage.put("spa", "Lucia");

        languageCodeOverrides.put("arb", "ara");
        languageCodeOverrides.put("cmn-CN", "zho");
    }

    public static boolean isNeuralName(String name) {
        return "Amazon Polly Neural".equals(name);
    }
    public static boolean isStandardName(String name) {
        return "Amazon Polly".equals(name);
    }

    PollyEngine(boolean offlineModeOnly, String voiceName, AWSMobileClient credentials) {
        // Any name other than the exact standard name, null included, selects the neural engine.
        super(PollyEngine.isStandardName(voiceName) ? "standard" : "neural");
        neural = "neural".equals(engineName);

        if (offlineModeOnly) {
            if (Log.isLoggable("POLLY", android.util.Log.WARN)) {
                Log.warn("POLLY", "Amazon Polly initialized in offline mode.");
            }
        } else {
            // This makes a blocking network request on the constructing thread, and any exception
            // it throws propagates out of the constructor.
            loadVoices(credentials);
            if (Log.isLoggable("POLLY", android.util.Log.WARN)) {
                Log.warn("POLLY", "Amazon Polly initialized.");
            }
        }
    }

    @Override
    public float getMinRate() {
        return 0.2F;  // Max is 2
    }

    @Override
    public boolean applySpeed(float rate) {
        // The negated form also rejects NaN, since every comparison with NaN is false.
        if (!(rate >= 0.2F && rate <= 2.0F)) {
            return false;
        }
        // The rate is passed to SSML as a percentage.
        this.speechRate = rate;
        // For example, 1.5 becomes 150%, and 0.333 gives 33.3, which rounds to 33%.
        prosodyTag = "<prosody rate=\"{0}\">".replace("{0}", Math.round(rate * 100) + "%");
        return true;
    }

    @Override
    public void setEngineCallback(TtsEngine.EngineCallback callback) {
        // Passes the display name from getEngineName, not engineName, to createEngineAsync.
        createEngineAsync(getEngineName(), callback, false);
    }

    @Override
    public float getMaxRate() {
        return 2;  // Min is 0.2F
    }

    @Override
    public String getActiveVoice() {
        // The checks run in order: an uninitialized engine reports offline mode before login is
        // checked.
        if (!isInitialized()) {
            if (neural) {
                return "Amazon Polly Neural (offline mode)";
            } else {
                return "Amazon Polly (offline mode)";
            }
        }
        if (!AuthService.isLoggedIn()) {
            if (neural) {
                return "Amazon Polly Neural (login required)";
            } else {
                return "Amazon Polly (login required)";
            }
        }
        return getEngineName();
    }

    @Override
    public String getEngineName() {
        return neural ? "Amazon Polly Neural" : "Amazon Polly";
    }

    @Override
    public boolean isPitchSupported() {
        return false;
    }

    @Override
    public void updateEffects() {
        super.updateEffects();
        if (neural) {
            // Null makes toEngineText skip the amazon:effect element entirely for neural voices.
            effectTag = null;
        } else {
            String style = AppPrefs.getSpeakingStyle("Amazon Polly");
            String phonation = AppPrefs.isEffectSoft() ? "phonation=\"soft\"" : "";
            String effect = "Whispered".equals(style) ? "name=\"whispered\"" : "";
            // Soft phonation with the Whispered style gives <amazon:effect phonation="soft"
            // name="whispered">. With neither, this still gives an element with no attributes,
            // which toEngineText adds because it is not null.
            effectTag = String.format("<amazon:effect %s %s>", phonation, effect);
        }
    }

    @Override
    protected Map<String, String> getDefaultVoices() {
        return voiceIdsByLanguage;
    }

    @Override
    protected String getVoiceDisplayName(Voice2 v) {
        String name = v.getName();
        if (neural) {
            name += " Neural";
        }
        // On the neural engine a voice named Brian with country name C shows as "Brian Neural
        // (C)"; otherwise it shows as "Brian (C)".
        return name + " (" + v.getCountryName() + ")";
    }

    @Override
    protected String toEngineText(String text) {
        // Escaping comes first so that the tags added below are not escaped. The replacements then
        // act on the already escaped text.
        text = ssml.escape(text);
        text = ssml.applyReplacements(text, replacements);
        if (speechRate != 1.0F) {
            text = prosodyTag + text + "</prosody>";
        }
        if (effectTag != null) {
            // The effect element is added last, so it encloses the prosody element, as in
            // <amazon:effect ...><prosody ...>text</prosody></amazon:effect>, before the final
            // wrap.
            text = effectTag + text + "</amazon:effect>";
        }
        return ssml.wrap(text);
    }

    private void addVoice(com.amazonaws.services.polly.model.Voice v) {
        List<String> effects = new ArrayList<>();
        // Whispered is offered only for voices that list the standard engine, and that includes
        // voices loaded for the neural engine.
        if (v.getSupportedEngines().contains("standard")) {
            effects.add("Whispered");
        }

        List<String> languages = new ArrayList<>();
        languages.add(v.getLanguageCode());
        List<String> codes = v.getAdditionalLanguageCodes();
        if (codes != null) {
            languages.addAll(codes);
        }

        // This builds one Voice2 per language code, all sharing the Polly voice id. pronunciations
        // keeps one name per ISO language, and the last one written wins.
        for (String l : languages) {
            Voice2 nv = new Voice2(v.getId(), v.getName(), v.getGender(), effects, l, languageCodeOverrides);
            voices.add(nv);
            pronunciations.put(nv.getIsoLanguage(), nv.getLanguageName());
        }
    }

    // Requests the voices from Amazon.
    private void loadVoices(AWSMobileClient credentials) {
        // The synthesizer is set before the voice query, so it exists even when the list is null
        // or the query throws.
        synthesizer = new SpeechSynthesisClient(credentials);

        ClientConfiguration pollyConfig = new ClientConfiguration();
        pollyConfig.setSignerOverride("AWS4SignerType");
        AmazonPollyClient polly = new AmazonPollyClient(credentials, pollyConfig);
        if (Log.isLoggable("POLLY", android.util.Log.DEBUG)) {
            Log.debug("POLLY", "AmazonPollyClient created.");
        }

        DescribeVoicesRequest request = new DescribeVoicesRequest();
        DescribeVoicesResult result = polly.describeVoices(request);
        List<com.amazonaws.services.polly.model.Voice> pollyVoices = result.getVoices();
        if (pollyVoices == null) {
            return;
        }

        for (com.amazonaws.services.polly.model.Voice v : pollyVoices) {
            // Only voices that list the engine chosen at construction are kept.
            if (v.getSupportedEngines().contains(engineName)) {
                addVoice(v);
            }
        }

        if (Log.isLoggable("POLLY", android.util.Log.INFO)) {
            Log.info("POLLY", "Found " + voices.size() + " voices in " + pronunciations.size() +
                    " languages.");
        }
    }
}
