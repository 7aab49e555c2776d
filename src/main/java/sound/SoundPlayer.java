package sound;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays a short clip on an audio session. The media session plays one when it opens its session,
 * so that the session exists (for the system equalizer) before any speech is played.
 */
public class SoundPlayer {
    private static final int SAMPLE_RATE = 16000;
    private static final Map<Integer, SoundPlayer> players = new HashMap<>();

    private final int audioSessionId;

    private SoundPlayer(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    public static synchronized SoundPlayer getInstance(int audioSessionId) {
        SoundPlayer player = players.get(audioSessionId);
        if (player == null) {
            player = new SoundPlayer(audioSessionId);
            players.put(audioSessionId, player);
        }
        return player;
    }

    /** Plays 50 ms of silence on the session and releases the track when it is done. */
    public void play() {
        short[] clip = new short[SAMPLE_RATE / 20];
        AudioTrack track = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                Math.max(clip.length * 2, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)),
                AudioTrack.MODE_STREAM, audioSessionId);
        track.setNotificationMarkerPosition(clip.length);
        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack t) {
                t.release();
            }

            @Override
            public void onPeriodicNotification(AudioTrack t) {
            }
        });
        track.play();
        track.write(clip, 0, clip.length);
        track.stop();
    }
}
