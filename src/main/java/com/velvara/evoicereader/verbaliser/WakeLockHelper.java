package com.velvara.evoicereader.verbaliser;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock that keeps the CPU running while the service synthesises or narrates. It is
 * not reference-counted: one release undoes any number of acquires.
 */
public class WakeLockHelper {
    private final PowerManager.WakeLock lock;

    public WakeLockHelper(Context context, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evie:" + tag);
        lock.setReferenceCounted(false);
    }

    public void acquire() {
        lock.acquire();
    }

    public void release() {
        if (lock.isHeld()) {
            lock.release();
        }
    }
}
