/*
 * Shows the current book's cover, or its title, author and format when no cover drawable is
 * available. Showing starts when the screen is selected after layout, or when the book changes
 * while the screen is selected and laid out. The drawable is then loaded on a new background
 * thread and applied on the UI thread with a 250 ms fade-in. Hiding fades out whichever of the two
 * views is visible and then resets the cover view. The welcome book uses a bundled default
 * drawable and no border.
 */
package com.velvara.evoicereader.ui;

import logging.Log;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import app.dialog.RunnableAnimatorListener;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutIds;

import com.velvara.evoicereader.ui.widgets.BorderedImageView;
import com.velvara.evoicereader.verbaliser.Verbaliser;

class CoverScreen extends BaseScreen
{
  private void showBookInfo(MainActivity activity)
  {
    // Without a book the text views keep their previous contents.
    if (book == null)
      return;

    ((TextView)activity.findViewById(IdRes.titleText)).setText(book.getTitle());
    ((TextView)activity.findViewById(IdRes.authorText)).setText(book.getAuthor());
    ((TextView)activity.findViewById(IdRes.detailsText)).setText(book.getFormat());
  }

  private void applyCover(BorderedImageView coverImage, Drawable drawable, MainActivity activity, View bookInfo)
  {
    try
    {
      // The border flag is set on every apply because the same image view is reused for each book.
      if (book.isWelcomeBook())
        coverImage.setDrawBorder(false);
      else
        coverImage.setDrawBorder(true);

      // A null drawable means there is no cover, so the text block is shown in its place.
      if (drawable != null)
      {
        coverImage.setImageDrawable(drawable);
        coverImage.setVisibility(View.VISIBLE);

        // showCover set alpha to 0, so this fades the image from invisible to opaque over 250 ms,
        // and the end listener then pins alpha at 1.
        coverImage.animate()
                  .setDuration(250)
                  .alpha(1)
                  .setListener(RunnableAnimatorListener.create(() -> fadeInCover(coverImage)));

        if (Log.isLoggable("COVER", android.util.Log.DEBUG))
          Log.debug("COVER", "Book cover displayed.");
      }
      else
      {
        coverImage.setImageDrawable(null);

        showBookInfo(activity);
        bookInfo.setVisibility(View.VISIBLE);

        // The same 250 ms fade, starting from the alpha of 0 that showCover set on this view.
        bookInfo.animate()
                .setDuration(250)
                .alpha(1)
                .setListener(RunnableAnimatorListener.create(() -> fadeInInfo(coverImage)));

        if (Log.isLoggable("COVER", android.util.Log.DEBUG))
          Log.debug("COVER", "Book info displayed instead of cover.");
      }
    }
    catch (Throwable t)
    {
      if (Log.isLoggable("COVER", android.util.Log.ERROR))
        Log.error("COVER", "Displaying the cover image threw an exception.", t);
    }
  }

  private void loadCoverAsync(MainActivity bgActivity, MainActivity uiActivity, BorderedImageView coverImage, View bookInfo)
  {
    try
    {
      Resources resources = bgActivity.getResources();
      // Both the resource lookup and getCover run on the background thread started by showCover;
      // only applying the result needs the UI thread.
      Drawable drawable = book.isWelcomeBook()
                          ? ResourcesCompat.getDrawable(resources, DrawableRes.DEFAULT_COVER, bgActivity.getTheme())
                          : book.getCover();

      // The drawable may be null, in which case applyCover shows the text info instead.
      uiActivity.runOnUiThread(() -> applyCover(coverImage, drawable, uiActivity, bookInfo));
    }
    catch (Throwable t)
    {
      if (Log.isLoggable("COVER", android.util.Log.ERROR))
        Log.error("COVER", "Displaying the cover image threw an exception.", t);
    }
  }

  private void showCover()
  {
    if (book == null)
      return;

    try
    {
      // activityRef can yield null once the activity is gone, and then nothing is shown.
      MainActivity activity = activityRef.get();

      if (activity == null)
        return;

      BorderedImageView coverImage = activity.findViewById(IdRes.coverImage);
      View bookInfo = activity.findViewById(IdRes.bookInfo);

      MainActivity newActivity = activityRef.get();

      if (newActivity == null)
        return;

      // Both views start hidden and transparent, so the fade in applyCover starts from zero
      // whichever view ends up shown.
      bookInfo.setVisibility(View.GONE);
      bookInfo.setAlpha(0);

      coverImage.setVisibility(View.GONE);
      coverImage.setAlpha(0);

      // Loading runs on a separate thread so the UI thread does not wait while the drawable is
      // fetched.
      new Thread(() -> loadCoverAsync(newActivity, activity, coverImage, bookInfo)).start();
    }
    catch (Throwable t)
    {
      if (Log.isLoggable("COVER", android.util.Log.ERROR))
        Log.error("COVER", "Displaying the cover image threw an exception.", t);
    }
  }

  private static void fadeInInfo(BorderedImageView coverImage)
  {
    coverImage.setAlpha(1);
  }

  /**
   * Runs when the fade-out ends: it clears the drawable and returns the views to the transparent
   * state that showCover expects.
   */
  private static void hideCoverViews(View bookInfo, AppCompatImageView coverImage)
  {
    bookInfo.setAlpha(0);

    coverImage.setAlpha(0);
    coverImage.setVisibility(View.GONE);
    coverImage.setImageDrawable(null);
  }

  private static void fadeInCover(BorderedImageView coverImage)
  {
    coverImage.setAlpha(1);
  }

  private void hideCover()
  {
    MainActivity activity = activityRef.get();

    if (activity == null)
      return;

    try
    {
      AppCompatImageView coverImage = activity.findViewById(IdRes.coverImage);
      View bookInfo = activity.findViewById(IdRes.bookInfo);
      // The cover view is VISIBLE only after a drawable was applied; otherwise the info block is
      // the one faded out.
      View targetView = (coverImage.getVisibility() == View.VISIBLE) ? coverImage : bookInfo;

      targetView.animate()
                .setDuration(250)
                .alpha(0)
                .setListener(RunnableAnimatorListener.create(() -> hideCoverViews(bookInfo, coverImage)));

      if (Log.isLoggable("COVER", android.util.Log.DEBUG))
        Log.debug("COVER", "Cover image removed.");
    }
    catch (Throwable t)
    {
      if (Log.isLoggable("COVER", android.util.Log.ERROR))
        Log.error("COVER", "Removing the cover image threw an exception.", t);
    }
  }

  @Override
  int getLayoutId()
  {
    return LayoutIds.COVER;
  }

  @Override
  public void onShown()
  {
    // The cover screen always releases the keep-screen-on flag, whatever the preference.
    releaseWakeLock(activityRef.get());

    // The verbaliser's timer is unpaused each time this screen becomes selected.
    verbaliser.setTimerPaused(false);

    // Views are touched only once the content has been laid out.
    if (laidOut)
      showCover();
  }

  @Override
  public void onBookChanged()
  {
    // A book change while another screen is selected is not drawn now; onShown picks up the new
    // book later.
    if (laidOut && shown)
      showCover();
  }

  @Override
  public void onHidden()
  {
    hideCover();
  }

  CoverScreen(int targetIndex, MainActivity activity, Verbaliser verbaliser, ViewGroup container)
  {
    super(targetIndex, activity, verbaliser, container);
  }
}
