/*
 * Wraps a java.text sentence BreakIterator for a locale: call setSourceText first, then
 * nextBoundary returns each later boundary, or DONE when none are left.
 */
package app.sentences;

import java.text.BreakIterator;
import java.util.Locale;

public class SentenceBreaker {

    final BreakIterator iterator;

    public SentenceBreaker(Locale locale) {
        this.iterator = BreakIterator.getSentenceInstance(locale);
    }

    public int nextBoundary() {
        return iterator.next();
    }

    public void setSourceText(String source) {
        iterator.setText(source);
    }
}
