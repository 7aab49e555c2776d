/*
 * Drives the reading-mode screen: it renders one chapter at a time into the content TextView
 * inside a ZoomableScrollView, and lays spans over the text for the spoken sentence, the tapped
 * selection, search matches, highlight bookmarks and sleep bookmarks. A chapter change goes
 * through loadChapter, which posts renderChapter to the view so that images load, text is set and
 * highlights are added on a later UI pass. Scrolling saves the first visible sentence as the
 * scroll bookmark in AppPrefs, and onBookChanged, onLayoutReady and onPause read that bookmark
 * back to reopen the same place. Highlight and zoom work that needs a finished layout retries
 * through view posts, and all of these retries draw on one shared layoutRetries counter. Taps,
 * long presses and key presses open a popup menu whose actions use the chapterIndex and
 * sentenceIndex fields.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;
import app.book.BookSession;
import app.book.Sentence;

import app.reader.model.Annotation;
import app.reader.model.Chapter;
import app.reader.model.PageChapter;
import app.reader.model.Segment;
import app.reader.model.UrlSpan;

import sentences.ChapterSearch;
import app.sentences.SpannableBuilder;

import app.dialog.ColorSchemeDrawable;
import app.dialog.DialogHelper;
import app.dialog.ImageDialog;
import dialog.SleepBookmarkSpan;

import app.reader.settings.TwoColorSpan;
import app.reader.settings.ZoomPanHandler;

import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import app.errors.LowMemoryException;
import logging.Log;

import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.preference.TranslatorLinks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.OneShotPreDrawListener;

import com.velvara.evoicereader.ui.widgets.JustifiedTextView;
import com.velvara.evoicereader.ui.widgets.scroller.ZoomableScrollView;
import com.velvara.evoicereader.verbaliser.Verbaliser;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading mode screen that shows the book content as text.
 */
public class ReadModeController extends BaseScreen implements ZoomableScrollView.PageFlipListener {
  // Context menu item ids.
  private static final int contextCastResId = 10;
  /**
   * Ids of the context menu items; MenuItemHandler switches on them, so each value must stay
   * distinct from the others and from contextCastResId.
   */
  private static final int contextmenuOpenImage = 15;
  private static final int contextmenuOpenLink = 16;
  private static final int contextEditBookmarkResId = 20;
  private static final int contextAddPhonemeResId = 25;
  private static final int contextToolboxResId = 40;
  private static final int contextCopySentenceResId = 50;
  private static final int contextmenuToggleAudio = 60;
  private static final int contextmenuFullscreen = 70;
  private static final int contextRemPhonemeResId = 80;

  /**
   * One retry counter shared by the search, spoken-sentence and zoom-restore loops. Each loop
   * reposts itself while the counter is below ten and sets it back to zero once its work is
   * applied, so retries spent by one loop reduce the attempts left for another until a reset.
   */
  private int layoutRetries = 0;

  /**
   * Index of the selected sentence in the displayed chapter.
   */
  private int sentenceIndex = 0;
  /**
   * Built in applyVisualPreferences and null before it runs. Each highlight is a single span
   * object, so setting it again moves the existing highlight instead of adding a second one, and
   * removeSpan can find it by identity.
   */
  private TwoColorSpan sentenceHighlight;
  private TwoColorSpan searchHighlight;
  private TwoColorSpan selectionHighlight;

  /**
   * Object responsible for holding the scroll bookmark.
   */
  private Sentence bookmark;
  /**
   * This is used to control the scrolling and reduce the {@link #saveFirstVisibleSentence(TextView, int)} overhead.
   */
  private int firstVisibleLine;

  /**
   * Zoom factor that is multiplied by AppPrefs.fontSize to get the text size. It is loaded from
   * preferences in applyVisualPreferences and changed by applyZoom, which returns early when the
   * factor has not changed.
   */
  public float textScale;

  /**
   * Horizontal pan of the content.
   */
  public int panX = 0;

  /**
   * Index of the chapter that is currently displayed.
   */
  private int chapterIndex = -1;

  /**
   * We listen to tap events and process them manually.
   */
  private final TextTouchHandler touchListener;

  /**
   * The contextual menu currently shown.
   */
  private IconPopupMenu contextMenu = null;

  /**
   * True if a contextual menu is shown.
   */
  private boolean menuShown;

  /**
   * The current search state.
   */
  private ChapterSearch searchState = null;

  /**
   * Creates the reading mode screen.
   */
  ReadModeController(int id, MainActivity activity, Verbaliser verbaliser, ViewGroup viewContainer) {
    super(id, activity, verbaliser, viewContainer);
    // This one handler is installed as the touch, click and long-click listener in onLayoutReady.
    this.touchListener = new TextTouchHandler(this);
  }

  /**
   * Show a bookmark to the user.
   *
   * @param activity The activity.
   * @param highlight Highlight data.
   * @param content The content text view.
   * @param segment The location of the highlight.
   * @param index The sentence index.
   */
  private static void showBookmarkSpan(MainActivity activity, Annotation highlight, Spannable content, Segment segment, int index) {
    try {
      ColorSchemeDrawable drawable = new ColorSchemeDrawable(activity, highlight.getType());
      // Span priority 4 sits among this screen's other spans: sleep markers use 5, the spoken
      // sentence 3, the selection 2 and the search match 1, and getSpans returns higher priorities
      // first. INCLUSIVE_EXCLUSIVE lets text inserted at the start of the range join the span, but
      // not text inserted at its end.
      content.setSpan(drawable, segment.start, segment.end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE | (4 << Spanned.SPAN_PRIORITY_SHIFT));
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to show the bookmark at sentence " + index, ex);
    }
  }

  @Override
  public ZoomPanHandler beginZoom(float x, float y) {
    // Returns the ZoomPanHandler span under the touch point so the scroll view can zoom or pan
    // that object; when there is no span, no book or an error, the result is null.
    try {
      MainActivity activity = activityRef.get();

     TextView tv = activity.findViewById(IdRes.contentTextViewResId);
      return getSpanAt(tv, x, y, ZoomPanHandler.class);
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to unhighlight the current selection", ex);
    }
    return null;
  }

  /**
   * Retries the highlighting of the verbalised sentence.
   *
   * @param scrollIntoView Flag indicating whether the sentence should be scrolled into view.
   */
  private void retryVerbalisedHighlight(boolean scrollIntoView) {
    // Posted from the retry branch of highlightVerbalisedSentence; it calls that method again so
    // the layout check runs on a later UI pass.
    highlightVerbalisedSentence(scrollIntoView);
  }

  private void applyVerbalisedHighlight(Spannable content, int start, int end, boolean scrollIntoView, final TextView tv) {
    try {
      // A highlight that is applied gives the full retry budget back to the next highlight
      // attempt.
      layoutRetries = 0;
      // SPAN_MARK_MARK keeps both ends of the span anchored when text is inserted at its edges.
      content.setSpan(sentenceHighlight, start, end, Spanned.SPAN_MARK_MARK | (3 << Spanned.SPAN_PRIORITY_SHIFT));

      if (scrollIntoView) {
        scrollSentenceIntoView(start, end, tv);
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to highlight the verbalised sentence.", ex);
    }
  }

  private void restartChapterDeferred() {
    // Runs on the UI thread from onChapterLoaded and passes true so the rerendered chapter scrolls
    // back to the bookmark.
    restartChapter(true);
  }

  private static void setTextSizePx(TextView _tv, int pxSize) {
    // applyZoom posts this call, so the size change runs on the UI thread ahead of the chapter
    // restart and the scroll restore that are posted after it.
    _tv.setTextSize(pxSize);
  }

  /**
   * Updates the first visible sentence.
   *
   * @param contentTextView The view.
   * @param scrollY Scroll Y location.
   */
  private void saveFirstVisibleSentence(TextView contentTextView, int scrollY) {
    Layout layout = contentTextView.getLayout();
    // With no layout there is no line geometry, so the bookmark stays as it is.
    if (layout == null) return;

    try {
      // get the index of the first visible line
      int index = layout.getLineForVertical(scrollY);
      // A bookmark for a different chapter counts as missing, so the first scroll in a newly shown
      // chapter goes past both early returns.
      boolean hasBookmark = bookmark != null && bookmark.chapter == chapterIndex;

      // Fast path: the top line has not changed since the last save, so the sentence lookup is
      // skipped.
      if (hasBookmark && (index == firstVisibleLine)) return;

      int start = layout.getLineStart(index);
      int end = layout.getLineEnd(index);
      // Picks the first sentence that starts inside the line's character range, or, if none does,
      // the sentence that contains the start of the line.
      int sentence = findSentenceInRange(start, end);

      // Same sentence as the one stored, so nothing is written; firstVisibleLine is not updated on
      // this path, so the next scroll repeats the lookup.
      if (hasBookmark && bookmark.page == sentence) return;

      firstVisibleLine = index;
      bookmark = new Sentence(chapterIndex, sentence);
      // Stored per book directory; onPause, onBookChanged and onLayoutReady read it back to reopen
      // this chapter and sentence.
      AppPrefs.setScrollPos(book.getBookDir(), bookmark.serialize());

      if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) {
        Log.debug("MODE_READ", "First visible sentence is: " + sentence);
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to bookmark first visible sentence.", ex);
    }
  }

  private void scrollToBookmarkSentence(Segment sentence, TextView tv) {
    // Scrolls so that the line holding the sentence's first character is at the top of the view.
    scrollToSentence(sentence.start);
    if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) Log.debug("MODE_READ", "Scrolled to sentence: " + bookmark.page);

    // Check the need for a menu to be shown, after an edit bookmark
    if (showMenuAfterScroll) {
      try {
        // Figure out the position on the screen.
        Layout layout = tv.getLayout();
        // The simple menu is anchored at the end of the sentence's last line. The flag is cleared
        // after showSimpleContextMenu returns, so an exception from the layout lookups here leaves
        // it set for the next scroll.
        int lastLine = layout.getLineForOffset(sentence.end);
        int px = (int) layout.getPrimaryHorizontal(sentence.end);
        int py = layout.getLineTop(lastLine);
        showSimpleContextMenu(tv, px, py);
        showMenuAfterScroll = false;
      } catch (Exception ex) {
        if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) {
          Log.error("MODE_READ", "Failed to show context menu for bookmark " + bookmark.serialize(), ex);
        }
      }
    }
  }

  private static void scrollViewToTop(androidx.appcompat.widget.AppCompatTextView _tv) {
    // Resets the TextView's own internal scroll; the outer ZoomableScrollView position is left
    // unchanged.
    _tv.scrollTo(0, 0);
  }

  /**
   * Tries to return the link Url under a click location.
   *
   * @param tv The text view used to display the book content.
   * @param x the X position of the click/tap.
   * @param y the Y position of the click/tap.
   *
   * @return Link Url or null if no url was found.
   */
  private String findLinkUrlAt(TextView tv, float x, float y) {
    try {
      // Maps the tap to the nearest character offset; a zero-width getSpans range at that offset
      // finds the UrlSpans that cover it.
      int offset = tv.getOffsetForPosition(x, y);

      // If the view's text is not Spannable, the cast throws; the exception is caught and logged,
      // and the method returns null.
      Spannable spannable = (Spannable) tv.getText();
      if (spannable != null) {
        UrlSpan[] spans = spannable.getSpans(offset, offset, UrlSpan.class);
        if (spans != null && spans.length > 0) {
          // When several links overlap at the offset, only the first one returned is used.
          UrlSpan span = spans[0];
          if (span != null) {
            return span.url;
          }
        }
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Cannot find the link at " + x + "," + y, ex);
    }

    // No url found.
    return null;
  }

  /**
   * Loads the images for a chapter.
   *
   * @param chapterIndex  Index of the chapter.
   * @param scale         Scale factor for images.
   * @param panX           The pan in the X direction.
   */
  private void loadImages(int chapterIndex, float scale, int panX) {
    // Without a book there is nothing to render. This is called from renderChapter before the text
    // is set.
    if (book == null) return;

    MainActivity activity = activityRef.get();
    long time1 = System.currentTimeMillis();

    try {
      // Load all images in the chapter
      TextView tv = activity.findViewById(IdRes.contentTextViewResId);
      // Images are sized to the text area inside the padding; before the view is measured this
      // width is zero or less.
      int textWidth = tv.getMeasuredWidth() - tv.getPaddingStart() - tv.getPaddingEnd();
      // The current scale and pan are passed so that images match the zoom state the text is shown
      // at.
      book.renderImages(chapterIndex, textWidth, scale, panX);
    } catch (LowMemoryException ex) {
      String fileType = activity.getString(book.getNoteLabelRes());
      // Low memory gets its own toast. Any other Throwable, including Errors, falls through to the
      // generic failure toast below, and both toasts name the book's note label.
      DialogHelper.showToast(StringIds.imagesOutOfMemory, fileType);
    } catch (Throwable ex) {
      String fileType = activity.getString(book.getNoteLabelRes());
      DialogHelper.showToast(StringIds.imagesLoadFailed, fileType);
    } finally {
      // The timing is logged on every path, whether images loaded or failed.
      if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) {
        Log.debug("MODE_READ", "Images loaded in " + (System.currentTimeMillis() - time1) + "ms. ");
      }
    }
  }

  /**
   * Scrolls the specified sentence into view.
   *
   * @param start The beginning of the sentence.
   * @param end The end of the sentence.
   * @param tv The text view.
   */
  private void scrollSentenceIntoView(int start, int end, TextView tv) {
    try {
      MainActivity activity = activityRef.get();
      Layout layout = tv.getLayout();
      // Converts the character range to pixel rows in the layout: the top of the first line and
      // the bottom of the last line.
      int startLine = layout.getLineForOffset(start);
      int startLineTop = layout.getLineTop(startLine);
      int endLine = layout.getLineForOffset(end);
      int endLineBottom = layout.getLineBottom(endLine);

      ZoomableScrollView scrollView = activity.findViewById(IdRes.scrollViewResId);
      int visibleTop = scrollView.getScrollY();
      // The visible window is the scroll offset plus the scroll view's height, in the same pixel
      // rows as the layout.
      int visibleBottom = visibleTop + scrollView.getHeight();

      // Is any part of the sentence inside the visible area?
      boolean anyChoppedTop = startLineTop <= visibleBottom && endLineBottom >= visibleTop;

      // Does the sentence reach outside the visible area?
      boolean anyChoppedBottom = endLineBottom > visibleBottom || startLineTop < visibleTop;

      // Does the sentence fit in the visible area?
      boolean conditionallySolvable = endLineBottom - startLineTop <= scrollView.getHeight();

      // A visible sentence is only scrolled when it is partly hidden and fits in the visible area.
      if (anyChoppedTop && (!anyChoppedBottom || !conditionallySolvable)) {
        return;
      }
      // Reached when the sentence is wholly off screen, or partly hidden and short enough to fit.
      // Example with a 1000px view scrolled to 2000: a sentence at 2500–2600 is fully visible and
      // stays put; 2900–3100 is cut off but fits, so it scrolls to 2900; 3500–3600 is off screen
      // and scrolls to 3500; 2500–4000 is cut off but taller than the view, so the earlier return
      // leaves the view unchanged.
      scrollView.scrollTo(0, startLineTop);
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to scroll the verbalised sentence into view.", ex);
    }
  }

  /**
   * Listens to key events of the scroll view.
   */
  private boolean handleKeyEvent(View scrollView, int keyCode, KeyEvent event) {
    MainActivity activity = activityRef.get();
    TextView tv = activity.findViewById(IdRes.contentTextViewResId);

    // Trigger menu
    if (event != null && event.getAction() == KeyEvent.ACTION_UP
        && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
      // Enter and centre D-pad trigger the menu on key release only. The menu
      // anchors mid-width, half a line below the scroll top.
      showContextMenu(
          tv,
          tv.getWidth() / 2,
          scrollView.getScrollY() + tv.getLineHeight() / 2,
          null,
          null);
      // Returning true consumes the key so the scroll view does not act on it as well; other keys,
      // and key-down events, return false and pass through.
      return true;
    }
    return false;
  }

  /**
   * Scrolls to the first visible line of a sentence.
   *
   * @param sentence The sentence character offset.
   */
  private void scrollToSentence(int sentence) {
    try {
      MainActivity activity = activityRef.get();

      // Figure out the position on the screen.
      TextView tv = activity.findViewById(IdRes.contentTextViewResId);
      Layout layout = tv.getLayout();
      // The argument is a character offset, not a sentence index; the line that contains it is
      // scrolled to the top.
      int line = layout.getLineForOffset(sentence);
      int min = layout.getLineTop(line);

      ZoomableScrollView sv = activity.findViewById(IdRes.scrollViewResId);
      sv.scrollTo(0, min);
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to scroll the verbalised sentence into view.", ex);
    }
  }

  /**
   * The scroll bookmark affects the visible display. This function will make the user see the specified
   * sentence.
   */
  private void scrollToBookmark() {
    // The bookmark must be set; a missing bookmark is logged as an error and no scroll happens.
    if (bookmark == null) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to scroll to current position, current position was null.");
      return;
    }
    try {
      Book2 book = this.book;
      if (book == null) return;

      Chapter chapter = book.getChapter(chapterIndex);
      if (chapter == null) return;

      List<Segment> sentences = chapter.getSentences();
      // Only a bookmark for the chapter on screen is used, and an empty sentence list leaves
      // nothing to scroll to.
      if (chapterIndex != bookmark.chapter || sentences.isEmpty()) return;

      // bookmark.page holds a sentence index here; an index past the end of the list throws, and
      // the error is logged in the catch below.
      Segment bookmarkSentence = sentences.get(bookmark.page);
      TextView tv = activityRef.get().findViewById(IdRes.contentTextViewResId);
      // Posted so the scroll runs after the text set on this pass has been laid out.
      tv.post(() -> scrollToBookmarkSentence(bookmarkSentence, tv));
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to scroll to current position: " + bookmark.serialize(), ex);
    }
  }

  /**
   * Updates the display to show the selected chapter pages.
   *
   * @param chapter Page to be displayed.
   */
  private void updateChapterView(Chapter chapter) {
    if (this.book == null) return;

    MainActivity activity = activityRef.get();
    androidx.appcompat.widget.AppCompatTextView tv = activity.findViewById(IdRes.contentTextViewResId);

    // A null chapter, as when renderChapter finds no chapter even after clamping, shows empty text
    // but still rebinds the scroll view below.
    if (chapter == null) {
      tv.setText("");
    } else {
      // Reflowable books get sentence text with sleep, bookmark and spoken-sentence spans; other
      // books get the chapter's styled text with none of those spans.
      if (book.getMeta().reflowText) {
        if (chapter.hasText()) {
          SpannableBuilder text;
          // A chapter with isReadable set shows a placeholder built from the note label instead of
          // its text; highlightVerbalisedSentence skips such chapters too.
          if (chapter.isReadable()) {
            String fileType = activity.getString(book.getNoteLabelRes());
            String text1 = activity.getString(StringIds.chapterPlaceholder, fileType, fileType);
            text = new SpannableBuilder(text1);
          } else {
            text = chapter.getText();
          }

          // Before we set the text we should take care of the sleep bookmarks
          showSleepBookmarks(text);

          // Log how long it took to set the text.
          long start = System.currentTimeMillis();

          // Sleep markers were added to the builder just above, so they are already in the text
          // when the view receives it.
          tv.setText(text);
          if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) {
            Log.debug("MODE_READ", "Set text took " + (System.currentTimeMillis() - start) + "ms.");
          }

          // Called after setText and before the bookmark and spoken-sentence highlights that
          // follow, which look up sentence positions in this chapter.
          chapter.parse();

          // Display the highlight bookmarks
          highlightBookmarks();

          // Add the sentence highlights.
          highlightVerbalisedSentence(false);

          // Get the scroll to top
          tv.post(() -> scrollViewToTop(tv));
        } else {
          // A chapter with no text is shown empty with a message, and the book is told about this
          // chapter index through onProgress.
          tv.setText("");
          DialogHelper.showMessage(StringIds.chapterWithoutText);

          book.onProgress(chapterIndex);
        }
      } else {
        tv.setText(chapter.getStyledText());
      }
    }

    ZoomableScrollView sv = activity.findViewById(IdRes.scrollViewResId);
    // Every path, including the null chapter, ends by binding this controller to the scroll view's
    // pages.
    sv.bindPages(this);
  }

  /**
   * Creates and shows a context menu.
   *
   * @param tv Text view on which the context menu is shown.
   * @param x X position.
   * @param y Y position.
   * @param imgSrc Image Source
   * @param linkUrl Optional link Url.
   */
  private void showContextMenu(TextView tv, float x, float y, String imgSrc, String linkUrl) {
    try {
      MainActivity activity = activityRef.get();

      // The menu is attached to the layout root view, and showAt later places it at the tap
      // coordinates.
      View menuAnchor = activity.findViewById(IdRes.liteLayout);
      MenuItemHandler handler = new MenuItemHandler();
      // A new handler for each menu holds the image or link target for that menu only.
      contextMenu = IconPopupMenu.create(menuAnchor, handler, new MenuDismissHandler())
          .addItem(contextCastResId, StringIds.menuReadFromHere, DrawableRes.icReadFromHere);
      // Image and link items exclude each other: an image under the tap suppresses the link item.
      // Each is offered only when its open-on-tap preference is off, matching onContentClick,
      // which opens them directly when the preference is on.
      if (imgSrc != null) {
        if (!AppPrefs.isOpenImageViewerOnTap()) {
          handler.addMenuLabel(contextmenuOpenImage, imgSrc);
          contextMenu.addItem(contextmenuOpenImage, StringIds.menuOpenImage, DrawableRes.icOpenImage);
        }
      } else if (linkUrl != null && !AppPrefs.isFollowLinksOnTap()) {
        handler.addMenuLabel(contextmenuOpenLink, linkUrl);
        contextMenu.addItem(contextmenuOpenLink, StringIds.menuOpenLink, DrawableRes.icOpenLink);
      }
      contextMenu.addItem(contextEditBookmarkResId, StringIds.menuEditBookmark, DrawableRes.icEditBookmark)
          .addItem(contextAddPhonemeResId, StringIds.menuEditPronunciation, DrawableRes.icEditPronunciation)
          .addItem(contextCopySentenceResId, StringIds.menuCopySentence, DrawableRes.icCopy)
          .addItem(contextToolboxResId, StringIds.menuTranslate, DrawableRes.icTranslate);

      // Check if pronunciation customisation is enabled for the engine.
      boolean createContextMenu = verbaliser != null && verbaliser.isEngineInitialized();
      if (createContextMenu) {
        contextMenu.addItem(contextRemPhonemeResId, StringIds.menuRemovePronunciation, DrawableRes.icRemovePronunciation);
      }
      int soLbl, soIcon;
      // The full-screen item's label and icon name the action that toggling from the current state
      // will take.
      if (activity.isFullScreen()) {
        soLbl = StringIds.menuExitFullScreen;
        soIcon = DrawableRes.icExitFullScreen;
      } else {
        soLbl = StringIds.menuEnterFullScreen;
        soIcon = DrawableRes.icEnterFullScreen;
      }
      contextMenu.addItem(contextmenuFullscreen, soLbl, soIcon);

      // include the audio on/off button only if the book supports audio.
      if (book != null && book.supportsAudio()) {
        // The audio item is added only when the book supports audio; its label and icon depend on
        // whether the book reflows text.
        int audioLbl;
        int audioIcon;
        if (book.getMeta().reflowText) {
          audioLbl = StringIds.menuAudioReading;
          audioIcon = DrawableRes.icAudioReading;
        } else {
          audioLbl = StringIds.menuAudioComic;
          audioIcon = DrawableRes.icAudioComic;
        }
        contextMenu.addItem(contextmenuToggleAudio, audioLbl, audioIcon);
      }
      // Needed to ensure the correct behaviour of contextual triggers.
      menuShown = true;

      // Highlight selected sentence
      int charIdx = tv.getOffsetForPosition(x, y);
      // highlightSelection sets sentenceIndex, which every menu action reads, so it runs before
      // the menu is shown. menuShown, set just above, stops refreshHighlights from auto-scrolling
      // while the menu is open.
      highlightSelection(charIdx);

      // The idle fab is set while the menu is open; MenuDismissHandler sets the playing fab again
      // on dismiss.
      activity.applyIdleFab();
      contextMenu.showAt(x, y);
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Context menu produced an exception", ex);
    }
  }

  /**
   * Creates and shows a context menu.
   *
   * @param tv Text view on which the context menu is shown.
   * @param x X position.
   * @param y Y position.
   */
  private void showSimpleContextMenu(TextView tv, float x, float y) {
    try {
      MainActivity activity = activityRef.get();
      View menuAnchor = activity.findViewById(IdRes.liteLayout);
      MenuItemHandler handler = new MenuItemHandler();
      // Same setup as showContextMenu but with only the read-from-here item;
      // scrollToBookmarkSentence uses it after an edited bookmark has been scrolled to.
      contextMenu = IconPopupMenu.create(menuAnchor, handler, new MenuDismissHandler())
          .addItem(contextCastResId, StringIds.menuReadFromHere, DrawableRes.icReadFromHere);

      // Needed to ensure the correct behaviour of contextual triggers.
      menuShown = true;

      // Highlight selected sentence
      int charIdx = tv.getOffsetForPosition(x, y);
      highlightSelection(charIdx);

      activity.applyIdleFab();
      contextMenu.showAt(x, y);
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Context menu produced an exception", ex);
    }
  }

  /**
   * Announces the title of the displayed chapter or page.
   *
   * @param current The chapter.
   */
  private void announceChapterTitle(Chapter current) {
    // PageChapter instances are announced as pages and all other chapters as chapters.
    if (current instanceof PageChapter) {
      DialogHelper.showMessage(StringIds.announcePage, current.getTitle());
    } else {
      DialogHelper.showMessage(StringIds.announceChapter, current.getTitle());
    }
  }

  /**
   * Removes the selection and search highlights.
   */
  private void unhighlightSelection() {
    try {
      MainActivity activity = activityRef.get();
      TextView tv = activity.findViewById(IdRes.contentTextViewResId);
      Spannable content = (Spannable) tv.getText();
      // Removal works by object identity, and removing a span that is not attached has no effect.
      // The spoken-sentence span and the bookmark drawables stay.
      content.removeSpan(selectionHighlight);
      content.removeSpan(searchHighlight);
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to unhighlight the current selection", ex);
    }
  }

  /**
   * Adds the sleep bookmark indicators to the text content.
   */
  private void showSleepBookmarks(SpannableBuilder text) {
    // Sleep markers apply only to reflowable books; for other books the builder keeps whatever
    // spans it already has.
    if (book == null || !book.getMeta().reflowText) return;

    MainActivity activity = activityRef.get();

    // Remove previous bookmark spans to avoid duplicates
    text.removeSpansByType(SleepBookmarkSpan.class);

    // Old sleep spans have already been removed at this point, so turning the preference off
    // clears them on the next render.
    if (!AppPrefs.isShowSleepStarts()) {
      if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) {
        Log.debug("MODE_READ", "Sleep bookmarks should be hidden.");
      }
      return;
    }

    // Notes are filtered to the displayed chapter. A failure on one note, including a position
    // past the text end, is logged and the loop moves on to the next note.
    for (Annotation annotation : book.getSleepNotes()) {
      try {
        if (chapterIndex != annotation.bookmark.chapter) continue;

        Segment pageSentence = book.getPositionPage(annotation.bookmark);
        if (pageSentence == null) {
          if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) {
            Log.debug("MODE_READ", "Won't show sleep bookmark, no sentence at " + annotation.bookmark.serialize());
          }
          continue;
        }

        // The marker covers one character at the sentence start, moved past a leading newline so
        // it falls on visible text; a sentence starting at 120 with a newline there gets the span
        // on 121–122.
        int pos1 = pageSentence.start;
        // Skip a leading line break.
        if (text.charAt(pos1) == '\n') {
          pos1++;
        }
        SleepBookmarkSpan d = new SleepBookmarkSpan(activity, annotation.getNote());
        // Priority 5 is the highest among this screen's spans.
        text.setSpan(d, pos1, pos1 + 1, Spanned.SPAN_MARK_MARK | (5 << Spanned.SPAN_PRIORITY_SHIFT));
      } catch (Exception ex) {
        if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to show the sleep bookmark at " + annotation.bookmark, ex);
      }
    }
  }

  /**
   * Dismisses the contextual menu.
   */
  private void dismissContextMenu() {
    if (contextMenu != null) {
      // Dismiss failures are ignored; the field is cleared either way, so a second call does
      // nothing.
      try {
        contextMenu.dismiss();
      } catch (Exception ignored) {
      }
    }
    contextMenu = null;
  }

  /**
   * Copies the whole sentence around the selection char index to the clipboard.
   */
  private void copySentenceToClipboard() {
    try {
      MainActivity activity = activityRef.get();
      ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        // Copies the sentence at sentenceIndex, as set by the last highlightSelection, which may
        // differ from the sentence being spoken; "Evie" is the clip label.
        clipboard.setPrimaryClip(ClipData.newPlainText("Evie", getCurrentSentenceText()));
      }
    } catch (Exception e) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to copy sentence to clipboard.", e);
    }
  }

  /**
   * Builds a new search over one chapter's text. It throws rather than returning null, so a
   * missing book or chapter lands in the caller's catch and is logged.
   */
  private ChapterSearch loadSearchState(int current) throws Exception {
    Book2 book = this.book;
    if (book == null) {
      throw new Exception("Failed no book open.");
    }
    Chapter chapter = book.getChapter(current);
    if (chapter == null) {
      throw new Exception("Failed to get current chapter.");
    }
    return new ChapterSearch(current, chapter.getText());
  }

  private void openChapter(int current) {
    // Opening a chapter this way always asks for a scroll to the bookmark once rendered.
    loadChapter(current, true);
  }

  /**
   * Loads the specified chapter.
   *
   * @param current     Chapter to be loaded.
   * @param scrollToCurrent If true, then the display will be scrolled to the current position.
   */
  private void loadChapter(int current, boolean scrollToCurrent) {
    if (book == null) return;
    try {
      final MainActivity activity = activityRef.get();
      final TextView tv = activity.findViewById(IdRes.contentTextViewResId);
      // Only a change of chapter triggers a full render. chapterIndex is set now so calls that
      // arrive before the posted render already see the new index, and prev is captured so
      // renderChapter can release the old chapter. For the same chapter, only the scroll and
      // highlights are refreshed on a posted pass.
      if (chapterIndex != current) {
        dismissContextMenu();
        int prev = chapterIndex;
        chapterIndex = current;
        tv.post(() -> renderChapter(prev, current, scrollToCurrent));
      } else {
        // Scroll to the bookmark sentence
        tv.post(() -> refreshAfterLayout());
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) {
        Log.error("MODE_READ", "Got an error trying to display the chapter.", ex);
      }
    }
  }

  /**
   * Displays a chapter after it has been selected.
   *
   * @param previous The previously displayed chapter, or -1.
   * @param current The chapter to display.
   * @param scrollToCurrent If true, then the display will be scrolled to the current position.
   */
  private void renderChapter(int previous, int current, boolean scrollToCurrent) {
    try {
      // Reads the chapterIndex field, not current. An index with no chapter is clamped by the book
      // and the field is updated to the clamped value.
      Chapter chapter = book.getChapter(chapterIndex);
      if (chapter == null) {
        chapterIndex = book.clampChapter(chapterIndex);
        chapter = book.getChapter(chapterIndex);
      }
      if (chapter == null) {
        updateChapterView(null);
        return;
      }
      if (previous != -1) {
        // The previous chapter is released only after a new chapter has been found; -1 means
        // nothing was shown before.
        book.releaseChapter(previous);
      }
      // Images are rendered before the text is set.
      loadImages(current, textScale, panX);
      updateChapterView(chapter);
      // A pending search match in this chapter takes precedence over the bookmark scroll, and the
      // chapter title is announced.
      if (isSearchResultInChapter()) {
        announceChapterTitle(chapter);
        highlightSearchedSentence();
      } else if (scrollToCurrent) {
        scrollToBookmark();
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) {
        Log.error("MODE_READ", "Got an error trying to display the chapter.", ex);
      }
    }
  }

  private void refreshAfterLayout() {
    // Same-chapter refresh: scroll back to the bookmark, then lay the bookmark and spoken-sentence
    // highlights over the existing text.
    scrollToBookmark();
    highlightBookmarks();
    highlightVerbalisedSentence(false);
  }

  private boolean isSearchResultInChapter() {
    ChapterSearch search = this.searchState;
    // True only when a match exists and it belongs to the chapter on screen.
    return search != null && search.hasMatch() && searchState.getChapterIndex() == chapterIndex;
  }

  private void openCurrentChapter() {
    if (book == null) return;
    openChapter(book.getChapterIndex());
  }

  void clearSearchState() {
    searchState = null;
  }

  void searchForward(String phrase) {
    if (book == null) return;
    try {
      // The search state is created on first use for the chapter on screen and kept for later
      // calls until clearSearchState drops it.
      if (searchState == null) {
        searchState = loadSearchState(chapterIndex);
      }
      boolean found = searchState.findForward(phrase);
      if (found) {
        highlightSearchedSentence();
      } else {
        // With no match left in the current state, each later chapter is tried in turn; at chapter
        // 3 of 6 it tries chapters 4 and 5. The first hit becomes the search state and a bookmark
        // at its first sentence, and openChapter renders it, where renderChapter highlights the
        // match.
        for (int i = chapterIndex; i < book.getChapterCount() - 1; i++) {
          ChapterSearch search = loadSearchState(i + 1);
          if (search.findForward(phrase)) {
            searchState = search;
            bookmark = new Sentence(i + 1, 0);
            AppPrefs.setScrollPos(book.getBookDir(), bookmark.serialize());

            openChapter(i + 1);

            return;
          }
        }
        // Reached the end of the book without a match.
        DialogHelper.showMessage(StringIds.searchNoMoreResults);
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Cannot search.", ex);
    }
  }

  void searchBackward(String phrase) {
    if (book == null) return;
    try {
      if (searchState == null) {
        searchState = loadSearchState(chapterIndex);
      }
      boolean found = searchState.findBackward(phrase);
      if (found) {
        highlightSearchedSentence();
      } else {
        // Backward counterpart: at chapter 3 it tries chapters 2, 1 and 0. On a miss in every
        // chapter, the old search state is kept and a message is shown.
        for (int i = chapterIndex; i > 0; i--) {
          ChapterSearch search = loadSearchState(i - 1);
          if (search.findBackward(phrase)) {
            searchState = search;
            bookmark = new Sentence(i - 1, 0);
            AppPrefs.setScrollPos(book.getBookDir(), bookmark.serialize());

            openChapter(i - 1);

            return;
          }
        }
        // Reached the beginning of the book without a match.
        DialogHelper.showMessage(StringIds.searchNoMoreResults);
      }
    } catch (Exception ex) {

      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Cannot search.", ex);
    }
  }

  /**
   * Linear scan for the first sentence whose end is at or after charIdx. With sentence ends 10, 25
   * and 40, offset 25 gives 1, 26 gives 2 and 90 gives the last index, 2; with no book, chapter or
   * sentences the result is 0.
   */
  private int findSentenceIndex(int charIdx) {
    Book2 book = this.book;
    if (book == null) return 0;

    Chapter chapter = book.getChapter(chapterIndex);
    if (chapter == null) return 0;

    List<Segment> sentences = chapter.getSentences();
    int len = sentences.size();
    for (int i = 0; i < len; i++) {
      Segment sentence = sentences.get(i);
      if (sentence.end >= charIdx) return i;
    }

    return Math.max(0, len - 1);
  }

  /**
   * Returns the first sentence that starts inside the inclusive range [start, end]. If none starts
   * on that line, as when the line lies inside a long sentence, it falls back to the sentence
   * covering start through findSentenceIndex.
   */
  private int findSentenceInRange(int start, int end) {
    Book2 book = this.book;
    if (book == null) return 0;

    Chapter chapter = book.getChapter(chapterIndex);
    if (chapter == null) return 0;

    List<Segment> sentences = chapter.getSentences();
    int len = sentences.size();
    for (int i = 0; i < len; i++) {
      Segment sentence = sentences.get(i);
      if (sentence.start < start) continue;
      if (sentence.start > end) continue;

      return i;
    }
    return findSentenceIndex(start);
  }

  /**
   * Returns an empty string when there is no book or chapter, so the copy and translate actions
   * still get a string.
   */
  private String getCurrentSentenceText() {
    Book2 book = this.book;
    if (book == null) return "";

    Chapter chapter = book.getChapter(chapterIndex);
    if (chapter == null) return "";

    return chapter.getSentenceText(sentenceIndex);
  }

  /**
   * A missing book, chapter or index yields 0 instead of throwing; getSentenceStart below does the
   * same.
   */
  private int getSentenceEnd(int sentenceIndex) {
    try {
      return book.getChapter(chapterIndex).getSentences().get(sentenceIndex).end;
    } catch (Exception ignored) {
    }
    return 0;
  }

  private int getSentenceStart(int sentenceIndex) {
    try {
      return book.getChapter(chapterIndex).getSentences().get(sentenceIndex).start;
    } catch (Exception ignored) {
    }
    return 0;
  }

  private void highlightSearchedSentence() {
    try {
      int start = searchState.getStart();
      int end = searchState.getEnd();
      MainActivity activity = activityRef.get();
      TextView tv = activity.findViewById(IdRes.contentTextViewResId);
      Spannable spannable = (Spannable) tv.getText();
      if (spannable == null) return;

      // Check if we can do the highlight or we are still in layout
      if (spannable.length() >= end && tv.getLayout() != null && !tv.isInLayout()) {
        tv.post(() -> applySearchHighlight(spannable, start, end, tv));
      } else {
        if (layoutRetries++ < 10) {
          tv.post(this::highlightSearchedSentence);
          if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) Log.debug("MODE_READ", "TextView is still in layout phase, will retry");
        } else {
          if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "TextView is still in layout phase, giving up.");
        }
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to highlight the searched sentence.", ex);
    }
  }

  private void applySearchHighlight(Spannable content, int start, int end, TextView tv) {
    try {
      layoutRetries = 0;
      // Priority 1, the lowest of this screen's highlight spans. Each match applied here is passed
      // to scrollSentenceIntoView.
      content.setSpan(searchHighlight, start, end, Spanned.SPAN_MARK_MARK | (1 << Spanned.SPAN_PRIORITY_SHIFT));
      scrollSentenceIntoView(start, end, tv);
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to highlight the searched sentence.", ex);
    }
  }

  /**
   * Posted from highlightBookmarks so each removal is queued ahead of the new bookmark spans.
   */
  private static void removeBookmarkSpan(Spannable spannable, ColorSchemeDrawable span) {
    spannable.removeSpan(span);
  }

  /**
   * Loads the highlight bookmarks.
   */
  private void highlightBookmarks() {
    try {
      Book2 book = this.book;
      // Bookmark drawables are shown only for reflowable books.
      if (book == null || !book.getMeta().reflowText) return;

      MainActivity activity = activityRef.get();
      TextView contentTextView = activity.findViewById(IdRes.contentTextViewResId);
      Spannable content = (Spannable) contentTextView.getText();
      int count = content.length();

      // Remove previous bookmark spans to avoid duplicates
      ColorSchemeDrawable[] drawables = content.getSpans(0, count, ColorSchemeDrawable.class);
      // Removals and additions are both posted, and posts to one view run in order, so old
      // drawables are removed before the new ones are attached.
      for (ColorSchemeDrawable d : drawables) {
        contentTextView.post(() -> removeBookmarkSpan(content, d));
      }

      Map<Integer, Annotation> chapterHighlights = book.getNotesForChapter(chapterIndex);
      for (Map.Entry<Integer, Annotation> entry : chapterHighlights.entrySet()) {
        try {
          Annotation highlight = entry.getValue();
          // Notes whose position has no sentence are skipped.
          Segment sentence = book.getPositionPage(highlight.bookmark);
          if (sentence == null) continue;

          // -1 is passed as the index, which showBookmarkSpan uses only in its log message.
          contentTextView.post(() -> showBookmarkSpan(activity, highlight, content, sentence, -1));
        } catch (Exception ex) {
          if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to show the bookmark at sentence " + -1, ex);
        }
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to highlight bookmarks.", ex);
    }
  }

  /**
   * Highlight the current selection (the sentence around the clicked char position).
   *
   * @param charIdx index of click as reported by the touch listener.
   */
  private void highlightSelection(int charIdx) {
    MainActivity activity = activityRef.get();
    TextView tv = activity.findViewById(IdRes.contentTextViewResId);
    Spannable content = (Spannable) tv.getText();
    if (content == null) return;

    // sentenceIndex is set even when the highlight below cannot be applied, so menu actions still
    // target the tapped sentence.
    sentenceIndex = findSentenceIndex(charIdx);
    int start = getSentenceStart(sentenceIndex);
    int end = getSentenceEnd(sentenceIndex);

    // Check if we can do the highlight or we are still in layout
    if (content.length() >= end && tv.getLayout() != null && !tv.isInLayout()) {
      try {
        // Priority 2 sits above the search match and below the spoken sentence.
        content.setSpan(selectionHighlight, start, end, Spanned.SPAN_MARK_MARK | (2 << Spanned.SPAN_PRIORITY_SHIFT));
      } catch (Exception ex) {
        if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to highlight the selection around char index " + charIdx, ex);
      }
    } else {
      // Unlike the search and spoken-sentence highlights, this one is not retried.
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "TextView is still in layout phase or UI is out of sync with verbaliser");
    }
  }

  private void refreshHighlights() {
    // Auto-scroll follows the spoken sentence only while no context menu is open, so the view does
    // not move under the menu.
    highlightVerbalisedSentence(AppPrefs.isAutoScroll() && !menuShown);
  }

  /**
   * Attempts to highlight the current sentence.
   *
   * @param scrollIntoView Flag indicating whether the sentence should be scrolled into view.
   */
  private void highlightVerbalisedSentence(boolean scrollIntoView) {
    // Only the chapter that the book is reading gets the spoken highlight; while the user browses
    // another chapter, none is shown.
    if (book == null || chapterIndex != book.getChapterIndex()) return;

    Chapter chapter = book.getChapter(chapterIndex);
    if (chapter == null || chapter.isReadable()) return;

    try {
      // The page start and end are used directly as character offsets into the displayed text, and
      // the layout check requires the text to reach the end offset.
      int start = book.getPageStart();
      int end = book.getPageEnd();
      TextView contentTextView = activityRef.get().findViewById(IdRes.contentTextViewResId);
      Spannable text = (Spannable) contentTextView.getText();

      // Check if we can do the highlight or we are still in layout
      if (text != null && text.length() >= end && contentTextView.getLayout() != null && !contentTextView.isInLayout()) {
        // Even when the layout is ready, the apply step is posted, so it runs after view work
        // already queued.
        contentTextView.post(() -> applyVerbalisedHighlight(text, start, end, scrollIntoView, contentTextView));
      } else {
        if (layoutRetries++ < 10) {
          contentTextView.post(() -> retryVerbalisedHighlight(scrollIntoView));
          if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) Log.debug("MODE_READ", "TextView is still in layout phase, will retry");
        } else {
          if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "TextView is still in layout phase, giving up.");
        }
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to highlight the verbalised sentence.", ex);
    }
  }

  /**
   * Generic span lookup at a tap point: returns the first span of the given type that covers the
   * nearest character, or null when none does, when no book is open, or on any error. getSpans has
   * already filtered by type, which is what the unchecked cast relies on.
   */
  private <T> T getSpanAt(TextView tv, float x, float y, Class<T> type) {
    try {
      int charIdx = tv.getOffsetForPosition(x, y);
      Spannable spannable = (Spannable) tv.getText();
      if (spannable != null) {
        Object[] spans = spannable.getSpans(charIdx, charIdx, type);

        // Respond to the first span at the click location.
        if (book == null || spans == null || spans.length <= 0) {
          if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) {
            Log.debug("MODE_READ", "Cannot find an ImageSpan at the click location.");
          }
          return null;
        }
        return (T) spans[0];
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Image click produced an exception", ex);
    }
    return null;
  }

  /**
   * Handles a tap on the book content: opens an image or a link, or shows the context menu.
   */
  void onContentClick(TextView tv, float x, float y) {
    if (book == null) return;

    // An image under the tap opens the viewer at once when that preference is on and the span has
    // a source; otherwise its source is passed on to the menu.
    ImageSpan imageSpan = getSpanAt(tv, x, y, ImageSpan.class);
    String imgSrc;
    if (imageSpan != null) {
      imgSrc = imageSpan.getSource();
      if (AppPrefs.isOpenImageViewerOnTap() && imgSrc != null) {
        MainActivity activity = activityRef.get();
        new ImageDialog(activity, imgSrc, book).show();
        return;
      }
    } else {
      imgSrc = null;
    }

    String linkUrl = findLinkUrlAt(tv, x, y);
    boolean appLink = false;
    try {
      // Links with the "evie" scheme count as app links. A null linkUrl makes the URI constructor
      // throw, which leaves appLink false.
      appLink = "evie".equals(new URI(linkUrl).getScheme());
    } catch (Exception ignored) {
    }
    // Evaluates as (not an app link and follow-on-tap off) or no link. App links are therefore
    // always followed, other links only with the preference on, and a tap without a link shows the
    // menu.
    if (!appLink && !AppPrefs.isFollowLinksOnTap() || linkUrl == null) {
      showContextMenu(tv, x, y, imgSrc, linkUrl);
      return;
    }
    MainActivity activity = activityRef.get();
    new ClickableLinkHandler().handleClickableLink(activity, linkUrl);
  }

  /**
   * Handles a long press on the book content by showing the context menu.
   */
  void onContentLongClick(TextView tv, float x, float y) {
    if (book == null) return;

    // A long press always shows the full menu, even when an open-on-tap preference is on;
    // showContextMenu still decides from those preferences which image and link items appear.
    ImageSpan imageSpan = getSpanAt(tv, x, y, ImageSpan.class);
    showContextMenu(tv, x, y, imageSpan != null ? imageSpan.getSource() : null, findLinkUrlAt(tv, x, y));
  }

  /**
   * Shows the given chapter, moving the scroll bookmark to it.
   *
   * @param index Index of the chapter.
   */
  void jumpToChapter(int index) {
    Book2 book = this.book;
    if (book == null) return;

    // The bookmark moves only when it points to a different chapter: to the book's reading
    // position if the target is the chapter being read, otherwise to the target's first sentence.
    // A null bookmark stays null.
    if (bookmark != null && bookmark.chapter != index) {
      bookmark = book.getChapterIndex() == index ? book.getPosition() : new Sentence(index, 0);
      AppPrefs.setScrollPos(book.getBookDir(), bookmark.serialize());
    }
    openChapter(index);
  }

  /**
   * Forces the current chapter to be displayed again.
   *
   * @param scrollToCurrent If true, then the display will be scrolled to the current position.
   */
  void restartChapter(boolean scrollToCurrent) {
    Book2 book = this.book;
    if (book == null) return;

    int current = chapterIndex;
    // Setting chapterIndex to -1 makes loadChapter see a change and render again; the -1 also
    // becomes prev there, so renderChapter releases nothing.
    chapterIndex = -1;
    try {
      Chapter chapter = book.getChapter(current);
      if (chapter != null) {
        // The cached styled text is dropped before the chapter is loaded again; a failure here
        // does not stop the reload.
        chapter.clearStyledText();
      }
    } catch (Exception ignored) {
    }
    loadChapter(current, scrollToCurrent);
  }

  @SuppressLint("WrongConstant")
  public void applyVisualPreferences() {
    try {
      MainActivity activity = activityRef.get();

      JustifiedTextView tv = activity.findViewById(IdRes.contentTextViewResId);
      // beginUpdate and endUpdate bracket every change, and the finally block makes sure endUpdate
      // and invalidate run even when a step throws.
      tv.beginUpdate();
      try {
        // The three highlight spans are rebuilt from the current colour resources each time
        // preferences are applied.
        selectionHighlight = new TwoColorSpan(
            activity.getColor(ColorRes.selectionBackground),
            activity.getColor(ColorRes.readingText));

        sentenceHighlight = new TwoColorSpan(
            activity.getColor(ColorRes.sentenceBackground),
            activity.getColor(ColorRes.readingText));

        searchHighlight = new TwoColorSpan(
            activity.getColor(ColorRes.searchBackground),
            activity.getColor(ColorRes.searchText));

        View root = activity.findViewById(IdRes.mainLayout);
        root.setBackgroundColor(AppPrefs.getReadingModeBgColor(activity.getColor(ColorRes.readingBackground)));
        tv.setTextColor(AppPrefs.getReadingModeFgColor(activity.getColor(ColorRes.readingText)));
        try {
          tv.setTypeface(Typeface.create(AppPrefs.getFontFamily(), Typeface.NORMAL));
        } catch (Throwable ex) {
          if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) {
            Log.error("MODE_READ", "Cannot change the typeface.", ex);
          }
        }
        this.textScale = AppPrefs.getScaleFactor();
        this.panX = AppPrefs.getPanX();

        // Example: fontSize 18 with textScale 1.5 gives 27; the cast truncates, so 1.25 gives 22.
        int textSizePx = (int) (AppPrefs.fontSize * textScale);

        tv.setTextSize(textSizePx);

        // Justification can only be set on API 26 and above; older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          tv.setJustificationMode(AppPrefs.isJustifyText() ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        }
        float lineSpacing = AppPrefs.lineSpacing - 1;
        // lineSpacing is a multiplier preference: the extra spacing is (lineSpacing − 1) times the
        // font's recommended line height, so 1.5 with a 40px height adds 20px and 1.0 adds none.
        tv.setLineSpacing(lineSpacing * tv.getPaint().getFontMetricsInt(null), 1);
      } finally {
        tv.endUpdate();
        tv.invalidate();
      }
    } catch (Throwable ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to set visual preferences in reading mode.", ex);
    }
  }

  @Override
  public void onChapterChanged() {
    if (book == null) return;

    MainActivity activity = activityRef.get();
    if (activity != null) {
      // Follows the book's reading position: the bookmark is replaced and saved, then
      // runOnUiThread opens the chapter on the UI thread, whatever thread this is called from.
      bookmark = book.getPosition();
      AppPrefs.setScrollPos(book.getBookDir(), bookmark.serialize());

      activity.runOnUiThread(() -> openCurrentChapter());
    }
  }

  @Override
  public boolean hasPrevious() {
    return book != null && chapterIndex > 0;
  }

  @Override
  public Layout getTextLayout() {
    try {
      MainActivity activity = activityRef.get();
      TextView tv = activity.findViewById(IdRes.contentTextViewResId);
      Layout layout = tv.getLayout();
      // Check if the layout is ready
      if (tv.getLayout() != null && !tv.isInLayout()) {
        return layout;
      } else {
        if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "TextView is still in layout phase.");
        return null;
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to get the text layout for the book content.", ex);
      return null;
    }
  }

  @Override
  public String getPreviousTitle() {
    if (book != null) {
      Chapter ch = book.getChapter(chapterIndex - 1);
      if (ch != null) {
        // The title is shortened by BookSession.truncate with a limit of 20 and framed by arrows;
        // with no previous chapter the result is an empty string.
        String label = BookSession.truncate(ch.getTitle(), 20);
        return "▲  " + label + "  ▲";
      }
    }
    return "";
  }

  @Override
  public float getZoomScale() {
    return this.textScale;
  }

  @Override
  public void nextPage() {
    if (book == null) return;
    int next = chapterIndex + 1;
    Chapter ch = book.getChapter(next);
    if (ch != null) {
      // Moves through the activity's setReaderPosition instead of loading the chapter here; past
      // the last chapter nothing happens.
      activityRef.get().setReaderPosition(next);
    }
  }

  @Override
  public String getNextTitle() {
    if (book != null) {
      Chapter ch = book.getChapter(chapterIndex + 1);
      if (ch != null) {
        String label = BookSession.truncate(ch.getTitle(), 20);
        return "▼  " + label + "  ▼";
      }
    }
    return "";
  }

  @Override
  public boolean hasNext() {
    // chapterIndex must be below the last valid index; -1 before any chapter is shown also counts
    // as having a next chapter.
    return book != null && chapterIndex < book.getChapterCount() - 1;
  }

  @Override
  public TextView getTextView() {
    try {
      MainActivity activity = activityRef.get();
      return activity.findViewById(IdRes.contentTextViewResId);
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Cannot find the bookContent textview.", ex);
    }
    return null;
  }

  @Override
  public int getPanX() {
    return this.panX;
  }

  @Override
  int getLayoutId() {
    return LayoutIds.readMode;
  }

  @Override
  public void applyZoom(float scaleFactor, int panX) {
    try {
      // Reflowable text only scales, so a pan change alone is ignored there; for other books a
      // change of either scale or pan triggers the rerender.
      boolean sentenceMode = book != null && book.getMeta().reflowText;
      if (sentenceMode) {
        if (this.textScale == scaleFactor) {
          if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) {
            Log.debug("MODE_READ", "Scale factor unchanged.");
          }
          return;
        }
        this.textScale = scaleFactor;
      } else {
        if (this.textScale == scaleFactor && this.panX == panX) {
          if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) {
            Log.debug("MODE_READ", "Scale factor and panX unchanged.");
          }
          return;
        }
        this.textScale = scaleFactor;
        this.panX = panX;
      }

      MainActivity activity = activityRef.get();
      TextView contentTextView = activity.findViewById(IdRes.contentTextViewResId);
      ZoomableScrollView sv = activity.findViewById(IdRes.scrollViewResId);
      int scrollY = sv.getScrollY();

      // Remember the first visible line and how far it is scrolled.
      Layout textLayout = contentTextView.getLayout();
      // Before the size change, the top line is recorded by its first character, along with how
      // far into it the view is scrolled, so the same text can be found again in the new layout.
      int scaleEndLine = textLayout.getLineForVertical(scrollY);
      int scaleEndLineTop = textLayout.getLineTop(scaleEndLine);
      int scaleEndLineHeight = textLayout.getLineBottom(scaleEndLine) - scaleEndLineTop;
      int scaleEndLineStart = textLayout.getLineStart(scaleEndLine);
      // Example: line top 800, height 40 and scrollY 810 give a fraction of 0.25.
      float lineScrollPercentage = (float) (scrollY - scaleEndLineTop) / scaleEndLineHeight;

      if (Log.isLoggable("MODE_READ", android.util.Log.INFO)) {
        Log.info("MODE_READ", "ScaleEnd: "
            + "lineTop=" + scaleEndLineTop + ", " + "lineHeight=" + scaleEndLineHeight + ", "
            + "lineScrollPercentage:" + lineScrollPercentage);
      }

      // Update the text size on the UI thread.
      final int textSize = (int) (AppPrefs.fontSize * scaleFactor);
      // The size change and the chapter restart are both posted to the view and run in that order,
      // ahead of the restore runnable posted below.
      contentTextView.post(() -> setTextSizePx(contentTextView, textSize));

      restartChapter(false);

      // Restore the scroll position to the line that was at the top before scaling.
      contentTextView.post(new Runnable() {
        @Override
        public void run() {
          try {
            Layout layout = contentTextView.getLayout();
            // Update only if the layout ready.
            if (layout != null && !contentTextView.isInLayout()) {
              layoutRetries = 0;
              int line = layout.getLineForOffset(scaleEndLineStart);
              int lineTop = layout.getLineTop(line);
              int lineHeight = layout.getLineBottom(line) - lineTop;

              // After scaling, if that character's line now has top 1200 and height 60, the view
              // scrolls to 1200 + 0.25 × 60 = 1215.
              int newScrollY = (int) (lineTop + lineScrollPercentage * lineHeight);
              sv.scrollTo(0, newScrollY);

              if (Log.isLoggable("MODE_READ", android.util.Log.DEBUG)) {
                Log.debug("MODE_READ", "ScaleEnd: " + "newLineTop=" + lineTop + ", " + "newLineHeight=" + lineHeight + ", "
                    + "scaleFactor:" + scaleFactor);
              }
            } else {
              int attempt = layoutRetries++;
              if (attempt < 10) {
                if (Log.isLoggable("MODE_READ", android.util.Log.INFO)) Log.info("MODE_READ", "ScaleEnd: contentTextView was still in layout, will retry.");
                // Reposts the same runnable, which keeps the recorded line and fraction, until the
                // shared retry budget runs out.
                contentTextView.post(this);
              } else {
                if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "ScaleEnd: contentTextView was still in layout, giving up.");
              }
            }
          } catch (Exception ex) {
            if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) {
              Log.error("MODE_READ", "Got an error trying to update the chapter display after scaling.", ex);
            }
          }
        }
      });
      // Dialogs get the same scale and pan as the text.
      DialogHelper.applyScale(activity, scaleFactor, panX);
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) {
        Log.error("MODE_READ", "Got an error trying to update the chapter display after scaling.", ex);
      }
    }
  }

  @Override
  public void onTextChanged(String sentence) {
    if (book == null) return;

    // Sets the flag that scrollToBookmarkSentence reads, so the simple menu reopens at the edited
    // sentence. The string is parsed as a serialized bookmark and saved.
    showMenuAfterScroll = true;

    // Save the scroll position
    bookmark = Sentence.parse(sentence);
    AppPrefs.setScrollPos(book.getBookDir(), bookmark.serialize());
  }

  @Override
  public void previousPage() {
    if (book == null) return;
    int prev = chapterIndex - 1;
    Chapter ch = book.getChapter(prev);
    if (ch != null) {
      activityRef.get().setReaderPosition(prev);
    }
  }

  @Override
  public void onShown() {
    MainActivity activity = activityRef.get();

    BaseScreen.applyWakeLock(activity);
    // Becoming visible clears menuShown and resumes the verbaliser's timer.
    verbaliser.setTimerPaused(false);
    menuShown = false;
  }

  @Override
  void onResume() {
    // Any open menu is dismissed before the visual preferences are applied again.
    dismissContextMenu();

    // Applies the updated reading mode preferences
    applyVisualPreferences();
  }

  @Override
  public void onPageChanged(int index) {
    // Page flips open the chapter without scrolling to the bookmark.
    loadChapter(index, false);
  }

  @Override
  public void onPause() {
    if (this.book == null) return;
    if (shown) {
      BaseScreen.applyWakeLock(activityRef.get());
    }
    // The saved scroll position is read back and its chapter reopened.
    bookmark = Sentence.parse(AppPrefs.getScrollPos(book.getBookDir(), book.getBookId()));
    openChapter(bookmark.chapter);
  }

  @Override
  public void onScrolled(int scrollY) {
    try {
      if (book != null) {
        // Saving is deferred to just before the next draw, when the layout matches the new scroll
        // offset; each scroll event adds one one-shot listener.
        TextView contentTextView = activityRef.get().findViewById(IdRes.contentTextViewResId);
        // Save the first visible sentence before the next draw.
        OneShotPreDrawListener.add(contentTextView, () -> saveFirstVisibleSentence(contentTextView, scrollY));
      }
    } catch (Exception ex) {
      if (Log.isLoggable("MODE_READ", android.util.Log.ERROR)) Log.error("MODE_READ", "Failed to update the display bookmark.", ex);
    }
  }

  @Override
  public void onBookChanged() {
    // The bookmark and chapter are reset before the null check, so with no book open no old
    // bookmark or chapter index remains.
    bookmark = null;
    chapterIndex = -1;
    if (book == null) return;

    // Prepare the reading mode visuals
    bookmark = Sentence.parse(AppPrefs.getScrollPos(book.getBookDir(), book.getBookId()));

    // Before layout, nothing is opened here; onLayoutReady opens the chapter once the views exist.
    if (laidOut) {
      applyVisualPreferences(); // Set the typeface.
      openChapter(bookmark.chapter);
    }
  }

  public int getChapterIndex() {
    return chapterIndex;
  }

  @Override
  public void onSpeakingStarted() {
    MainActivity activity = activityRef.get();
    if (activity != null) {
      // Runs on the UI thread because span changes on the text view must happen there.
      activity.runOnUiThread(() -> refreshHighlights());
    }
  }

  @Override
  public void onBookLoaded() {
    Activity activity = activityRef.get();
    // Skipped when the activity is gone, destroyed or finishing.
    if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;

    activity.runOnUiThread(() -> highlightBookmarks());
  }

  @Override
  public void onChapterLoaded(int chapterIndex) {
    // Only a load of the chapter on screen triggers a rerender.
    if (this.chapterIndex != chapterIndex) return;
    MainActivity activity = activityRef.get();
    if (activity != null) {
      activity.runOnUiThread(() -> restartChapterDeferred());
    }
  }

  @Override
  public void onSentenceStarted() {
    MainActivity activity = activityRef.get();
    if (activity != null) {
      activity.runOnUiThread(() -> refreshHighlights());
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onLayoutReady() {
    MainActivity activity = activityRef.get();
    final TextView tv = activity.findViewById(IdRes.contentTextViewResId);
    if (tv == null) return;

    // The same handler receives raw touches, clicks and long clicks.
    tv.setOnTouchListener(touchListener);
    tv.setOnClickListener(touchListener);
    tv.setOnLongClickListener(touchListener);

    activity.registerForContextMenu(tv);

    ZoomableScrollView scrollView = activity.findViewById(IdRes.scrollViewResId);
    scrollView.setOnKeyListener(this::handleKeyEvent);
    scrollView.setPageFlipListener(this);

    // Listeners are connected even without a book, but the chapter is opened only once a book is
    // loaded.
    if (book == null) return;

    applyVisualPreferences(); // Set the typeface.

    // We shall scroll to the last sentence
    if (bookmark == null) {
      // A bookmark already set, for example by onBookChanged, is kept; otherwise the saved scroll
      // position is used.
      bookmark = Sentence.parse(AppPrefs.getScrollPos(book.getBookDir(), book.getBookId()));
    }
    openChapter(bookmark.chapter);
  }

  /**
   * Click handler for one menu; menuLabels maps the image and link item ids to the targets
   * recorded while the menu was built.
   */
  private class MenuItemHandler implements PopupMenu.OnMenuItemClickListener {

    private final Map<Integer, String> menuLabels = new HashMap<>();

    public void addMenuLabel(int menuItemId, String url) {
      menuLabels.put(menuItemId, url);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
      MainActivity activity = activityRef.get();
      switch (menuItem.getItemId()) {
        case contextCastResId: {
          if (verbaliser == null) {
            DialogHelper.showAlert(activity, StringIds.errorTitle, StringIds.verbaliserUnavailable);
            break;
          }
          // Starts speech at the selected sentence of the displayed chapter; without a verbaliser
          // an alert is shown instead.
          verbaliser.seekToPosition(chapterIndex, sentenceIndex);
          break;
        }
        case contextmenuFullscreen: {
          activity.toggleFullScreen();
          break;
        }
        case contextmenuToggleAudio: {
          Book2 book = ReadModeController.this.book;
          if (book == null) break;
          // The toggle inverts hasAudio, showing an info dialog first when audio is being turned
          // off; the chapter is then rerendered without scrolling.
          if (book.hasAudio()) {
            DialogHelper.showInfoDialog(activity, StringIds.audioInfoTitle, StringIds.audioInfoMessage);
          }
          boolean enabled = !book.hasAudio();

          book.setAudioEnabled(enabled);
          restartChapter(false);
          break;
        }
        case contextAddPhonemeResId: {
          if (book == null) break;

          activity = activityRef.get();
          Context context = activity;

          Intent intent = new Intent(context, EditPhonemeActivity.class);

          // The selected sentence's text is passed to EditPhonemeActivity under the "phoneme"
          // extra.
          Sentence key = new Sentence(chapterIndex, sentenceIndex);
          String text = book.getTextAt(key);
          intent.putExtra("phoneme", text);
          context.startActivity(intent);

          break;
        }

        case contextCopySentenceResId: {
          copySentenceToClipboard();
          break;
        }

        case contextmenuOpenImage: {
          if (book == null) {
            break;
          }
          String imgSrc = menuLabels.get(contextmenuOpenImage);
          if (imgSrc == null) {
            break;
          }
          new ImageDialog(activity, imgSrc, book).show();
          break;
        }
        case contextmenuOpenLink: {
          String linkUrl = menuLabels.get(contextmenuOpenLink);
          if (linkUrl == null) {
            break;
          }
          new ClickableLinkHandler().handleClickableLink(activity, linkUrl);
          break;
        }
        case contextToolboxResId: {
          TranslatorLinks.shareToTranslator(activity, getCurrentSentenceText());
          break;
        }
        case contextEditBookmarkResId: {
          Sentence bookmark = new Sentence(chapterIndex, sentenceIndex);
          activity.openEditBookmark(bookmark.serialize());
          break;
        }
        case contextRemPhonemeResId: {
          if (verbaliser == null) break;

          // Delete the current pronunciation if it is an override.
          Sentence bookKey = new Sentence(chapterIndex, sentenceIndex);
          // Deletion is offered only when the sentence has an audio path; speech stops before the
          // confirm dialog, and the file is deleted only if it still exists when confirmed.
          String pronPath = verbaliser.getAudioPath(bookKey);
          if (pronPath != null) {
            verbaliser.stop();
            DialogHelper.showConfirmDialog(activity, activity.getString(StringIds.confirmDeletePronunciation), (dialog, which) -> {
              File f = new File(pronPath);
              if (f.exists()) {
                if (f.delete()) {
                  DialogHelper.showToast(StringIds.pronunciationDeleted);
                } else {
                  DialogHelper.showToast(StringIds.pronunciationDeleteFailed);
                }
              }
            }, (dialog, which) -> {
              // Nothing
            });
          }
          break;
        }
      }
      // Every click, including an unknown id, is reported as handled.
      return true;
    }
  }

  private class MenuDismissHandler implements PopupMenu.OnDismissListener {
    @Override
    public void onDismiss(PopupMenu popupMenu) {
      // The field is always cleared. With no book the method stops there, so menuShown stays true
      // and the selection highlight remains.
      contextMenu = null;
      if (book == null) return;

      // Needed to ensure the correct behaviour of contextual triggers.
      menuShown = false;

      unhighlightSelection();

      activityRef.get().applyPlayingFab();

    }
  }

  /**
   * Set by onTextChanged and cleared by scrollToBookmarkSentence once it has shown the menu.
   */
  boolean showMenuAfterScroll = false;
}
