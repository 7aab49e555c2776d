package app.quametix;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import logging.Log;

/**
 * Plays the engines' audio files, one at a time, on the narration's audio session. The events of
 * a playback come on the thread that started it.
 */
public class AudioPlayer {
    private static final String T = "AUDIO_PLAYER";

    private final int audioSessionId;
    private MediaPlayer mediaPlayer;

    public AudioPlayer(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    /**
     * Plays the file from the given position: onStart runs when it starts, onEnd when it has
     * played to its end, onError if it cannot be played. With delete set the file is removed
     * after playing.
     */
    public synchronized void play(final Uri uri, final Runnable onStart, final Runnable onEnd,
                                  final Runnable onError, long startMs, final boolean delete) {
        stop();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            if (audioSessionId > 0) {
                player.setAudioSessionId(audioSessionId);
            }
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(uri.getPath());
            player.setOnCompletionListener(mp -> {
                release(mp);
                if (delete) {
                    new File(uri.getPath()).delete();
                }
                onEnd.run();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                release(mp);
                onError.run();
                return true;
            });
            player.prepare();
            if (startMs > 0) {
                player.seekTo((int) startMs);
            }
            player.start();
            onStart.run();
        } catch (Exception e) {
            if (Log.isLoggable(T, android.util.Log.ERROR))
                Log.error(T, "Failed to play " + uri, e);
            release(player);
            onError.run();
        }
    }

    private synchronized void release(MediaPlayer player) {
        player.release();
        if (mediaPlayer == player) {
            mediaPlayer = null;
        }
    }

    /** Stops the playback without running its callbacks. */
    public synchronized void stop() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            try {
                player.stop();
            } catch (IllegalStateException ignore) {
            }
            player.release();
        }
    }

    public synchronized boolean isPlaying() {
        return mediaPlayer != null;
    }
}
