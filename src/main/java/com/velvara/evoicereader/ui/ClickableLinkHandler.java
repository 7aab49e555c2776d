/*
 * Sends a tapped link string down one of three paths according to its URI form. The evie scheme
 * selects an in-app command keyed by the host, any other absolute URI goes to the main activity as
 * a view intent, and relative links are resolved against the current book. In EPUB or PDF books a
 * relative link jumps to a location, while web books resolve it against their base URL and handle
 * the result as an absolute URI. Failures are logged, and those the reader should know about are
 * also shown in a dialog.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;
import app.book.WebBook;
import app.dialog.DialogHelper;
import logging.Log;
import app.res.AnimIds;
import app.res.IdRes;
import app.res.StringIds;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.net.URI;
import java.net.URL;

import app.book.Book;

class ClickableLinkHandler
{
  private static void unpressView(View view)
  {
    view.setPressed(false);
  }

  private void openWebsite(MainActivity activity)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The null type lets a handler be chosen from the URI alone when the external view activity
    // starts.
    Uri uri = Uri.parse("https://audiobook-app.example/");

    intent.setDataAndType(uri, null);
    activity.startActivity(intent);
  }

  private void flashView(Activity activity, int viewId)
  {
    try
    {
      // Briefly press and animate the view to draw attention to it.

      View view = activity.findViewById(viewId);

      view.setPressed(true);
      // The press highlight is cleared 250 ms later through the view's own message queue while the
      // flash animation plays.
      view.postDelayed(() -> unpressView(view), 250);

      Animation animation = AnimationUtils.loadAnimation(activity, AnimIds.FLASH);

      view.startAnimation(animation);
    }
    catch (Exception e)
    {
      if (Log.isLoggable("EVIE_CMD", android.util.Log.ERROR))
        Log.error("EVIE_CMD", "Cannot flash view with ID " + viewId);
    }
  }

  private void handleEvieCommand(MainActivity activity, String scheme)
  {
    int viewId;

    if ("flashLibraryIcon".equals(scheme))
      viewId = IdRes.libraryIcon;
    else if ("flashTtsPreferenceIcon".equals(scheme))
      viewId = IdRes.ttsPreferenceIcon;
    else if ("flashFAB".equals(scheme))
      viewId = IdRes.fab;
    else if ("website".equals(scheme))
    {
      openWebsite(activity);
      return;
    }
    else if ("openRecommendedBook".equals(scheme))
    {
      Uri uri = Uri.parse("https://www.gutenberg.org/cache/epub/18137/pg18137.epub");
      // Opens a fixed EPUB download as a book instead of flashing a view, hence the early return.
      Book book = new Book(uri, "application/epub+zip", true);
      activity.openBook(book);
      return;
    }
    else
    {
      if (Log.isLoggable("EVIE_CMD", android.util.Log.ERROR))
        Log.error("EVIE_CMD", "Unhandled clickable link type: " + scheme);
      return;
    }

    flashView(activity, viewId);
  }

  private void openUri(MainActivity activity, String uri)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.parse(uri), null);
    // Passed straight to the activity's onNewIntent rather than startActivity, so the main
    // activity handles the URI itself.
    activity.onNewIntent(intent);
  }

  private void handleRelativeLink(MainActivity activity, String linkUri)
  {
    Book2 book = activity.getCurrentBook();

    if (book == null)
      return;

    // EPUB and PDF links are treated as in-book locations; when jumpToLocation returns false, the
    // dialog includes the book's note label string.
    if (book.isEpub() || book.isPdf())
    {
      if (activity.jumpToLocation(linkUri))
        return;

      DialogHelper.show(
        StringIds.LINK_FAILED_WITH_DETAIL,
        activity.getString(book.getNoteLabelRes()));

      return;
    }

    // Only web books carry a base URL for resolving the link; any other book type is logged and
    // ignored.
    if (!(book instanceof WebBook))
    {
      if (Log.isLoggable("EVIE_CMD", android.util.Log.ERROR))
        Log.error("EVIE_CMD", "Wrong book type for the link click handler: " + book.getMimeType());

      return;
    }

    try
    {
      // Convert the relative link to an absolute one, based
      // on the URL of the current book.

      URL base = new URL(((WebBook) book).getBaseUrl().toString());
      // Example: a base of /docs/ch1.html on some host and the link ch2.html resolve to
      // /docs/ch2.html on that same host.
      URL link = new URL(base, linkUri);
      String url = link.toString();

      if (Log.isLoggable("EVIE_CMD", android.util.Log.DEBUG))
        Log.debug("EVIE_CMD", "Clickable web link: " + url);

      // The resolved absolute URL takes the same path as links that were absolute from the start.
      openUri(activity, url);
    }
    catch (Exception e)
    {
      // Otherwise, just log the error and report it.

      if (Log.isLoggable("EVIE_CMD", android.util.Log.ERROR))
        Log.error("EVIE_CMD", "Unhandled clickable web link: " + linkUri, e);

      DialogHelper.show(StringIds.LINK_FAILED);
    }
  }

  void handleClickableLink(MainActivity activity, String linkUri)
  {
    try
    {
      // A malformed string throws here and is only logged, with no dialog; a relative link has a
      // null scheme, which the constant-first equals check below handles.
      URI uri = new URI(linkUri);

      // If the URI is an evie app command, process it here.

      if ("evie".equals(uri.getScheme()))
        handleEvieCommand(activity, uri.getHost());

      // If it's an absolute URI, hand it to the activity
      // as a view intent.

      else if (uri.isAbsolute())
        openUri(activity, linkUri);

      // Otherwise, handle internal links within the
      // current book.

      else
        handleRelativeLink(activity, linkUri);
    }
    catch (Exception e)
    {
      if (Log.isLoggable("EVIE_CMD", android.util.Log.ERROR))
        Log.error("EVIE_CMD", "Unhandled clickable link: " + linkUri, e);
    }
  }
}
