/*
 * Keeps rules in a LinkedHashMap keyed by word. The map is loaded from the JSON file once in the
 * constructor and written back whole after each change. Public methods synchronize on the
 * dictionary, and getAll and getPhonemes return new collections. apply runs the rules in map
 * order, each on the output of the one before.
 */
package app.speech;

import app.errors.AccessDeniedException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import logging.Log;

/**
 * The user's pronunciation rules, kept in order of entry in a JSON file, and applied by the
 * engines to each sentence before it is spoken. Plain rules replace the text; phoneme rules are
 * left to engines that take phonemes.
 */
public class PronunciationDictionary {
    private final File file;
    /**
     * Because the key is the rule's word, a later rule with the same word replaces the earlier one
     * but keeps its place in the order.
     */
    private final Map<String, Bookmark> entries = new LinkedHashMap<>();

    public PronunciationDictionary(File file) {
        this.file = file;
        load();
    }

    /**
     * File.equals compares path names, not files on disk, so two different paths to one file count
     * as different.
     */
    public boolean isStoredIn(File file) {
        return this.file.equals(file);
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            // A file that can't be read or parsed as an array is logged and leaves the dictionary
            // empty.
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject o = array.getJSONObject(i);
                    // A missing word makes getString throw, so that entry is skipped. A missing
                    // pronunciation reads as an empty string, and the flags read as false, except
                    // enabled, which defaults to true.
                    Bookmark b = new Bookmark(o.getString("word"), o.optString("pronunciation"),
                            o.optBoolean("phoneme"), o.optBoolean("regex"));
                    b.setEnabled(o.optBoolean("enabled", true));
                    entries.put(b.getWord(), b);
                } catch (org.json.JSONException e) {
                    if (Log.isLoggable("DICTIONARY", android.util.Log.ERROR))
                        Log.error("DICTIONARY", "Skipped an unreadable pronunciation.", e);
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable("DICTIONARY", android.util.Log.ERROR))
                Log.error("DICTIONARY", "Failed to read the pronunciations.", e);
        }
    }

    private void store() throws AccessDeniedException {
        try {
            JSONArray array = new JSONArray();
            for (Bookmark b : entries.values()) {
                array.put(new JSONObject()
                        .put("word", b.getWord())
                        .put("pronunciation", b.getPronunciation())
                        .put("phoneme", b.isPhoneme())
                        .put("regex", b.isRegex())
                        .put("enabled", b.isEnabled()));
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | org.json.JSONException e) {
            // By the time this is thrown, the map has already changed, so memory and file differ
            // until the next successful store.
            throw new AccessDeniedException(e);
        }
    }

    /**
     * Order matters: with Dr→Doctor before Doctor→Doc, "Dr Who" becomes "Doctor Who" and then "Doc
     * Who".
     */
    public synchronized String apply(String text) {
        for (Bookmark b : entries.values()) {
            text = b.apply(text);
        }
        return text;
    }

    /** The entry of this word, or null. */
    public synchronized Bookmark get(String word) {
        return entries.get(word);
    }

    public synchronized Collection<Bookmark> getAll() {
        return new ArrayList<>(entries.values());
    }

    /** The enabled phoneme entries, by word. */
    public synchronized Map<String, Bookmark> getPhonemes() {
        Map<String, Bookmark> phonemes = new LinkedHashMap<>();
        for (Bookmark b : entries.values()) {
            if (b.isEnabled() && b.isPhoneme()) {
                phonemes.put(b.getWord(), b);
            }
        }
        return phonemes;
    }

    public synchronized void save(Bookmark entry) throws AccessDeniedException {
        entries.put(entry.getWord(), entry);
        store();
    }

    public synchronized void remove(String word) throws AccessDeniedException {
        if (entries.remove(word) != null) {
            store();
        }
    }

    /** Adds the entries; those without a word or with a broken pattern are skipped. */
    public synchronized boolean addAll(Collection<Bookmark> added) throws AccessDeniedException {
        boolean hadErrors = false;
        for (Bookmark b : added) {
            try {
                if (b.getWord() == null || b.getWord().isEmpty()) {
                    hadErrors = true;
                    continue;
                }
                // A regex is compiled here only to reject a bad pattern before apply meets it;
                // plain words are quoted, so they need no check.
                if (b.isRegex()) {
                    Pattern.compile(b.getWord());
                }
                entries.put(b.getWord(), b);
            } catch (PatternSyntaxException e) {
                hadErrors = true;
            }
        }
        // The file is written even when every entry was skipped; the result is true if any entry
        // was.
        store();
        return hadErrors;
    }
}
