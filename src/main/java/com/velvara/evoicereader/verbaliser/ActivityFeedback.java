package com.velvara.evoicereader.verbaliser;

import app.dialog.DialogHelper;
import learn.LearnMode;
import app.res.StringIds;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

public class ActivityFeedback<T extends Activity>
{

  protected final WeakReference<T> activityRef;

  private static void speakResource(Activity activity, int resourceId)
  {
    DialogHelper.showMessage(activity, StringIds.RESOURCE_MESSAGE, resourceId);
  }

  private static void speakStatus(Activity activity, int status)
  {
    DialogHelper.showMessage(activity, StringIds.STATUS_MESSAGE, status);
  }

  private static void speakFormatted(Activity activity, int status, String formatted)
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

  public void onSpeechStarted()
  {
  }

  public void onSpeechPaused()
  {
  }

  public void onSpeechResumed()
  {
  }

  public void onTextSpoken(String text)
  {
  }

  public void onSpeechFinished()
  {
  }

  public void onErrorMessage(String message)
  {
  }

  public void onNextItem()
  {
  }

  public void onItemLabel(String label)
  {
  }

  public void onProgressChanged(int index)
  {
  }

  public void onPlayRequested()
  {
  }

  public void onStopRequested()
  {
  }

  public void onPauseRequested()
  {
  }

  public void onRewindRequested()
  {
  }

  public void onSessionEnded()
  {
  }

  public void onItemChanged(int count, LearnMode learnMode)
  {
  }

  public void onQueueEmpty()
  {
  }

  public void onPairLoaded(String progress, String title)
  {
  }

  public void onTranslationError(String text, int value)
  {
  }

  public void onModeChanged(int mode)
  {
  }

  public void onReady()
  {
  }

  public void onSpeedChanged(int speed)
  {
  }

  public void onMediaButton()
  {
  }

  public void onStatusWithText(int status, String text)
  {
  }

  void announceStatus(final int status)
  {
    final Activity activity = activityRef.get();
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    activity.runOnUiThread(() -> speakStatus(activity, status));
  }

  void announceFormatted(final int status, final String formatted)
  {
    final Activity activity = activityRef.get();
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    activity.runOnUiThread(() -> speakFormatted(activity, status, formatted));
  }

  public void onProgressPercent(int percent)
  {
  }

  public void onFocusLost()
  {
  }

  public void onIndexSelected(Integer index)
  {
  }

  public void onDismissed()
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

  public void onRelease()
  {
  }

  void stopAnnouncing()
  {
    final Activity activity = activityRef.get();
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    activity.runOnUiThread(DialogHelper::dismissAll);
  }

  public void announceResource(int resource)
  {
    final Activity activity = activityRef.get();
    if (activity == null || activity.isDestroyed() || activity.isFinishing())
      return;

    activity.runOnUiThread(() -> speakResource(activity, resource));
  }

  public void onNotice(String message)
  {
  }

  protected ActivityFeedback(T activity)
  {
    activityRef = new WeakReference<>(activity);
  }
}
