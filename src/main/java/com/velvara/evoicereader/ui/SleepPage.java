package com.velvara.evoicereader.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.quametix.DurationFormatter;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.verbaliser.Verbaliser;

/**
 * Page 3 of the main screen: the sleep timer. The user picks the count-down time (kept in
 * AppPrefs) and starts the timer, which the narration service runs: it stops the reading when the
 * time is up and leaves a sleep note where it stopped. While shown, the page counts down.
 */
class SleepPage extends BaseScreen
{
  /** The slider moves in steps of this many minutes. */
  private static final int STEP_MINUTES = 5;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::tick;

  SleepPage(int targetIndex, MainActivity activity, Verbaliser verbaliser, ViewGroup container)
  {
    super(targetIndex, activity, verbaliser, container);
  }

  @Override
  int getLayoutId()
  {
    return LayoutIds.sleep_page;
  }

  private static int getMinutes()
  {
    return Math.max(1, AppPrefs.getCountDownTime(15));
  }

  @Override
  public void onLayoutReady()
  {
    SeekBar slider = contentView.findViewById(IdRes.sleep_minutes);
    slider.setProgress(Math.max(0, getMinutes() / STEP_MINUTES - 1));
    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser)
          AppPrefs.setCountDownTime((progress + 1) * STEP_MINUTES);
        refresh();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }
    });
    contentView.findViewById(IdRes.sleep_toggle).setOnClickListener(v -> toggleTimer());
    refresh();
  }

  /**
   * Starts the timer (and the reading, when it is stopped), or cancels a running one. The
   * service counts from the stored count-down time.
   */
  void toggleTimer()
  {
    // A timer that ran out leaves the service's pause flag set; the next start begins afresh.
    if (verbaliser.isUserPaused() && !isTimerRunning())
      verbaliser.setPaused(false);
    verbaliser.togglePause();
    refresh();
  }

  /** A timer counts down, or is about to start with the reading that the service was asked for. */
  private boolean isTimerRunning()
  {
    return verbaliser.isUserPaused() && (verbaliser.isSleepTimerActive() || verbaliser.isSpeaking());
  }

  private void refresh()
  {
    if (!laidOut)
      return;
    MainActivity activity = activityRef.get();
    if (activity == null)
      return;

    boolean active = isTimerRunning();
    TextView status = contentView.findViewById(IdRes.sleep_status);
    long left = verbaliser.getSleepTimerEnd() - System.currentTimeMillis();
    if (active && verbaliser.isSleepTimerActive())
      status.setText(activity.getString(StringIds.sleep_timer_remaining,
          DurationFormatter.formatDuration(left, activity.getResources())));
    else
      status.setText(StringIds.sleep_timer_off);

    ((TextView) contentView.findViewById(IdRes.sleep_minutes_label))
        .setText(activity.getString(StringIds.sleep_minutes, getMinutes()));
    contentView.findViewById(IdRes.sleep_minutes).setEnabled(!active);
    ((Button) contentView.findViewById(IdRes.sleep_toggle))
        .setText(active ? StringIds.sleep_cancel : StringIds.sleep_start);
  }

  private void tick()
  {
    refresh();
    if (shown)
      handler.postDelayed(tick, 1000);
  }

  @Override
  public void onShown()
  {
    handler.removeCallbacks(tick);
    tick();
  }

  @Override
  public void onHidden()
  {
    handler.removeCallbacks(tick);
  }

  /** The service's pause state changed (the timer started or was cancelled). */
  @Override
  public void onPauseToggled()
  {
    refresh();
  }

  @Override
  public void onSpeechFinished()
  {
    refresh();
  }

  @Override
  public void onStopRequested()
  {
    refresh();
  }
}
