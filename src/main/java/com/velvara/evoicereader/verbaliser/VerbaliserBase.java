/*
 * Runs narration as a foreground Android service. Each start command first moves the service to
 * the foreground with a media-playback notification, then dispatches the intent: media-button
 * events go to the media session, and the toggle, pause and exit actions go to the abstract
 * playback methods a subclass implements. The notification is rebuilt from isSpeaking,
 * getDisplayName, the latest notice and the progress percent whenever one of them changes, but it
 * is re-posted only while the service is in the foreground. Binding hands out a VerbaliserBinder,
 * and session, headset and car commands reach the same abstract methods through the on...Requested
 * methods.
 */
package com.velvara.evoicereader.verbaliser;

import app.res.DrawableRes;
import app.res.StringIds;
import logging.Log;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.session.MediaButtonReceiver;

/**
 * The service side of narration: the media session, the notification that keeps the service in
 * the foreground while it reads, the media-button and notification commands, and the notices
 * shown when no screen is attached. Verbaliser is the narration itself.
 */
public abstract class VerbaliserBase extends Service {
    private static final String T = "VERBALISER";
    /**
     * Used both when the channel is created in onCreate and when each notification is built, so
     * the two uses must stay the same string.
     */
    private static final String CHANNEL_ID = "narration";
    /**
     * One id for the foreground start and every refresh, so a refresh replaces the shown
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The intent actions onStartCommand recognises; TOGGLE and EXIT are the ones the
     * notification's two buttons send.
     */
    static final String ACTION_TOGGLE = "com.velvara.evoicereader.action.TOGGLE";
    static final String ACTION_PAUSE = "com.velvara.evoicereader.action.PAUSE";
    static final String ACTION_EXIT = "com.velvara.evoicereader.action.EXIT";

    /**
     * Created in onCreate; buildNotification and the session getters read it, so none of them can
     * run before onCreate.
     */
    protected VerbaliserMediaSession mediaSession;
    /**
     * True only after startForeground returned without throwing, and cleared by shutdown;
     * refreshNotification posts nothing while it is false.
     */
    private boolean foreground;
    /** The last notice for the user, shown in the notification. */
    private String notice;
    /**
     * Percent for the notification's progress bar, out of a maximum of 100; any negative value, as
     * at start, shows no bar.
     */
    private int progress = -1;

    public abstract void play();

    public abstract void stop();

    public abstract void togglePause();

    public abstract void togglePlayback();

    public abstract void jumpAhead();

    public abstract void jumpBack();

    public abstract String getDisplayName();

    public abstract boolean isSpeaking();

    /** A change of the engine's state; subclasses re-check what they can play. */
    protected void onStateChanged(int update) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before the first start command, because startInForeground builds a
        // notification that reads the session token.
        mediaSession = new VerbaliserMediaSession(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Low importance makes the notification show without sound, which fits a notification that
        // is refreshed often.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(StringIds.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start command, including one with a null intent or an unknown action, so
        // the notification is up before any command runs. If it fails, the failure is only logged
        // and the command still runs.
        startInForeground();
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_MEDIA_BUTTON:
                    // MediaButtonReceiver turns the key event inside the intent into the matching
                    // media session callback.
                    MediaButtonReceiver.handleIntent(mediaSession.getMediaSession(), intent);
                    break;
                case ACTION_TOGGLE:
                    togglePlayback();
                    break;
                case ACTION_PAUSE:
                    togglePause();
                    break;
                case ACTION_EXIT:
                    exit();
                    break;
                default:
                    break;
            }
        }
        // If the system kills the service, it is not recreated to receive a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, each one wrapping this same service instance.
        return new VerbaliserBinder(this);
    }

    @Override
    public void onDestroy() {
        // The null check covers a service destroyed before onCreate assigned the session.
        if (mediaSession != null) {
            mediaSession.release();
        }
        super.onDestroy();
    }

    /** Leaves the foreground and ends the service. */
    public void shutdown() {
        // STOP_FOREGROUND_REMOVE also takes the notification down, and clearing foreground keeps
        // later refreshes from posting it again.
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        stopSelf();
    }

    /** Ends the service and closes every screen of the app. */
    public void exit() {
        shutdown();
        Intent intent = new Intent(this, CloseAllAppActivities.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK empties that
        // task before the activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * A service PendingIntent that delivers the action back to onStartCommand of the concrete
     * subclass, since getClass names the runtime class; FLAG_IMMUTABLE keeps the receiver from
     * changing the intent.
     */
    private PendingIntent command(String action, int requestCode) {
        Intent intent = new Intent(this, getClass()).setAction(action);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Built from the state at call time. For example, while speaking it shows the play icon,
     * labels the first button "stop" and cannot be swiped away; when idle it shows the stop icon,
     * labels the button "play" and can be dismissed. A null or empty display name falls back to
     * the app name, and setOnlyAlertOnce keeps repeated refreshes from alerting again.
     */
    Notification buildNotification() {
        boolean speaking = isSpeaking();
        String title = getDisplayName();
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(speaking ? DrawableRes.ic_media_play : DrawableRes.ic_media_stop)
                .setContentTitle(title == null || title.isEmpty() ? getString(StringIds.app_name) : title)
                .setOngoing(speaking)
                .setOnlyAlertOnce(true)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getMediaSession().getMediaSession().getSessionToken()))
                .addAction(new Notification.Action.Builder(null,
                        getString(speaking ? StringIds.stop : StringIds.play), command(ACTION_TOGGLE, 1)).build())
                .addAction(new Notification.Action.Builder(null,
                        getString(StringIds.exit), command(ACTION_EXIT, 2)).build());
        // The notice stays as the text until another notice replaces it or onSessionStarted or
        // onBookOpened clears it.
        if (notice != null) {
            builder.setContentText(notice);
        }
        // Determinate bar: updateProgress(40) draws it 40% full.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        // The launch intent is null when the package has no launcher activity; the notification
        // then has no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void startInForeground() {
        // startForeground can throw, for instance when the system does not allow a foreground
        // start at that moment; the exception is logged and foreground keeps its earlier value.
        try {
            // The overload that takes a service type exists from Q on; older versions take no
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            foreground = true;
        } catch (Exception e) {
            if (Log.isLoggable(T, android.util.Log.ERROR))
                Log.error(T, "Failed to start in the foreground.", e);
        }
    }

    /** Shows the notification again, e.g. after its settings or permission changed. */
    public void refreshNotification() {
        try {
            // notify with the same id replaces the foreground notification in place.
            if (foreground) {
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
            }
        } catch (Exception e) {
            if (Log.isLoggable(T, android.util.Log.ERROR))
                Log.error(T, "Failed to refresh the notification.", e);
        }
    }

    /** The user answered a permission request: with notifications allowed, show ours. */
    public void refreshPermissions() {
        // Below TIRAMISU, posting notifications needs no runtime permission, so the refresh always
        // runs there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            refreshNotification();
        }
    }

    /**
     * Logs the message, keeps it as the notification text and re-posts, so the user sees only the
     * latest notice.
     */
    private void notice(String message) {
        if (Log.isLoggable(T, android.util.Log.INFO))
            Log.info(T, message);
        notice = message;
        refreshNotification();
    }

    /** The notices shown in the notification when no screen is attached. */
    protected void notifyError(int messageId) {
        notice(getString(messageId));
    }

    /**
     * The detail fills the format placeholder of the message, as with Context.getString(int,
     * Object...).
     */
    protected void notifyError(int messageId, String detail) {
        notice(getString(messageId, detail));
    }

    protected void notifyMessage(int messageId) {
        notice(getString(messageId));
    }

    protected void notifyWarning(int messageId, Object... args) {
        notice(getString(messageId, args));
    }

    protected void notifyBoundaryReached() {
        notice(getString(StringIds.alreadyAtEnd));
    }

    /** Narration state, shown in the notification. */
    protected void onSessionStarted() {
        // Drops the previous session's notice and re-enters the foreground, which a prior shutdown
        // may have left.
        notice = null;
        startInForeground();
    }

    protected void onPlaybackStarted() {
        refreshNotification();
    }

    protected void onPlaybackStopped() {
        refreshNotification();
    }

    protected void onPausedChanged(boolean paused) {
        refreshNotification();
    }

    protected void onBookOpened() {
        // A newly opened book starts without the previous book's notice.
        notice = null;
        refreshNotification();
    }

    protected void updateProgress(int percent) {
        // The value is stored unchecked; a negative value hides the bar again.
        progress = percent;
        refreshNotification();
    }

    /** The commands of the media session, the car and the headset. */
    public void onPlayRequested() {
        // These forward session, headset and car commands to the subclass's playback methods, so
        // every source of commands takes the same path.
        play();
    }

    public void onStopRequested() {
        stop();
    }

    public void onFastForwardRequested() {
        jumpAhead();
    }

    public void onRewindRequested() {
        jumpBack();
    }

    public boolean isPlaying() {
        // The media session reports playing exactly when the subclass says it is speaking.
        return isSpeaking();
    }

    public MediaSessionCompat getMediaSession() {
        // These getters delegate to the session created in onCreate.
        return mediaSession.getMediaSession();
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mediaSession.getSessionToken();
    }

    public int getAudioSessionId() {
        return mediaSession.getAudioSessionId();
    }
}
