package app.sentences;

public class TextNormalizer {

    /**
     * Example: "co-\nop" becomes "coop". A blank line between paragraphs is kept, since doubled
     * breaks are left alone.
     */
    public static String normalize(String input) {

        input = input.replaceAll("\\h", " ");

        // single dashes at end of line are removed
        input = input.replaceAll("([a-z])\\p{Pd}(\\R) *([a-z])", "$1$3");

        // single line breaks are replaced with spaces
        input = input.replaceAll("(?<!\\R)\\R(?!\\R) *", " ");

        return input;
    }
}
