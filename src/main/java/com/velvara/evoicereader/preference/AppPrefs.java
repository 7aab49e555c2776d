/*
 * Stores and reads the reader's settings in one private SharedPreferences file, through static
 * getters and setters that build a key and call one typed read or write helper. Some keys are
 * built from a book id, engine, language or message id. init must run before any other call: it
 * opens the file into prefs and caches font size, font scale, line spacing, one-page fling and
 * paragraph style in public static fields, which their setters keep in step with storage. The
 * typed read helpers catch every exception and return the caller's default. Writes use
 * SharedPreferences.apply, so memory changes at once and the disk write happens later.
 */
package com.velvara.evoicereader.preference;

import app.book.Book;

import app.book.Sentence;

import app.quametix.TtsEngines;

import app.dialog.LibrarySort;

import app.sentences.LanguageDetector;

import logging.Log;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvara.evoicereader.App;

import android.preference.PreferenceManager;

import org.json.JSONArray;

public class AppPrefs {

    private static final String TAG = "Prefs";

    /**
     * Every key in this class goes through this one store. It is null until init runs, so writes
     * before then throw, and the read helpers catch the failure and return their defaults.
     */
    private static SharedPreferences prefs;

    /**
     * Loaded by init and refreshed by the matching setter. Assigning the field directly changes
     * only memory, not storage.
     */
    public static int fontSize;

    /**
     * Never stored itself: it is recomputed from fontSize through App.dpToPx in init and in
     * setFontSize.
     */
    public static float fontScale;

    public static float lineSpacing;

    public static boolean onePageFling;

    public static boolean elegantParagraphs;

    public static boolean isJustifyText() {
        return readBoolean("justify_text", true);
    }

    public static void setAutoNext(boolean auto) {
        writeBoolean("auto_next", auto);
    }

    public static void saveVoice(String ttsEngine, String lang, String voiceName) {
        // getVoice and removeVoice build the same key, so for engine E and language L all three
        // use voice_E_L.
        String key = "voice_" + ttsEngine + "_" + lang;
        writeString(key, voiceName);
    }

    public static String getLanguage(String text) {
        // The raw text is part of the key, so each distinct string has its own entry. A missing
        // entry reads as und before normalization.
        String key = "language_" + text;
        String result = readString(key, "und");
        return LanguageDetector.normalizeLanguage(result);
    }

    static void setAutoScroll(boolean autoScroll) {
        writeBoolean("auto_scroll", autoScroll);
    }

    public static void setCleanupWebpages(String use) {
        writeString("cleanup_webpages", use);
    }

    public static long getLastBadgeShowTime() {
        return readLong("last_badge_show_time", 0L);
    }

    public static void setBadgeIndex(int badgeIndex) {
        writeLong("badge_index", badgeIndex);
    }

    public static void init() {
        // Must come first, because every helper below dereferences prefs.
        prefs = App.context.getSharedPreferences("read_to_me_private_prefs", Context.MODE_PRIVATE);
        int size = readFontSize();
        fontSize = size;
        // A stored size of 16 gives fontSize 16 and fontScale equal to whatever App.dpToPx returns
        // for 16 with the current resources.
        fontScale = App.dpToPx(size, App.context.getResources());
        lineSpacing = readLineSpacing();
        onePageFling = readOnePageFling();
        elegantParagraphs = readElegantParagraphs();
    }

    public static long getLastBatteryCheckDate() {
        return readLong("last_battery_check_date", 0L);
    }

    public static void setCountDownTime(int countdown) {
        writeLong("count_down_time", countdown);
    }

    public static void setSuppressMessage(int messageId, boolean suppress) {
        writeBoolean("suppress_message" + messageId, suppress);
    }

    private static float readLineSpacing() {
        return readFloat("line_spacing", 1.15f);
    }

    public static void setScrollPos(String bookId, String lookupPos) {
        writeString("scroll_pos_" + bookId, lookupPos);
    }

    public static void saveVersion() {
        // A fixed literal. clearAll calls this right after wiping the file, so the version entry
        // is written back after a reset.
        writeString("version", "13.2.3");
    }

    public static int getLoudnessGain() {
        // Kept as a long. The cast back to int returns the same number that setLoudnessGain stored
        // from an int.
        return (int)readLong("loudness_gain", 0L);
    }

    static void setEffectSoft(boolean effectSoft) {
        writeBoolean("effect_soft", effectSoft);
    }

    public static boolean isBuiltInEqualizer() {
        // Only the exact string built-in gives true. The default system, or any other name, gives
        // false.
        return "built-in".equals(getPreferredEqualizer());
    }

    public static Book getMostRecentBook() {
        try {
            String empty = "";
            String bookString = readString("most_recent",empty);
            // Any exception from Book.deserialize is caught below and turned into null, so callers
            // must handle a null book.
            return Book.deserialize(bookString);
        } catch (Exception e) {
            if (Log.isLoggable("Prefs", android.util.Log.ERROR))
                Log.error("Prefs", "Error loading most recent book.", e);
            return null;
        }
    }

    public static void setElegantParagraphs(boolean elegantParagraphs) {
        writeBoolean("elegant_paragraphs", elegantParagraphs);
        // The field is updated after the write, so the cache and storage agree.
        AppPrefs.elegantParagraphs = elegantParagraphs;
    }

    public static int getNightMode() {
        return (int)readLong("night_mode", 2L);
    }

    public static void setEnablePinchZoom(boolean enablePinchToZoomInTextReaderMode) {
        writeBoolean("enable_pinch_zoom", enablePinchToZoomInTextReaderMode);
    }

    private static boolean readOnePageFling() {
        return readBoolean("one_page_fling", true);
    }

    public static void setEqualizerBands(short[] bands) {
        try {
            // The bands become JSON array text such as [300,-150,0], which getEqualizerBands
            // parses back. If encoding fails, the error is logged and the old stored value stays.
            String str = new JSONArray(bands).toString();
            writeString("equalizer_bands", str);
        } catch (Exception e) {
            if (Log.isLoggable("Prefs", android.util.Log.ERROR))
                Log.error("Prefs", "Failed to save the equalizer preferences.", e);
        }
    }

    public static boolean isOpenImageViewerOnTap() {
        return readBoolean("open_image_viewer_on_tap", false);
    }

    public static void setEqualizerEnabled(boolean enable) {
        writeBoolean("equalizer_enabled", enable);
    }

    public static int getPanX() {
        return (int)readLong("pan_x", 0L);
    }

    public static void setFabOpacity(float opacity) {
        writeFloat("fab_opacity", opacity);
    }

    public static int getPauseAfterRepeating() {
        try {
            return (int)readLong("pause_after_repeating", 0L);
        } catch (Exception e) {
            writeLong("pause_after_repeating", 0L);
            return 0;
        }
    }

    public static void setFollowLinksOnTap(boolean followLinksOnTap) {
        writeBoolean("follow_links_on_tap", followLinksOnTap);
    }

    public static int getPauseLength() {
        return (int)readLong("pause_length", 700L);
    }

    public static void setFontFamily(String value) {
        writeString("font_family", value);
    }
    public static boolean isPlayOnConnect() {
        return readBoolean("play_on_connect", false);
    }

    public static void setFontSize(int size) {
        // The size is stored first, then the cached scale is recomputed the same way init does it.
        writeLong("font_size", size);
        fontSize = size;
        fontScale = App.dpToPx(size, App.context.getResources());
    }

    public static long getPlaybackTime() {
        return readLong("playback_time", 0L);
    }

    public static void setJustifyText(boolean justifyText) {
        writeBoolean("justify_text", justifyText);
    }

    public static long getPlaybackTimeMilestone() {
        return readLong("playback_time_milestone",0L);
    }

    public static void setLanguage(String text, String language) {
        String key = "language_" + text;
        // The language is normalized before it is written, so getLanguage reads back a value that
        // is already normalized.
        String result = LanguageDetector.normalizeLanguage(language);
        writeString(key, result);
    }

    public static String getPreferredEqualizer() {
        return readString("preferred_equalizer", "system");
    }

    public static void setLastBadgeShowTime(long lastBadgeShowTime) {
        writeLong("last_badge_show_time", lastBadgeShowTime);
    }

    public static LibrarySort getLibrarySortOrder() {
        // The enum constant's name is what gets stored.
        String name = readString("library_sort_order", LibrarySort.BY_DATE.name());
        try {
            // A stored name that no constant of LibrarySort matches makes valueOf throw
            // IllegalArgumentException, and the catch falls back to BY_DATE.
            return LibrarySort.valueOf(name);
        } catch (Exception e) {
            return LibrarySort.BY_DATE;
        }
    }

    public static void setLastBatteryCheckDate(long date) {
        writeLong("last_battery_check_date", date);
    }

    public static int getReadingModeBgColor(int def) {
        // A night mode of 2 selects the dark key and any other mode selects the light key. Each
        // theme therefore keeps its own color, and setReadingModeBgColor writes to whichever key
        // the current mode selects.
        String template = 2 == getNightMode() ? "reading_mode_bg_color_dark" : "reading_mode_bg_color_light";
        return (int)readLong(template, (long)def);
    }

    public static void setLineSpacing(float lineSpacing) {
        writeFloat("line_spacing", lineSpacing);
        AppPrefs.lineSpacing = lineSpacing;
    }

    public static int getReadingModeFgColor(int def) {
        // Follows the same dark-or-light key choice as the background color, with the same
        // night-mode value of 2.
        String template = 2 == getNightMode() ? "reading_mode_fg_color_dark" : "reading_mode_fg_color_light";
        return (int) readLong(template, (long) def);
    }

    public static void setLoudnessGain(int gain) {
        writeLong("loudness_gain", gain);
    }

    public static int getRepeatCount() {
        return (int)readLong("repeat_count", 1L);
    }

    public static void setMostRecentBook(Book book) {
        String string = book.serialize();
        writeString("most_recent", string);
    }

    public static float getScaleFactor() {
        return readFloat("scale_factor", 1.0f);
    }

    public static void setNightMode(int mode) {
        writeLong("night_mode", mode);
    }

    public static boolean isScreenWakeLock() {
        return readBoolean("screen_wake_lock", true);
    }

    public static void setOnePageFling(boolean value) {
        writeBoolean("one_page_fling", value);
        onePageFling = value;
    }

    public static int getSfxAccentsVolume() {
        long sfxVolume = AppPrefs.getSfxVolume();
        // Falls back to the general effects volume when no accent volume was saved. With neither
        // key set, both read 40.
        return (int)readLong("sfx_accents_volume", sfxVolume);
    }

    public static void setOpenImageViewerOnTap(boolean openImageViewerOnTap) {
        writeBoolean("open_image_viewer_on_tap", openImageViewerOnTap);
    }

    public static String getSfxPack() {
        String def = "none";
        return readString("sfx_pack", def);
    }

    public static void setPanX(int preference) {
        writeLong("pan_x", (long)preference);
    }

    public static int getSfxVolume() {
        return (int)readLong("sfx_volume", 40L);
    }

    public static void setPauseAfterRepeating(int pause) {
        writeLong("pause_after_repeating", (long)pause);
    }

    public static void addPlaybackTime(long delta) {
        long existing = getPlaybackTime();
        // Adds to the stored total: with 1000 stored and a delta of 500, 1500 is written.
        writeLong("playback_time", existing + delta);
    }

    public static int getShortPauseLength() {
        return (int)readLong("short_pause_length", 0L);
    }

    static void setPauseLength(int value) {
        writeLong("pause_length", (long)value);
    }

    public static void clearCrash() {
        writeBoolean("crash", false);
    }

    public static boolean isShowSleepStarts() {
        return readBoolean("show_sleep_starts", true);
    }

    static void setPlayOnConnect(boolean playOnConnect) {
        writeBoolean("play_on_connect", playOnConnect);
    }

    public static void removeMostRecent() {
        removePref("most_recent");
    }

    public static int getSkipAmount() {
        return (int) readLong("skip_amount", 30L);
    }

    public static void setPlaybackTimeMilestone(long p) {
        writeLong("playback_time_milestone", p);
    }

    static boolean isPrefsEmpty()
    {
        // Checks the whole private file, not a single key.
        return prefs.getAll().isEmpty();
    }

    public static String getBookPos(String bookId, String oldBookId) {
        // Tries the current id first, then oldBookId.
        String bookPos = readString("book_pos_" + bookId,null);
        if (bookPos == null) {
            bookPos = readString("book_pos_" + oldBookId,null);
        }
        if (bookPos == null) {
            // With no saved position under either id, the start position Sentence(0, 0) is
            // serialized and returned.
            bookPos = new Sentence(0, 0).serialize();
        }
        return bookPos;
    }

    public static void setPreferredEqualizer(String name) {
        writeString("preferred_equalizer", name);
    }

    public static boolean hasCrashed() {
        return readBoolean("crash", false);
    }

    public static String getSpeakingStyle(String locale) {
        return readString("speaking_style_" + locale, "Default");
    }

    public static void setLibrarySortOrder(LibrarySort sort) {
        writeString("library_sort_order", sort.name());
    }

    public static boolean isSuppressMessage(int messageId) {
        return readBoolean("suppress_message" + messageId, false);
    }

    public static float getSpeechRate(String engine, float defRate) {
        // The key includes the engine, so each engine keeps its own rate. The caller supplies the
        // default.
        String rateName = "SPEECH_RATE_" + engine;
        return readFloat(rateName, defRate);
    }

    public static void setReadingModeBgColor(int color) {
        String template =
                2 == getNightMode() ? "reading_mode_bg_color_dark" : "reading_mode_bg_color_light";
        // Writes under the key for the current night mode, so changing the mode later makes
        // getReadingModeBgColor read the other key.
        writeLong(template, (long)color);
    }

    public static boolean isEqualizerEnabled() {
        return readBoolean("equalizer_enabled", false);
    }

    public static float getSpeechSpeed(String ttsEngine, float defValue) {
        String speedName = "SPEECH_SPEED_" + ttsEngine;
        return readFloat(speedName, defValue);
    }

    public static void setReadingModeFgColor(int color) {
        String template =
                2 == getNightMode() ? "reading_mode_fg_color_dark" : "reading_mode_fg_color_light";
        writeLong(template, (long)color);
    }

    private static float readFloat(String key, float def) {
        // Elapsed nanoseconds divided by 1000 give whole microseconds for the debug log, so 2500
        // ns logs as 2μs.
        long start = System.nanoTime();
        try {
            // A value saved under this key with another type makes getFloat throw
            // ClassCastException, and the catch returns def instead.
            float value = prefs.getFloat(key, def);
            if (Log.isLoggable(TAG, android.util.Log.DEBUG))
                Log.debug(TAG, "Found preference " + key + " : " + value + " [" + (System.nanoTime() - start) / 1000L + "μs.]");
            return value;
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
                Log.error(TAG, "Failed to load preference " + key, e);
            return def;
        }
    }

    public static String getTranslationLanguage() {
        String def = "Romanian";
        return readString("translation_language", def);
    }
    public static void setRepeatCount(int count) {
        writeLong("repeat_count", count);
    }

    private static long readLong(String key, long def) {
        long start = System.nanoTime();
        try {
            // A wrong stored type or a missing store ends in the catch, which returns def.
            long value = prefs.getLong(key, def);
            if (Log.isLoggable(TAG, android.util.Log.DEBUG))
                Log.debug(TAG, "Found preference " + key + " : " + value + " [" + (System.nanoTime() - start) / 1000L + "μs.]");
            return value;
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
                Log.error(TAG, "Failed to load preference " + key, e);
            return def;
        }
    }

    public static int getTranslationRepeatCount() {
        return (int)readLong("translation_repeat_count", 1L);
    }

    public static void setScaleFactor(float scale) {
        writeFloat("scale_factor", scale);
    }

    static String readString(String key, String def) {
        long start = System.nanoTime();
        try {
            String value = prefs.getString(key, def);
            if (Log.isLoggable(TAG, android.util.Log.DEBUG))
                Log.debug(TAG, "Found preference " + key + " : " + value + " [" + (System.nanoTime() - start) / 1000L + "μs.]");
            return value;
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
                Log.error(TAG, "Failed to load preference " + key, e);
            return def;
        }
    }

    static String getTranslator(String fallback) {
        return readString("translator", fallback);
    }

    static void setScreenWakeLock(boolean value) {
        writeBoolean("screen_wake_lock", value);
    }

    private static boolean readBoolean(String key, boolean def) {
        long start = System.nanoTime();
        try {
            boolean value = prefs.getBoolean(key, def);
            if (Log.isLoggable(TAG, android.util.Log.DEBUG))
                Log.debug(TAG, "Found preference " + key + " : " + value + " [" + (System.nanoTime() - start) / 1000L + "μs.]");
            return value;
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
                Log.error(TAG, "Failed to load preference " + key, e);
            return def;
        }
    }

    public static String getTtsEngine(String language) {
        String key = "tts_engine_" + language;
        // The lookup runs in three steps: the per-language key, then the global key, then whatever
        // engine TtsEngines finds installed.
        String result = readString(key, null);

        if (result != null) return result;

        key = "tts_engine";
        result = readString(key, null);

        if (result != null) return result;

        // Reached only when neither key holds a value.
        return TtsEngines.findInstalledEngine();
    }

    public static void setSfxAccentsVolume(Integer volume) {
        writeLong("sfx_accents_volume", volume);
    }

    public static int getAudioChannel() {
        return (int)readLong("audio_channel", 1L);
    }

    public static boolean isVariablePauseLength() {
        return readBoolean("variable_pause_length", false);
    }

    public static void setSfxPack(String s) {
        writeString("sfx_pack", s);
    }

    public static boolean isAutoLoad(boolean readOutLoud) {
        // The default comes from the caller, so with no saved choice the result equals
        // readOutLoud.
        return readBoolean("auto_load", readOutLoud);
    }

    static String getVersion() {
        return readString("version", "none");
    }

    public static void setSfxVolume(Integer volume) {
        writeLong("sfx_volume", volume);
    }

    public static boolean isAutoNext() {
        return readBoolean("auto_next", true);
    }

    public static short getVirtualizerStrength() {
        return (short)readLong("virtualizer_strength", 0L);
    }

    static void setShortPauseLength(int value) {
        writeLong("short_pause_length", (long)value);
    }

    public static boolean isAutoScroll() {
        return readBoolean("auto_scroll", true);
    }

    public static String getVoice(String ttsEngine,String language,String def) {
        String key = "voice_" + ttsEngine + "_" + language;
        return readString(key, def);
    }

    public static void setShowSleepStarts(Boolean value) {
        writeBoolean("show_sleep_starts",value);
    }

    public static int getBadgeIndex() {
        // Reads -1 until a badge index has been saved.
        return (int)readLong("badge_index",-1L);
    }

    public static String getCleanupWebpages() {
        String def = "ask";
        return readString("cleanup_webpages", def);
    }

    public static void setSkipAmount(int amount) {
        writeLong("skip_amount", (long) amount);
    }

    public static int getCountDownTime(int defaultValue) {
        return (int)readLong("count_down_time", (long)defaultValue);
    }

    public static void markCrashed() {
        writeBoolean("crash", true);
    }

    public static void setBookPos(String string, String lookupPos) {
        writeString("book_pos_" + string, lookupPos);
    }

    public static String getScrollPos(String bookId, String oldBookId) {
        String scrollPos = readString("scroll_pos_" + bookId, null);
        if (scrollPos == null) {
            // With no scroll position saved, the reading position is used, including its own
            // fallback through oldBookId and Sentence(0, 0).
            scrollPos = getBookPos(bookId, oldBookId);
        }
        return scrollPos;
    }

    private static void removePref(String pref) {
            long start = System.nanoTime();
            // Removal goes through apply, like the writes, so the key is gone from memory at once.
            prefs.edit().remove(pref).apply();
            if (Log.isLoggable(TAG, android.util.Log.DEBUG))
                Log.debug(TAG, "Removed preference " + pref + " [" + (System.nanoTime() - start) / 1000L + "μs.]");
    }

    static void setSpeakingStyle(String locale,String name) {
        writeString("speaking_style_" + locale,name);
    }

    public static boolean isEffectSoft() {
        return readBoolean("effect_soft", true);
    }

    public static void removeVoice(String ttsEngine,String lang) {
        String voiceName = "voice_" + ttsEngine + "_" + lang;
        removePref(voiceName);
    }

    public static void setSpeechRate(String ttsEngine, float speechRate) {
        String rateName = "SPEECH_RATE_" + ttsEngine;
        writeFloat(rateName, speechRate);
    }

    private static boolean readElegantParagraphs() {
        return readBoolean("elegant_paragraphs", true);
    }

    private static int readFontSize() {
        // 16 is widened to a long for the lookup, and the stored long is narrowed back to int.
        return (int) readLong("font_size", 16);
    }
    /**
     * Clears preferences.
     */
    public static void clearAll()
    {
        try
        {
            // The private file is wiped, and the version entry is then written back.
            prefs.edit().clear().apply();
            saveVersion();
        }
        catch(Exception e)
        {
            if(Log.isLoggable(TAG, android.util.Log.ERROR))
                Log.error(TAG, "Failed to clear all preferences.", new Exception());
        }
        try
        {
            // Runs in its own try, so the default preference file is cleared even if clearing the
            // private file failed.
            PreferenceManager.getDefaultSharedPreferences(App.context).edit().clear().apply();
        }
        catch(Exception e)
        {
            if(Log.isLoggable(TAG, android.util.Log.ERROR))
                Log.error(TAG, "Failed to clear all preferences.", new Exception());
        }
    }

    public static void setSpeechSpeed(String ttsEngine, float speechSpeed) {
        String speedName = "SPEECH_SPEED_" + ttsEngine;
        writeFloat(speedName, speechSpeed);
    }

    public static boolean isEnablePinchZoom() {
        return readBoolean("enable_pinch_zoom", true);
    }

    private static void writeFloat(String key, float value) {
        long start = System.nanoTime();
        prefs.edit().putFloat(key, value).apply();
        if (Log.isLoggable(TAG, android.util.Log.DEBUG))
            Log.debug(TAG, "Saved preference " + key + " : " + value + " [" + (System.nanoTime() - start) / 1000L + "μs.]");
    }

    public static void setTranslationLanguage(String translationLanguage) {
        writeString("translation_language", translationLanguage);
    }

    public static short[] getEqualizerBands() {
        try {
            String str = readString("equalizer_bands", null);
            // With nothing saved, an empty array is returned rather than null.
            if (str == null) return new short[0];
            JSONArray array = new JSONArray(str);
            short[] result = new short[array.length()];
            for (int i = 0, imax = array.length(); i < imax; i++) {
                Object object = array.get(i);
                // org.json parses whole numbers that fit an int as Integer, so each element is
                // cast to Integer and then narrowed to a short. Any element that is not an Integer
                // throws, and the method returns an empty array.
                result[i] = ((Integer)object).shortValue();
            }
            return result;
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
                Log.error(TAG, "Failed to save the equalizer preferences.", e);
        }
        return new short[0];
    }

    private static void writeLong(String key, long value) {
        long start = System.nanoTime();
        // Each write opens its own editor and applies it, so no batching happens across calls.
        prefs.edit().putLong(key, value).apply();
        if (Log.isLoggable(TAG, android.util.Log.DEBUG))
            Log.debug(TAG, "Saved preference " + key + " : " + value + " [" + (System.nanoTime() - start) / 1000L + "μs.]");
    }

    public static void setTranslationRepeatCount(int translationRepeatCount) {
        writeLong("translation_repeat_count", translationRepeatCount);
    }

    public static float getFabOpacity() {
        return readFloat("fab_opacity", 0.5f);
    }

    private static void writeString(String key, String value) {
        long start = System.nanoTime();
        prefs.edit().putString(key, value).apply();
        if (Log.isLoggable(TAG, android.util.Log.DEBUG))
            Log.debug(TAG, "Saved preference " + key + " : " + value + " [" + (System.nanoTime() - start) / 1000L + "μs.]");
    }

    static void setTranslator(String translator) {
        writeString("translator", translator);
    }

    public static boolean isFollowLinksOnTap() {
        return readBoolean("follow_links_on_tap", false);
    }

    private static void writeBoolean(String key, boolean value) {
        long start = System.nanoTime();
        prefs.edit().putBoolean(key, value).apply();
        if (Log.isLoggable(TAG, android.util.Log.DEBUG))
            Log.debug(TAG, "Saved preference " + key + " : " + value + " [" + (System.nanoTime() - start) / 1000L + "μs.]");
    }

    static void setTtsEngine(String engine, String language) {
        // Writes both the global key and the per-language key. Any other language with no key of
        // its own then gets this engine from getTtsEngine.
        writeString("tts_engine", engine);
        writeString("tts_engine_" + language, engine);
    }

    public static String getFontFamily() {
        String def = "sans-serif";
        return readString("font_family", def);
    }

    public static void setAudioChannel(int channel) {
        writeLong("audio_channel", channel);
    }

    public static void setVariablePauseLength(boolean value) {
        writeBoolean("variable_pause_length", value);
    }

    static void setAutoLoad(boolean autoLoad) {
        writeBoolean("auto_load", autoLoad);
    }

    public static void setVirtualizerStrength(short strength) {
        writeLong("virtualizer_strength", strength);
    }

}
