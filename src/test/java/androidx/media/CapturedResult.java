/*
 * Captures the item list a browser service sends to a load so that a test can wait for it:
 * sendResult stores the list and opens a one-shot latch, and await blocks on that latch.
 */
package androidx.media;

import android.support.v4.media.MediaBrowserCompat.MediaItem;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What a browser service answers to a load, as a client would receive it. */
public class CapturedResult extends MediaBrowserServiceCompat.Result<List<MediaItem>> {
    private final CountDownLatch sent = new CountDownLatch(1);
    private List<MediaItem> items;

    public CapturedResult() {
        super(null);
    }

    @Override
    public void detach() {
    }

    @Override
    public void sendResult(List<MediaItem> result) {
        items = result;
        sent.countDown();
    }

    public List<MediaItem> await() throws InterruptedException {
        // The wait is bounded at 20 seconds and its outcome is ignored, so if nothing is sent in
        // time this returns null.
        sent.await(20, TimeUnit.SECONDS);
        return items;
    }
}
