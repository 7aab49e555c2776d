/*
 * Base for screens that each occupy one index of a selectable set. A subclass supplies a layout
 * ID, inflateContent adds that layout to the shared container and registers a one-time
 * global-layout callback, and updateShown turns changes of the selected index into onShown and
 * onHidden calls. The laidOut and shown flags are the shared state that subclasses check before
 * touching views, and setBook and onGlobalLayout feed the empty hooks that subclasses override.
 * Static helpers set or clear the keep-screen-on window flag.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;

import logging.Log;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager.LayoutParams;

import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.verbaliser.ActivityFeedback;
import com.velvara.evoicereader.verbaliser.Verbaliser;

public abstract class BaseScreen extends ActivityFeedback<MainActivity> implements ViewTreeObserver.OnGlobalLayoutListener
{
  /**
   * Clears the keep-screen-on flag whatever the preference says; any exception, such as one from a
   * null activity, is logged rather than thrown.
   */
  public static void releaseWakeLock(Activity activity)
  {
    try
    {
      activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

      if (Log.isLoggable("UI_MODES", android.util.Log.INFO))
        Log.info("UI_MODES", "Screen wake lock released.");
    }
    catch (Exception e)
    {
      if (Log.isLoggable("UI_MODES", android.util.Log.ERROR))
        Log.error("UI_MODES", "Failed to release the screen wake lock.", e);
    }
  }

  /**
   * Keeps the window flag in step with the wake-lock preference, setting it when enabled and
   * clearing it otherwise, so calling again after a preference change updates the screen.
   */
  public static void applyWakeLock(Activity activity)
  {
    try
    {
      if (AppPrefs.isScreenWakeLock())
      {
        activity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Log.isLoggable("UI_MODES", android.util.Log.INFO))
          Log.info("UI_MODES", "Screen wake lock set.");
      }
      else
      {
        activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Log.isLoggable("UI_MODES", android.util.Log.INFO))
          Log.info("UI_MODES", "Screen wake lock disabled in preferences.");
      }
    }
    catch (Exception e)
    {
      if (Log.isLoggable("UI_MODES", android.util.Log.ERROR))
        Log.error("UI_MODES", "Failed to acquire the screen wake lock.", e);
    }
  }

  final Verbaliser verbaliser;
  private final int targetIndex;
  protected final ViewGroup container;
  protected ViewGroup contentView;
  Book2 book;
  /**
   * Set only by onGlobalLayout and reset by removeContent; subclasses check it before working with
   * measured views.
   */
  boolean laidOut = false;
  /**
   * Records whether this screen is the selected one, so updateShown fires onShown and onHidden
   * once per change rather than on every call.
   */
  boolean shown = false;

  abstract int getLayoutId();

  View inflateContent()
  {
    MainActivity activity = activityRef.get();
    // attachToRoot is false, so the view gets the container's layout params but is added
    // explicitly below; the listener is registered first so the layout pass after insertion is
    // caught.
    contentView = (ViewGroup)LayoutInflater.from(activity).inflate(getLayoutId(), container, false);
    contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    container.addView(contentView);

    return contentView;
  }

  void removeContent()
  {
    // Reset so a later inflateContent waits for a fresh layout pass; the listener is removed too
    // in case onGlobalLayout never ran.
    laidOut = false;

    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    container.removeView(contentView);
  }

  public void onTextChanged(String text)
  {
  }

  public void onPageChanged(int page)
  {
  }

  public void onLayoutReady()
  {
  }

  public void onReleased()
  {
  }

  public void setBook(Book2 book)
  {
    // A null book is ignored, which keeps the current book and does not fire onBookChanged.
    if (book != null)
    {
      this.book = book;
      onBookChanged();
    }
  }

  public void onBookChanged()
  {
  }

  @Override
  public void onGlobalLayout()
  {
    laidOut = true;
    // Unregistering makes this a one-shot callback, so onLayoutReady runs once per inflateContent
    // even though global layout fires repeatedly.
    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    onLayoutReady();
  }

  public void onPause()
  {
  }

  void onResume()
  {
  }

  public void onShown()
  {
  }

  public void onHidden()
  {
  }

  void updateShown(int selected)
  {
    // Example: with targetIndex 2, selecting 2 twice fires onShown once, and then selecting 0
    // fires onHidden once.
    if (selected == targetIndex)
    {
      if (!shown)
      {
        shown = true;
        onShown();
      }
    }
    else if (shown)
    {
      shown = false;
      onHidden();
    }
  }

  BaseScreen(int targetIndex, MainActivity activity, Verbaliser verbaliser, ViewGroup container)
  {
    super(activity);

    this.targetIndex = targetIndex;
    this.container = container;

    this.verbaliser = verbaliser;
    // The first book comes from the verbaliser; later changes arrive through setBook.
    this.book = verbaliser.getBook();
  }
}
