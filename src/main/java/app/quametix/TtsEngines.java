/*
 * Helpers for the device's Android text-to-speech engines: choosing one to use, reading engine
 * labels and versions, classifying package names and building sorted voice maps.
 * findInstalledEngine and loadEngineInfos both query the package manager for services that answer
 * the TTS intent. findInstalledEngine picks the earliest prefix in knownEngines that matches an
 * installed package, while loadEngineInfos fills the engineLabels cache that getEngineLabel reads.
 * sortVoices keys voices by a readable string chosen per engine, and defaultVoice picks one of
 * those keys, so the Google key format built in beautifyVoices must stay in step with the keys
 * defaultVoice checks.
 */
package app.quametix;

import crash.CrashReporter;
import logging.Log;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;

import com.velvara.evoicereader.App;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class TtsEngines {
    // Engine package prefixes, in order of preference.
    private static final Set<String> knownEngines = new LinkedHashSet<>();

    // Engines that are supported besides the cloud engines and the Cereproc ones.
    private static final Set<String> preferredEngines = new HashSet<>();

    static {
        knownEngines.add("com.ivona.tts");
        knownEngines.add("com.google.android.tts");
        knownEngines.add("es.codefactory.vocalizertts");
        knownEngines.add("com.cereproc.");
        knownEngines.add("com.cereproc.cerevoicesapp");
        knownEngines.add("com.acapelagroup.android.tts");
        knownEngines.add("com.readspeaker.rspeakttsengine");
        knownEngines.add("com.samsung.SMT");
        knownEngines.add("com.samsung.SMU");
        knownEngines.add("com.samsung.SMT.plus");

        preferredEngines.add("com.google.android.tts");
        preferredEngines.add("com.acapelagroup.android.tts");
        preferredEngines.add("com.ivona.tts");
    }

    // Returns the voice list sorted for this engine.
    static SortedMap<String, Voice> sortVoices(Collection<Voice> voices, String engine) {
        // Every map returned here is a TreeMap, so voices come back in key order, and when two
        // voices have equal keys only the later one is kept.
        if (isGoogleTts(engine)) {
            return beautifyVoices(voices);
        } else if ("com.acapelagroup.android.tts".equals(engine)) {
            return sortVoicesByLocale(voices);
        } else {
            return sortVoicesByName(voices);
        }
    }

    private static SortedMap<String, Voice> sortVoicesByLocale(Collection<Voice> voices) {
        SortedMap<String, Voice> sorted = new TreeMap<>();

        for (Voice voice : voices) {
            Locale locale = voice.getLocale();
            // A locale with no variant and country US gives a key like ", English US", where the
            // language part is shown in the default locale's display language.
            String key = locale.getVariant() + ", " + locale.getDisplayLanguage() + " " + locale.getCountry();
            sorted.put(key, voice);
        }
        return sorted;
    }

    private static SortedMap<String, Voice> sortVoicesByName(Collection<Voice> voices) {
        SortedMap<String, Voice> sorted = new TreeMap<>();
        for (Voice voice : voices) {
            sorted.put(voice.getName(), voice);
        }
        return sorted;
    }

    private static SortedMap<String, Voice> beautifyVoices(Collection<Voice> in) {
        TreeMap<String, Voice> voices = new TreeMap<>();
        for (Voice v : in) {
            String name = v.getName();
            try {
                // Treat '#' as a separator like '-' so the name parses as a language tag.
                name = name.replace("#", "-");
                // For example, "en-us-x-abc-local" parses to language English, country US and the
                // private-use value "abc-local".
                Locale locale = Locale.forLanguageTag(name);
                // getDisplayLanguage uses the default locale, so the fixed English keys in
                // defaultVoice match only when that locale displays English names.
                String language = locale.getDisplayLanguage();
                String country = locale.getCountry();
                if (!country.isEmpty()) {
                    language += " (" + country + ")";
                }
                // Use the private-use ('x') extension as the variant, if any.
                String variant = locale.getExtension('x');
                // Otherwise take the rest of the name after the locale tag.
                if (variant == null) {
                    // Locale.toString uses underscores, so they are turned into hyphens before
                    // comparing with the name as a prefix.
                    String tagPrefix = locale.toString().replace("_", "-") + "-";
                    if (name.startsWith(tagPrefix)) {
                        variant = name.substring(tagPrefix.length());
                    }
                }
                if (variant != null && !variant.isEmpty()) {
                    // Continuing the example, the key becomes "English (US), abc, local".
                    language += ", " + variant.replace("-", ", ");
                }
                String suffix = v.isNetworkConnectionRequired() ? ", network" : ", local";
                // The suffix is skipped when the variant already ends with it, so the example
                // keeps a single ", local". A network voice with that name would get ", network"
                // appended instead.
                if (!language.endsWith(suffix)) {
                    language += suffix;
                }
                voices.put(language, v);
            } catch (Exception e) {
                String msg = "Failed to beautify this voice: " + name;
                CrashReporter.report(new Exception(msg, e));
                // A voice that cannot be parsed is still kept, keyed by its name.
                voices.put(name, v);
            }
        }
        return voices;
    }

    // Returns the top matching engine among those installed on the device.
    public static String findInstalledEngine() {
        // The set stays empty if the query throws, and the loop below then finds nothing.
        Set<String> installedEngines = new HashSet<>();
        try {
            Intent intent = new Intent(android.speech.tts.TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            List<ResolveInfo> engines = App.context.getPackageManager()
                    .queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : engines) {
                if (resolveInfo == null || resolveInfo.serviceInfo == null) {
                    continue;
                }
                String engine = resolveInfo.serviceInfo.packageName;
                if (engine != null) {
                    installedEngines.add(engine);
                }
            }
        } catch (Exception e) {
            CrashReporter.report(new Exception("Failed to enumerate speech engines.", e));
        }

        // The first known prefix that matches any installed package wins, however many engines are
        // installed.
        for (String engine : knownEngines) {
            if (matchesInstalled(engine, installedEngines)) {
                return engine;
            }
        }
        // This is the fallback when no known engine is installed or the query failed.
        return "Amazon Polly";
    }

    // Returns the default voice for the engine and language from the voices provided, or null if there are none.
    static String defaultVoice(String engineName, String language, Map<String, Voice> voices) {
        // The fixed keys use the beautifyVoices format and are tried only for the Google engine
        // and the three languages eng, fra and spa.
        if (isGoogleTts(engineName)) {
            if ("eng".equals(language)) {
                if (voices.containsKey("English (US), tpd, local")) {
                    return "English (US), tpd, local";
                } else if (voices.containsKey("English (GB), rjs, local")) {
                    return "English (GB), rjs, local";
                }
            } else if ("fra".equals(language)) {
                if (voices.containsKey("French (FR), vlf, local")) {
                    return "French (FR), vlf, local";
                }
            } else if ("spa".equals(language)) {
                if (voices.containsKey("Spanish (ES), ana, local")) {
                    return "Spanish (ES), ana, local";
                }
            }
        }
        // Otherwise the first key in the map's iteration order is taken. For a SortedMap that is
        // the smallest key, and an empty map gives null.
        Iterator<String> iterator = voices.keySet().iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    public static String getEngineLabel(String engine) {
        // A miss reloads every engine's label, so each lookup of an engine that is not installed
        // repeats the full query.
        String label = engineLabels.get(engine);
        if (label == null) {
            loadEngineInfos();
            // May still be null
            label = engineLabels.get(engine);
            // Falls back to the package name itself, so the result is never null for a non-null
            // engine.
            return label == null ? engine : label;
        }
        return label;
    }

    /**
     * Filled only by loadEngineInfos. Entries are added or overwritten but never removed.
     */
    private static final HashMap<String, String> engineLabels = new HashMap<>();

    public static String getEngineVersion(String engine) {
        String version = null;
        try {
            PackageManager pm = App.context.getPackageManager();
            // An engine that is not installed throws here, leaving version null.
            PackageInfo info = pm.getPackageInfo(engine, PackageManager.GET_META_DATA);
            version = info.versionName;
            if (version != null && "com.google.android.tts".equals(engine)) {
                // Only the Google engine's version has that prefix stripped, leaving the rest of
                // the version name.
                version = version.replace("googletts.google-speech-apk_", "");
            }
        } catch (Exception e) {
            if (Log.isLoggable("TTS_ENGINES", android.util.Log.ERROR)) {
                Log.error("TTS_ENGINES", "Failed to read the TTS engine version.", e);
            }
        }
        return version;
    }

    // Returns the installed TTS engines sorted by label and caches their labels.
    public static SortedMap<String, TextToSpeech.EngineInfo> loadEngineInfos() {
        // Keyed by label, so when two engines share a label only the later one is kept here,
        // though both still get an entry in engineLabels.
        TreeMap<String, TextToSpeech.EngineInfo> engineInfos = new TreeMap<>();
        try {
            Intent intent = new Intent(android.speech.tts.TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            PackageManager pm = App.context.getPackageManager();
            List<ResolveInfo> engines = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : engines) {
                try {
                    // These checks turn a null field into an exception caught below, so one bad
                    // entry is reported and skipped while the rest still load.
                    Objects.requireNonNull(resolveInfo);
                    ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                    Objects.requireNonNull(serviceInfo);
                    String packageName = serviceInfo.packageName;
                    Objects.requireNonNull(packageName);

                    TextToSpeech.EngineInfo engine = new TextToSpeech.EngineInfo();
                    engine.name = packageName;
                    CharSequence label = serviceInfo.loadLabel(pm);
                    // An empty or null label falls back to the package name.
                    engine.label = TextUtils.isEmpty(label) ? packageName : label.toString();
                    engineInfos.put(engine.label, engine);
                    engineLabels.put(packageName, engine.label);
                } catch (Exception e) {
                    String msg = "Failed to parse TTS engine resolveInfo " + resolveInfo;
                    CrashReporter.report(new Exception(msg, e));
                }
            }
        } catch (Exception e) {
            CrashReporter.report(new Exception("Failed to enumerate speech engines.", e));
        }
        return engineInfos;
    }

    // Returns whether the installed Google TTS has major version 25.
    public static boolean isGoogleTts25() {
        try {
            String version = TtsEngines.getEngineVersion("com.google.android.tts");
            if (version == null) {
                return false;  // Not installed
            }
            // The major version is the text before the first dot. Without a dot, the whole string
            // is parsed.
            int dot = version.indexOf(".");
            if (dot == -1) {
                CrashReporter.report(new Exception("Unexpected package name for for Google TTS: " + version));
                dot = version.length();
            }
            int major = Integer.parseInt(version.substring(0, dot));
            return major == 25;
        } catch (Exception e) {
            if (Log.isLoggable("TTS_ENGINES", android.util.Log.ERROR)) {
                Log.error("TTS_ENGINES", "Failed to read the Google TTS engine version.", e);
            }
            // A version that cannot be read or parsed counts as version 25.
            return true;
        }
    }

    private static boolean matchesInstalled(String engine, Set<String> installedEngines) {
        for (String r : installedEngines) {
            // This is a prefix match, so the known entry ending in a dot matches any package whose
            // name starts with it.
            if (r != null && r.startsWith(engine)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCereproc(String engine) {
        // Exact match only, unlike isKnownEngine, which accepts any package starting with the
        // com.cereproc. prefix.
        return "com.cereproc.cerevoicesapp".equals(engine);
    }

    static boolean isGoogleTts(String engine) {
        return "com.google.android.tts".equals(engine);
    }

    public static boolean isSupportedEngine(String engine) {
        // Holds only when isKnownEngine is true and QuameTixEngine.isAzureEngine is false for the
        // engine.
        return !QuameTixEngine.isAzureEngine(engine) && isKnownEngine(engine);
    }

    public static boolean isKnownEngine(String engine) {
        // An engine qualifies in three ways: QuameTixEngine's own check, an exact preferred
        // package, or the com.cereproc. prefix. A null engine that fails the first two throws
        // NullPointerException at startsWith.
        return QuameTixEngine.isKnownEngine(engine) ||
                preferredEngines.contains(engine) ||
                engine.startsWith("com.cereproc.");
    }
}
