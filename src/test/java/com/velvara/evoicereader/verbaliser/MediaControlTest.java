/*
 * Drives the narration service from outside the app under Robolectric: media-button Intents sent
 * to onStartCommand, and the car's media browser service. For the car, Robolectric's bindService
 * hands back the service's own binder. The test then calls onServiceConnected again by hand to
 * check that the browser still answers after reconnecting.
 */
package com.velvara.evoicereader.verbaliser;

import static com.velvara.evoicereader.verbaliser.Narration.context;
import static com.velvara.evoicereader.verbaliser.Narration.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.view.KeyEvent;

import androidx.media.CapturedResult;

import app.book.BookSession;
import app.res.StringIds;
import com.velvara.evoicereader.car.CarMediaBrowserService;
import com.velvara.evoicereader.preference.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

/** The service driven from outside the app: media buttons and the car. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {
    /**
     * Builds an ACTION_MEDIA_BUTTON Intent carrying a key-down event for the given key code, as
     * the system delivers media buttons.
     */
    private static Intent button(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void mediaButtonsPlayAndPause() throws Exception {
        Verbaliser verbaliser = Narration.bind();
        Narration.openWithDeviceEngine(verbaliser);
        // Each command gets its own start id, 1 and then 2.
        verbaliser.onStartCommand(button(KeyEvent.KEYCODE_MEDIA_PLAY), 0, 1);
        assertTrue(waitFor(verbaliser::isSpeaking));
        verbaliser.onStartCommand(button(KeyEvent.KEYCODE_MEDIA_PAUSE), 0, 2);
        assertTrue(waitFor(() -> !verbaliser.isSpeaking()));
        // The notification then offers Play, no longer Stop.
        assertEquals(context().getString(StringIds.play), shadowOf(context().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).actions[0].title.toString());
    }

    @Test
    public void carOffersTheRecentBookAndPlaysIt() throws Exception {
        // The book saved as the most recent one is what the car offers at its root.
        Narration.chooseEngine(Narration.DEVICE_ENGINE);
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        BookSession recent = Narration.openBook();
        AppPrefs.setMostRecentBook(recent.createSnapshot());
        Verbaliser verbaliser = Narration.bind();
        // bindService from the car service now connects to this verbaliser's binder.
        shadowOf((Application) context()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), Verbaliser.class), verbaliser.onBind(new Intent()));
        CarMediaBrowserService car = Robolectric.buildService(CarMediaBrowserService.class).create().get();
        // Idling lets the car service finish binding before the reconnect below.
        shadowOf(Looper.getMainLooper()).idle();
        // The service connects again, as after a crash: the car keeps the token it has.
        List<ServiceConnection> connections = shadowOf((Application) context()).getBoundServiceConnections();
        // The most recent connection is the car service's, so calling it again simulates the
        // service coming back.
        connections.get(connections.size() - 1).onServiceConnected(
                new ComponentName(context(), Verbaliser.class), verbaliser.onBind(new Intent()));

        // Asked twice at once: each request is answered.
        CapturedResult result = new CapturedResult();
        CapturedResult again = new CapturedResult();
        car.onLoadChildren("root", result);
        car.onLoadChildren("root", again);
        // Both requests complete; before this check, the first could go unanswered while the
        // second was pending.
        assertNotNull(again.await());
        List<MediaItem> items = result.await();
        // The root holds only the recent book, titled Two, and it can be played directly.
        assertEquals(1, items.size());
        assertEquals("Two", items.get(0).getMediaItem().getDescription().getTitle().toString());
        assertTrue(items.get(0).getMediaItem().isPlayable());

        // The device engine answers only after startEngine, so the play button can then speak the
        // book the car chose.
        Narration.startEngine();
        verbaliser.onStartCommand(button(KeyEvent.KEYCODE_MEDIA_PLAY), 0, 1);
        assertTrue(waitFor(verbaliser::isSpeaking));
        assertEquals("Two", verbaliser.getTitle());
    }
}
