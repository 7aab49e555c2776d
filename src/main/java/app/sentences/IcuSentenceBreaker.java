/*
 * Wraps an ICU sentence BreakIterator for one locale. Call setSourceText first; each nextBoundary
 * call then returns the next sentence boundary offset, or DONE when none are left.
 */
package app.sentences;

import android.icu.text.BreakIterator;

import java.util.Locale;

public class IcuSentenceBreaker {

    final BreakIterator iterator;

    public IcuSentenceBreaker(Locale locale) {
        this.iterator = BreakIterator.getSentenceInstance(locale);
    }

    public int nextBoundary() {
        return iterator.next();
    }

    public void setSourceText(String source) {
        iterator.setText(source);
    }
}
