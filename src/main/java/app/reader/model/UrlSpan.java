package app.reader.model;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Represents a URL in the book.
 */
public class UrlSpan extends ClickableSpan {

    public final String url;

    /**
     * Basic constructor.
     * @param url The URL in this span.
     */
    public UrlSpan(final String url) {
        super();

        this.url = url;
    }

    /**
     * Clicking does nothing here; the span only marks the text and carries url.
     */
    @Override
    public void onClick(final View widget) {
    }
}
