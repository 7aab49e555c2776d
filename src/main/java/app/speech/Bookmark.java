package app.speech;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One pronunciation rule of the dictionary that the engines apply to the text before speaking
 * it: a word (or a regular expression) and what is said instead, either as plain text or as
 * phonemes (IPA).
 */
public class Bookmark implements Comparable<Bookmark> {
    private String word;
    private final String pronunciation;
    private final boolean phoneme;
    private final boolean regex;
    private boolean enabled = true;

    public Bookmark(String word, String pronunciation) {
        this(word, pronunciation, false, false);
    }

    public Bookmark(String word, String pronunciation, boolean phoneme, boolean regex) {
        this.word = word;
        this.pronunciation = pronunciation == null ? "" : pronunciation;
        this.phoneme = phoneme;
        this.regex = regex;
    }

    public String getWord() {
        return word;
    }

    public void setText(String word) {
        this.word = word;
    }

    /** Rules sort by their word, ignoring case (the order of the pronunciation list). */
    @Override
    public int compareTo(Bookmark other) {
        return String.CASE_INSENSITIVE_ORDER.compare(word, other.word);
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public boolean isPhoneme() {
        return phoneme;
    }

    public boolean isRegex() {
        return regex;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The pattern this rule matches: a regular expression as written, or the word as a whole
     * word in any case.
     */
    public Pattern toPattern() {
        if (regex) {
            return Pattern.compile(word);
        }
        return Pattern.compile("(?i)(?<!\\w)" + Pattern.quote(word) + "(?!\\w)");
    }

    /** The text with this rule applied; phoneme rules are left to engines that take phonemes. */
    public String apply(String text) {
        if (!enabled || phoneme || word == null || word.isEmpty()) {
            return text;
        }
        return toPattern().matcher(text).replaceAll(Matcher.quoteReplacement(pronunciation));
    }
}
