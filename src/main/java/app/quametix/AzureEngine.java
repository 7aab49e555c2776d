/*
 * Loads the Azure neural voice list from the Speak API client unless offline, turning each JSON
 * entry into a voice and registering its language, then keeps the client as the synthesizer. Speed
 * is only recorded, within 0.5 to 2.0, and text goes to the service unchanged.
 */
package app.quametix;

import app.auth.AuthService;
import app.auth.AzureSpeakClient;

import com.amazonaws.mobile.client.AWSMobileClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Log;

/**
 * The Azure neural voices, through the Speak API's Azure endpoint: its voice list, then each
 * sentence's audio for the chosen voice.
 */
public class AzureEngine extends QuameTixEngine {
    private static final String T = "AZURE";
    /**
     * One empty map shared by every voice, which gets no pronunciation overrides.
     */
    private static final HashMap<String, String> noOverrides = new HashMap<>();
    private static final Map<String, String> defaultVoices = new HashMap<>();

    AzureEngine(boolean offlineModeOnly, AWSMobileClient credentials) throws Exception {
        super("azure");
        // Offline mode loads no voices and leaves the synthesizer unset.
        if (offlineModeOnly) {
            if (Log.isLoggable(T, android.util.Log.WARN))
                Log.warn(T, "Azure initialized in offline mode.");
        } else {
            loadVoices(credentials);
        }
    }

    /** Reads the voice list: one object per voice, with its Id, Name, Gender, LanguageCode and styles. */
    private void loadVoices(AWSMobileClient credentials) throws Exception {
        AzureSpeakClient client = new AzureSpeakClient(credentials);
        String json;
        try (InputStream in = client.synthesize()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole response is read into memory before parsing; the loop stops once read
            // returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            json = out.toString(StandardCharsets.UTF_8.name());
        }
        JSONArray list = new JSONArray(json);
        for (int i = 0; i < list.length(); i++) {
            JSONObject v = list.getJSONObject(i);
            String id = v.getString("Id");
            List<String> styles = new ArrayList<>();
            JSONArray styleList = v.optJSONArray("StyleList");
            for (int s = 0; styleList != null && s < styleList.length(); s++) {
                styles.add(styleList.getString(s));
            }
            // Name falls back to the id and Gender to the empty string, while a missing Id or
            // LanguageCode throws.
            Voice2 voice = new Voice2(id, v.optString("Name", id), v.optString("Gender"),
                    styles, v.getString("LanguageCode"), noOverrides);
            voices.add(voice);
            // Keyed by ISO language, so voices of one language share an entry and the size counts
            // languages.
            pronunciations.put(voice.getIsoLanguage(), voice.getLanguageName());
        }
        // Set only after every entry parsed, so a malformed list leaves no synthesizer and the
        // exception leaves the constructor.
        synthesizer = client;
        if (Log.isLoggable(T, android.util.Log.INFO))
            Log.info(T, "Found " + voices.size() + " voices in " + pronunciations.size() + " languages.");
    }

    @Override
    public String getEngineName() {
        return "Azure Speech Neural";
    }

    @Override
    public String getActiveVoice() {
        // The offline check comes before the login check.
        if (!isInitialized()) {
            return "Azure Speech Neural (offline mode)";
        }
        if (!AuthService.isLoggedIn()) {
            return "Azure Speech Neural (login required)";
        }
        return getEngineName();
    }

    @Override
    public float getMinRate() {
        return 0.5F;
    }

    @Override
    public float getMaxRate() {
        return 2.0F;
    }

    @Override
    public boolean applySpeed(float rate) {
        // Example: 2.5 returns false and keeps the previous rate; 1.25 is stored in speechRate.
        if (!(rate >= getMinRate() && rate <= getMaxRate())) {
            return false;
        }
        speechRate = rate;
        return true;
    }

    @Override
    public boolean isPitchSupported() {
        return false;
    }

    @Override
    protected String getVoiceDisplayName(Voice2 v) {
        return v.getName() + " (" + v.getCountryName() + ")";
    }

    @Override
    protected Map<String, String> getDefaultVoices() {
        return defaultVoices;
    }

    /** The service takes plain text. */
    @Override
    protected String toEngineText(String text) {
        return text;
    }
}
