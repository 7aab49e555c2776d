/*
 * Base class of UI feedback hooks for speech playback. The on... methods are empty and do nothing
 * unless overridden, while the announce and set...Listener methods show messages or bind click
 * handlers through DialogHelper. The activity is held only through a WeakReference. Each method
 * that uses it first checks that it is still alive, then posts the work to the activity's UI
 * thread, so callers may be on any thread. The constructor is protected, so instances come from
 * subclasses or from code in this package.
 */
package com.velvara.evoicereader.verbaliser;

import app.dialog.DialogHelper;
import learn.LearnMode;
import app.res.StringIds;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

public class ActivityFeedback<T extends Activity>
{

  /**
   * Held weakly so this object does not keep a finished activity in memory; get() returns null
   * once the activity is collected.
   */
  protected final WeakReference<T> activityRef;

  /**
   * These helpers differ only in the StringIds key and the arguments passed to DialogHelper.
   */
  private static void showResource(Activity activity, int resourceId)
  {
    DialogHelper.showMessage(activity, StringIds.RESOURCE_MESSAGE, resourceId);
  }

  private static void showStatus(Activity activity, int status)
  {
    DialogHelper.showMessage(activity, StringIds.STATUS_MESSAGE, status);
  }

  private static void showFormatted(Activity activity, int status, String formatted)
  {
    DialogHelper.showMessage(activity, StringIds.STATUS_MESSAGE, status, formatted);
  }

  private static void attachClickListener(Activity activity, View.OnClickListener listener)
  {
    DialogHelper.bindClickListener(activity, listener);
  }

  private static void attachLongClickListener(Activity activity, View.OnClickListener listener)
  {
    DialogHelper.bindLongClickListener(activity, listener);
  }

  public void onPdfTextDetectionNeeded()
  {
  }

  public void onTtsReady()
  {
  }

  public void onBookLoaded()
  {
  }

  public void onCloudSetupError(String engine)
  {
  }

  public void onSpeechFinished()
  {
  }

  public void onLoginRequired(String engine)
  {
  }

  public void onTranslationLoginRequired()
  {
  }

  public void onNotEnoughCredit(String engine)
  {
  }

  public void onChapterLoaded(int chapter)
  {
  }

  public void onLearningPauseEnded()
  {
  }

  public void onStopRequested()
  {
  }

  public void onSentenceStarted()
  {
  }

  public void onSpeakingStarted()
  {
  }

  public void onSpeakingStopped()
  {
  }

  public void onLearningPauseStarted(int pauseMs, LearnMode learnMode)
  {
  }

  public void onPauseToggled()
  {
  }

  public void onPairLoaded(String sourceText, String translation)
  {
  }

  public void onTranslationError(String sourceText, int messageId)
  {
  }

  public void onTranslatorError(int messageId)
  {
  }

  public void onReady()
  {
  }

  public void onTranslationVoiceError(int messageId)
  {
  }

  public void onTranslationVoiceReady()
  {
  }

  public void onErrorWithDetail(int messageId, String detail)
  {
  }

  void announceStatus(final int status)
  {
    final Activity activity = activityRef.get();
    // The call is dropped silently when the activity is gone, destroyed or finishing, since no
    // dialog can be shown on it.
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    activity.runOnUiThread(() -> showStatus(activity, status));
  }

  void announceFormatted(final int status, final String formatted)
  {
    final Activity activity = activityRef.get();
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    activity.runOnUiThread(() -> showFormatted(activity, status, formatted));
  }

  public void onError(int messageId)
  {
  }

  public void onChapterChanged()
  {
  }

  public void onChapterDownloadStateChanged(Integer chapter)
  {
  }

  public void onNothingToSpeak()
  {
  }

  void setClickListener(final View.OnClickListener listener)
  {
    final Activity activity = activityRef.get();
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    activity.runOnUiThread(() -> attachClickListener(activity, listener));
  }

  void setLongClickListener(final View.OnClickListener listener)
  {
    final Activity activity = activityRef.get();
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    activity.runOnUiThread(() -> attachLongClickListener(activity, listener));
  }

  public void onSpeakingStarting()
  {
  }

  void stopAnnouncing()
  {
    final Activity activity = activityRef.get();
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    // Dismisses all dialogs DialogHelper manages, on the activity's UI thread.
    activity.runOnUiThread(DialogHelper::dismissAll);
  }

  public void announceResource(int resource)
  {
    final Activity activity = activityRef.get();
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    activity.runOnUiThread(() -> showResource(activity, resource));
  }

  public void onBookFinished(String bookDir)
  {
  }

  protected ActivityFeedback(T activity)
  {
    activityRef = new WeakReference<>(activity);
  }
}
