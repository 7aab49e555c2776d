/*
 * Binds a book's chapter titles into list rows and gives each row a download button with a
 * circular progress ring that shows the chapter's download state as reported by the Verbaliser. A
 * tap on the button opens a popup menu built for that state, and a long press or the menu's
 * Details item opens a dialog. Every menu choice and dialog confirmation passes through
 * handleMenuAction as a number: 10 download or retry, 20 export, 30 play, 40 cancel download.
 * Position -2 gets the whole-book title and extra whole-book items. The adapter keeps the open
 * popup, the highlighted row, the current chapter's duration view and the text colour, and
 * notifyDataSetChanged resets the colour and the highlight.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;

import app.quametix.DurationFormatter;

import app.dialog.DialogHelper;

import app.download.DownloadState;

import logging.Log;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.verbaliser.Verbaliser;

import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;

/**
 * ArrayAdapter of chapter titles that also binds download controls, row highlighting and
 * indentation, and turns button taps into download, play, export or cancel requests on the
 * Verbaliser.
 */
public class ReaderListAdapter extends ArrayAdapter<String> {

    private final Verbaliser verbaliser;
    /**
     * Foreground colour for row text, read again in notifyDataSetChanged so a changed reading-mode
     * colour applies on the next rebind.
     */
    private int textColor;
    private final MainActivity activity;
    /**
     * Row given the row_selected background by getView or onRowSelected, kept so the next
     * selection can reset it to transparent; notifyDataSetChanged sets it back to null.
     */
    private View highlightedRow = null;
    /**
     * Duration text view of the row at the current chapter index, set by getView and written by
     * updateTitleText.
     */
    private TextView selectedTitle = null;
    /**
     * Source of the chapter titles, the current chapter index, the per-row indent level and the
     * note label used in dialog titles.
     */
    private final Book2 settings;

    /**
     * Popup currently shown from a download button; each show*Menu replaces it and its dismiss
     * callback sets it back to null.
     */
    private IconPopupMenu popupMenu;


    /**
     * ArrayAdapter inflates chapter_item rows and puts each title into chapter_title; the theme's
     * primary text colour goes through AppPrefs.getReadingModeFgColor to give the colour used for
     * row text.
     */
    ReaderListAdapter(MainActivity activity, Verbaliser verbaliser, Book2 settings) {
        super(activity, LayoutIds.chapter_item, IdRes.chapter_title, settings.getChapterTitles());
        this.activity = activity;
        this.verbaliser = verbaliser;
        this.settings = settings;
        var colorFg = activity.getColor(ColorRes.text_primary);
        textColor = AppPrefs.getReadingModeFgColor(colorFg);
    }

    /**
     * Each of the five download states has a click handler that opens that state's popup menu and
     * a long-click handler that opens that state's dialog; the clicked view is passed but not
     * used.
     */
    private void onCompletedClick(int position, ImageButton button,
                                  CircularProgressIndicator progressIndicator, View unusedView) {
        showCompletedMenu(position, button, progressIndicator);
    }

    /**
     * Returns the dialog method's result, which is always true, so the long click counts as
     * consumed and no normal click follows it.
     */
    private boolean onCompletedLongClick(int position, ImageButton button,
                                         CircularProgressIndicator progressIndicator, View unusedView) {
        return showCompletedDialog(position, button, progressIndicator);
    }

    private void onDownloadingClick(int position, ImageButton button,
                                    CircularProgressIndicator progressIndicator, View unusedView) {
        showDownloadingMenu(position, button, progressIndicator);
    }

    private boolean onDownloadingLongClick(int position, ImageButton button,
                                           CircularProgressIndicator progressIndicator, View unusedView) {
        return showDownloadingDialog(position, button, progressIndicator);
    }

    private void onErrorClick(int position, ImageButton button,
                              CircularProgressIndicator progressIndicator, View unusedView) {
        showErrorMenu(position, button, progressIndicator);
    }

    private boolean onErrorLongClick(int position, ImageButton button,
                                     CircularProgressIndicator progressIndicator, View unusedView) {
        return showErrorDialog(position, button, progressIndicator);
    }

    private void onIdleClick(int position, ImageButton button,
                             CircularProgressIndicator progressIndicator, View unusedView) {
        showIdleMenu(position, button, progressIndicator);
    }

    private boolean onIdleLongClick(int position, ImageButton button,
                                    CircularProgressIndicator progressIndicator, View unusedView) {
        return showIdleDialog(position, button, progressIndicator);
    }

    private void onWaitingClick(int position, ImageButton button,
                                CircularProgressIndicator progressIndicator, View unusedView) {
        showWaitingMenu(position, button, progressIndicator);
    }

    private boolean onWaitingLongClick(int position, ImageButton button,
                                       CircularProgressIndicator progressIndicator, View unusedView) {
        return showWaitingDialog(position, button, progressIndicator);
    }

    /**
     * Menu for a finished download: Play, Export only for the whole book (position -2), and
     * Details, which opens the same dialog as a long press.
     */
    private void showCompletedMenu(int position, ImageButton button,
                                   CircularProgressIndicator progressIndicator) {
        try {
            // The listener keeps position, button and ring so that a later item click acts on the
            // same row; the dismiss callback clears popupMenu.
            popupMenu = IconPopupMenu.create(button, new MenuItemClickListener(position, button,
                            progressIndicator, view -> onCompletedDetailsRequested(position, button, progressIndicator, view)),
                    menu -> onCompletedMenuDismissed(menu));
            // The first argument is the number that MenuItemClickListener later reads and passes
            // to handleMenuAction (30 means play).
            popupMenu.addItem(30, StringIds.play, DrawableRes.ic_play);
            if (position == -2) {
                popupMenu.addItem(20, StringIds.export, DrawableRes.ic_export);
            }
            popupMenu.addItem(50, StringIds.details, DrawableRes.ic_info);
            // The popup is placed at the button's own X and Y coordinates within its parent.
            popupMenu.showAt(button.getX(), button.getY());
        } catch (Exception ex) {
            // Errors are logged only when ERROR logging is enabled; either way the exception stops
            // here, so a failed menu never reaches the click handler.
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
    }

    private boolean onCompletedDetailsRequested(int position, ImageButton button,
                                                CircularProgressIndicator progressIndicator, View v) {
        return showCompletedDialog(position, button, progressIndicator);
    }

    private void onCompletedMenuDismissed(PopupMenu menu) {
        // Release the menu reference once the popup closes.
        popupMenu = null;
    }

    /**
     * Explains that the chapter or the whole book is done and offers to play it; Play leads to
     * action 30, which asks for confirmation once more before seeking.
     */
    private boolean showCompletedDialog(int position, ImageButton button,
                                        CircularProgressIndicator progressIndicator) {
        try {
            int titleRes;
            // The title argument is the whole_book string for position -2 and the book's note
            // label for any other position, so chapter dialogs do not name the chapter.
            if (position == -2) {
                titleRes = StringIds.whole_book;
            } else {
                titleRes = settings.getNoteLabelRes();
            }
            String titleText = activity.getString(titleRes);
            String message = activity.getString(StringIds.completed_details, titleText);
            // setCancelable(false) means a back press or an outside tap does not close the dialog;
            // only its buttons do.
            new AlertDialog.Builder(activity, StyleIds.dialog_theme)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(StringIds.play),
                            (dialog, which) -> onCompletedDialogConfirmed(position, button, progressIndicator, dialog, which))
                    .setNegativeButton(activity.getString(StringIds.cancel),
                            (dialog, which) -> noOpCompletedListener(dialog, which))
                    .setTitle(StringIds.completed_title)
                    .show();
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
        // True even when building the dialog failed, because the long-click contract only asks
        // whether the event was handled.
        return true;
    }

    private void onCompletedDialogConfirmed(int position, ImageButton button,
                                            CircularProgressIndicator progressIndicator,
                                            DialogInterface dialog, int which) {
        handleMenuAction(30, position, button, progressIndicator);
    }

    /**
     * No work is needed: AlertDialog closes itself after any button click, so this listener only
     * lets Cancel close the dialog.
     */
    private static void noOpCompletedListener(DialogInterface dialog, int which) {
        // do nothing
    }

    private void showDownloadingMenu(int position, ImageButton button,
                                     CircularProgressIndicator progressIndicator) {
        try {
            // Both items are added in one chain: 40 cancels the running download and 50 opens the
            // details dialog.
            popupMenu = IconPopupMenu.create(button, new MenuItemClickListener(position, button,
                            progressIndicator, view -> onDownloadingDetailsRequested(position, button, progressIndicator, view)),
                    menu -> onDownloadingMenuDismissed(menu))
                    .addItem(40, StringIds.cancel_download, DrawableRes.ic_cancel)
                    .addItem(50, StringIds.details, DrawableRes.ic_info);
            popupMenu.showAt(button.getX(), button.getY());
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
    }

    private boolean onDownloadingDetailsRequested(int position, ImageButton button,
                                                  CircularProgressIndicator progressIndicator, View v) {
        return showDownloadingDialog(position, button, progressIndicator);
    }

    private void onDownloadingMenuDismissed(PopupMenu menu) {
        // Release the menu reference once the popup closes.
        popupMenu = null;
    }

    /**
     * A dialog for a download in progress; its positive button sends action 40, which calls
     * verbaliser.stopDownload().
     */
    private boolean showDownloadingDialog(int position, ImageButton button,
                                          CircularProgressIndicator progressIndicator) {
        try {
            int titleRes;
            if (position == -2) {
                titleRes = StringIds.whole_book;
            } else {
                titleRes = settings.getNoteLabelRes();
            }
            String titleText = activity.getString(titleRes);
            String message = activity.getString(StringIds.downloading_details, titleText);
            new AlertDialog.Builder(activity, StyleIds.dialog_theme)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(StringIds.cancel_download),
                            (dialog, which) -> onDownloadingDialogConfirmed(position, button, progressIndicator, dialog, which))
                    .setNegativeButton(activity.getString(StringIds.cancel),
                            (dialog, which) -> noOpDownloadingListener(dialog, which))
                    .setTitle(StringIds.downloading_title)
                    .show();
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
        return true;
    }

    private void onDownloadingDialogConfirmed(int position, ImageButton button,
                                              CircularProgressIndicator progressIndicator,
                                              DialogInterface dialog, int which) {
        handleMenuAction(40, position, button, progressIndicator);
    }

    private static void noOpDownloadingListener(DialogInterface dialog, int which) {
        // do nothing
    }

    /**
     * Menu for a failed download: Retry (10), Play (30), Export only for the whole book, and
     * Details.
     */
    private void showErrorMenu(int position, ImageButton button,
                               CircularProgressIndicator progressIndicator) {
        try {
            popupMenu = IconPopupMenu.create(button, new MenuItemClickListener(position, button,
                            progressIndicator, view -> onErrorDetailsRequested(position, button, progressIndicator, view)),
                    menu -> onErrorMenuDismissed(menu));
            popupMenu.addItem(10, StringIds.retry, DrawableRes.ic_download);
            popupMenu.addItem(30, StringIds.play, DrawableRes.ic_play);
            if (position == -2) {
                popupMenu.addItem(20, StringIds.export, DrawableRes.ic_export);
            }
            popupMenu.addItem(50, StringIds.details, DrawableRes.ic_info);
            popupMenu.showAt(button.getX(), button.getY());
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
    }

    private boolean onErrorDetailsRequested(int position, ImageButton button,
                                            CircularProgressIndicator progressIndicator, View v) {
        return showErrorDialog(position, button, progressIndicator);
    }

    private void onErrorMenuDismissed(PopupMenu menu) {
        // Release the menu reference once the popup closes.
        popupMenu = null;
    }

    /**
     * Explains the failure and offers Retry, which sends action 10 and so may pass through the
     * download confirmation first.
     */
    private boolean showErrorDialog(int position, ImageButton button,
                                    CircularProgressIndicator progressIndicator) {
        try {
            int titleRes;
            if (position == -2) {
                titleRes = StringIds.whole_book;
            } else {
                titleRes = settings.getNoteLabelRes();
            }
            String titleText = activity.getString(titleRes);
            String message = activity.getString(StringIds.error_details, titleText);
            new AlertDialog.Builder(activity, StyleIds.dialog_theme)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(StringIds.retry),
                            (dialog, which) -> onErrorDialogConfirmed(position, button, progressIndicator, dialog, which))
                    .setNegativeButton(activity.getString(StringIds.cancel),
                            (dialog, which) -> noOpErrorListener(dialog, which))
                    .setTitle(StringIds.error_title)
                    .show();
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
        return true;
    }

    private void onErrorDialogConfirmed(int position, ImageButton button,
                                        CircularProgressIndicator progressIndicator,
                                        DialogInterface dialog, int which) {
        handleMenuAction(10, position, button, progressIndicator);
    }

    private static void noOpErrorListener(DialogInterface dialog, int which) {
        // do nothing
    }

    /**
     * The idle menu depends on position and on whether the Verbaliser is downloading. Whole book
     * idle: Download all, then Play all and Export, or Cancel download if a download is running.
     * Chapter idle: Download, then Play or Cancel download.
     */
    private void showIdleMenu(int position, ImageButton button,
                              CircularProgressIndicator progressIndicator) {
        try {
            popupMenu = IconPopupMenu.create(button, new MenuItemClickListener(position, button,
                            progressIndicator, view -> onIdleDetailsRequested(position, button, progressIndicator, view)),
                    menu -> onIdleMenuDismissed(menu));
            if (position == -2) {
                popupMenu.addItem(10, StringIds.download_all, DrawableRes.ic_download);
                // While a download is running, play and export are replaced by cancel, so only one
                // of 30 or 40 is offered.
                if (!verbaliser.isDownloading()) {
                    popupMenu.addItem(30, StringIds.play_all, DrawableRes.ic_play);
                    popupMenu.addItem(20, StringIds.export, DrawableRes.ic_export);
                } else {
                    popupMenu.addItem(40, StringIds.cancel_download, DrawableRes.ic_cancel);
                }
            } else {
                popupMenu.addItem(10, StringIds.download, DrawableRes.ic_download);
                if (!verbaliser.isDownloading()) {
                    popupMenu.addItem(30, StringIds.play, DrawableRes.ic_play);
                } else {
                    popupMenu.addItem(40, StringIds.cancel_download, DrawableRes.ic_cancel);
                }
            }
            // Details (50) comes last in every branch.
            popupMenu.addItem(50, StringIds.details, DrawableRes.ic_info);
            popupMenu.showAt(button.getX(), button.getY());
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
    }

    private boolean onIdleDetailsRequested(int position, ImageButton button,
                                           CircularProgressIndicator progressIndicator, View v) {
        return showIdleDialog(position, button, progressIndicator);
    }

    private void onIdleMenuDismissed(PopupMenu menu) {
        // Release the menu reference once the popup closes.
        popupMenu = null;
    }

    /**
     * The dialog depends on the chapter's progress: above zero it names a partial download and
     * offers Play and Download, and at zero or below it only offers Download.
     */
    private boolean showIdleDialog(int position, ImageButton button,
                                   CircularProgressIndicator progressIndicator) {
        try {
            int titleRes;
            if (position == -2) {
                titleRes = StringIds.whole_book;
            } else {
                titleRes = settings.getNoteLabelRes();
            }
            String titleText = activity.getString(titleRes);
            // Position -2 is passed unchanged here as well, so the Verbaliser decides what
            // whole-book progress means.
            int progress = verbaliser.getChapterProgress(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.dialog_theme)
                    .setCancelable(false);
            if (progress > 0) {
                builder.setMessage(activity.getString(StringIds.partial_details, titleText))
                        .setTitle(activity.getString(StringIds.partial_title))
                        .setPositiveButton(activity.getString(StringIds.play),
                                (dialog, which) -> onIdlePlayConfirmed(position, button, progressIndicator, dialog, which))
                        .setNeutralButton(activity.getString(StringIds.download),
                                (dialog, which) -> onIdleDownloadConfirmed(position, button, progressIndicator, dialog, which));
            } else {
                // At zero progress nothing is offered to play, so the only positive choice is to
                // start the download.
                builder.setMessage(activity.getString(StringIds.not_downloaded_details, titleText))
                        .setTitle(activity.getString(StringIds.not_downloaded_title));
                builder.setPositiveButton(activity.getString(StringIds.download),
                        (dialog, which) -> onIdleStartConfirmed(position, button, progressIndicator, dialog, which));
            }
            builder.setNegativeButton(activity.getString(StringIds.cancel),
                    (dialog, which) -> noOpIdleListener(dialog, which)).show();
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
        return true;
    }

    private void onIdlePlayConfirmed(int position, ImageButton button,
                                     CircularProgressIndicator progressIndicator,
                                     DialogInterface dialog, int which) {
        handleMenuAction(30, position, button, progressIndicator);
    }

    private void onIdleDownloadConfirmed(int position, ImageButton button,
                                         CircularProgressIndicator progressIndicator,
                                         DialogInterface dialog, int which) {
        handleMenuAction(10, position, button, progressIndicator);
    }

    /**
     * Same action as onIdleDownloadConfirmed; the two are separate only because they are attached
     * to different buttons.
     */
    private void onIdleStartConfirmed(int position, ImageButton button,
                                      CircularProgressIndicator progressIndicator,
                                      DialogInterface dialog, int which) {
        handleMenuAction(10, position, button, progressIndicator);
    }

    private static void noOpIdleListener(DialogInterface dialog, int which) {
        // do nothing
    }

    /**
     * A queued download has the same two items as a running one: cancel (40) and details (50).
     */
    private void showWaitingMenu(int position, ImageButton button,
                                 CircularProgressIndicator progressIndicator) {
        try {
            popupMenu = IconPopupMenu.create(button, new MenuItemClickListener(position, button,
                            progressIndicator, view -> onWaitingDetailsRequested(position, button, progressIndicator, view)),
                    menu -> onWaitingMenuDismissed(menu))
                    .addItem(40, StringIds.cancel_download, DrawableRes.ic_cancel)
                    .addItem(50, StringIds.details, DrawableRes.ic_info);
            popupMenu.showAt(button.getX(), button.getY());
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
    }

    private boolean onWaitingDetailsRequested(int position, ImageButton button,
                                              CircularProgressIndicator progressIndicator, View v) {
        return showWaitingDialog(position, button, progressIndicator);
    }

    private void onWaitingMenuDismissed(PopupMenu menu) {
        // Release the menu reference once the popup closes.
        popupMenu = null;
    }

    /**
     * Explains that the download is queued and offers to cancel it with action 40.
     */
    private boolean showWaitingDialog(int position, ImageButton button,
                                      CircularProgressIndicator progressIndicator) {
        try {
            int titleRes;
            if (position == -2) {
                titleRes = StringIds.whole_book;
            } else {
                titleRes = settings.getNoteLabelRes();
            }
            String titleText = activity.getString(titleRes);
            String message = activity.getString(StringIds.waiting_details, titleText);
            new AlertDialog.Builder(activity, StyleIds.dialog_theme)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(StringIds.cancel_download),
                            (dialog, which) -> onWaitingDialogConfirmed(position, button, progressIndicator, dialog, which))
                    .setNegativeButton(activity.getString(StringIds.cancel),
                            (dialog, which) -> noOpWaitingListener(dialog, which))
                    .setTitle(StringIds.waiting_title)
                    .show();
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
        return true;
    }

    private void onWaitingDialogConfirmed(int position, ImageButton button,
                                          CircularProgressIndicator progressIndicator,
                                          DialogInterface dialog, int which) {
        handleMenuAction(40, position, button, progressIndicator);
    }

    private static void noOpWaitingListener(DialogInterface dialog, int which) {
        // do nothing
    }

    /**
     * Asks before downloading. Download now starts it through startDownload, and Later closes the
     * dialog without doing anything.
     */
    private void showDownloadConfirm(int position, ImageButton button,
                                     CircularProgressIndicator progressIndicator) {
        try {
            int titleRes;
            if (position == -2) {
                titleRes = StringIds.whole_book;
            } else {
                titleRes = settings.getNoteLabelRes();
            }
            String titleText = activity.getString(titleRes);
            String message = activity.getString(StringIds.download_confirm, titleText);
            new AlertDialog.Builder(activity, StyleIds.dialog_theme)
                    .setCancelable(false)
                    .setMessage(message)
                    .setNegativeButton(activity.getString(StringIds.download_now),
                            (dialog, which) -> onDownloadConfirmed(position, button, progressIndicator, dialog, which))
                    .setNeutralButton(activity.getString(StringIds.later),
                            (dialog, which) -> noOpDownloadListener(dialog, which))
                    .setTitle(StringIds.download)
                    .show();
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
    }

    private void onDownloadConfirmed(int position, ImageButton button,
                                     CircularProgressIndicator progressIndicator,
                                     DialogInterface dialog, int which) {
        startDownload(position, button, progressIndicator);
    }

    private static void noOpDownloadListener(DialogInterface dialog, int which) {
        // do nothing
    }

    /**
     * Stops the Verbaliser, then asks whether to play the chapter or the whole book, using
     * DialogHelper's confirm dialog.
     */
    private void showPlayConfirm(int position) {
        try {
            int titleRes;
            if (position == -2) {
                titleRes = StringIds.whole_book;
            } else {
                titleRes = settings.getNoteLabelRes();
            }
            String titleText = activity.getString(titleRes);
            String message = activity.getString(StringIds.play_confirm, titleText);
            // Playback stops before the question is shown, so it stays stopped even if the user
            // declines.
            verbaliser.stop();
            DialogHelper.showConfirm(activity, message, (dialog, which) -> startItemNow(position, dialog, which), (dialog, which) -> noOpNegativeListener(dialog, which));
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
    }

    /**
     * Seeks to the item and offset 0. Math.max maps the whole-book position -2 to 0, so playing
     * the whole book starts at the first chapter.
     */
    private void startItemNow(int position, DialogInterface dialog, int which) {
        verbaliser.seekToPosition(Math.max(position, 0), 0);
    }

    private static void noOpNegativeListener(DialogInterface dialog, int which) {
        // do nothing
    }

    /**
     * Formats the Verbaliser's remaining time with DurationFormatter and puts it into the
     * remaining_time string in the current chapter's duration view.
     */
    public void updateTitleText() {
        long durationMs = verbaliser.getRemainingTime();
        String duration = DurationFormatter.formatDuration(durationMs, activity.getResources());
        String text = activity.getString(StringIds.remaining_time, duration);
        selectedTitle.setText(text);
    }

    /**
     * Updates the download controls of a single row without rebinding the whole list; the position
     * arrives boxed, so a null value throws inside the try and is logged.
     */
    public void refreshItem(Integer position) {
        try {
            ListView listView = activity.findViewById(IdRes.chapter_list);
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            // Only rows currently on screen have a view to update.
            if (position < firstVisiblePosition || position > lastVisiblePosition) {
                return;
            }
            // ListView children cover only the visible rows, so the child index is the position
            // minus the first visible one; for example, position 12 with the first visible row at
            // 9 is child 3.
            View row = listView.getChildAt(position - firstVisiblePosition);
            ImageButton button = row.findViewById(IdRes.download_button);
            CircularProgressIndicator progressIndicator = row.findViewById(IdRes.download_progress);
            // Calls the same state binding that getView uses, so a refreshed row looks the same as
            // a freshly bound one.
            refreshItemState(position, button, progressIndicator);
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "" + position, ex);
            }
        }
    }

    /**
     * Fills a recycled or new row. It sets the click listener, text colour, title, download
     * controls, background, duration visibility and indentation, all every time, because a
     * recycled view keeps whatever was set for its previous position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConstraintLayout view = (ConstraintLayout) super.getView(position, convertView, parent);
        // The current index is read once per bind and captured by the click listener, so a click
        // compares against the index as it was when the row was bound.
        int currentIndex = settings.getChapterIndex();
        view.findViewById(IdRes.chapter_row).setOnClickListener(
                vw -> onRowSelected(position, currentIndex, view, vw));

        TextView titleView = view.findViewById(IdRes.chapter_title);
        titleView.setTextColor(textColor);
        titleView.setText(getItem(position));

        TextView durationView = view.findViewById(IdRes.chapter_duration);
        durationView.setTextColor(textColor);
        // The download button and ring come from the row view, so their listeners always refer to
        // this row's own widgets.
        refreshItemState(position, 
                view.findViewById(IdRes.download_button), 
                view.findViewById(IdRes.download_progress));

        // The current chapter row gets row_current and a visible duration line. Otherwise the row
        // for the activity's current page gets row_selected and is remembered in highlightedRow,
        // and every other row is transparent.
        if (position == currentIndex) {
            view.setBackgroundColor(activity.getColor(ColorRes.row_current));
            selectedTitle = durationView;
            durationView.setVisibility(View.VISIBLE);
            updateTitleText();
        } else {
            // The row_selected background only applies when the row is not the current chapter,
            // since the current chapter check runs first.
            if (position == activity.getCurrentPage()) {
                highlightedRow = view;
                var color = activity.getColor(ColorRes.row_selected);
                view.setBackgroundColor(color);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            durationView.setVisibility(View.GONE);
        }

        int indentLevel = settings.getIndentLevel(position);
        var resources = view.getResources();
        // Each indent level adds 12dp. The dp value is cast to int before multiplying, so at a
        // density of 3.0 level 2 gives 36 × 2 = 72px.
        int indent = (int) App.dpToPx(12, resources) * indentLevel;
        // Only the start padding changes, and it is set relative to layout direction; top, end and
        // bottom keep their existing values.
        view.setPaddingRelative(
                indent,
                view.getPaddingTop(),
                view.getPaddingEnd(),
                view.getPaddingBottom());

        return view;
    }

    /**
     * Moves the row_selected highlight to the clicked row and asks the activity to scroll to that
     * position.
     */
    private void onRowSelected(int position, int currentIndex, ConstraintLayout rowContainer, View clickedView) {
        try {
            // The previous highlight is cleared first, so at most one row carries row_selected
            // after the click.
            if (highlightedRow != null) {
                highlightedRow.setBackgroundColor(Color.TRANSPARENT);
            }
            // The current chapter keeps its row_current background. In that case highlightedRow
            // still points at the row that was just cleared.
            if (position != currentIndex) {
                rowContainer.setBackgroundColor(activity.getColor(ColorRes.row_selected));
                highlightedRow = rowContainer;
            }
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
        // Runs outside the try, so the scroll happens even when the highlight change throws.
        updateActivityItem(position);
    }

    private void updateActivityItem(int position) {
        activity.scrollToPosition(position);
    }

    /**
     * Static entry point into handleMenuAction for a given adapter, used by the popup listener.
     */
    static void invokeItemAction(ReaderListAdapter adapter, int action, int position,
                                 ImageButton button, CircularProgressIndicator progressIndicator) {
        adapter.handleMenuAction(action, position, button, progressIndicator);
    }

    /**
     * Inner (non-static) class that passes popup item clicks back to the adapter for the row it
     * was created for.
     */
    private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private final int position;
        private final ImageButton button;
        private final CircularProgressIndicator progressIndicator;
        /**
         * Details callback supplied by the menu's creator; each one opens the dialog for that
         * state, which is also what a long press on the button does.
         */
        private final View.OnLongClickListener longClick;

        public MenuItemClickListener(int position, ImageButton button,
                                     CircularProgressIndicator progressIndicator,
                                     View.OnLongClickListener longClick) {
            this.position = position;
            this.button = button;
            this.progressIndicator = progressIndicator;
            this.longClick = longClick;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            // Item 50 opens the same dialog as a long click on the button.
            if (id == 50) {
                longClick.onLongClick(button);
            } else {
                // Every id other than 50 goes to handleMenuAction; ids it does not handle are
                // ignored there.
                invokeItemAction(ReaderListAdapter.this, id, position, button, progressIndicator);
            }
            // Always true, so the popup treats every item click as handled.
            return true;
        }
    }

    /**
     * Makes the view fade out and back in forever until clearAnimation is called; the guard keeps
     * a second bind from restarting an animation already running.
     */
    private static void startBlinkAnimation(View view) {
        // Already blinking.
        if (view.getAnimation() != null) {
            return;
        }

        // Alpha goes from 1 to 0 over 1000ms, and REVERSE with INFINITE repeats plays it back up
        // again, so one full blink lasts 2 seconds.
        AlphaAnimation blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(blinkAnimation);
    }

    /**
     * Central dispatcher for menu item numbers and dialog confirmations: 10 starts or confirms a
     * download, 20 exports audio, 30 asks before playing, 40 stops downloading; other values are
     * ignored.
     */
    private void handleMenuAction(int id, int position, ImageButton button,
                                  CircularProgressIndicator progressIndicator) {
        if (id == 10) {
            // A single chapter skips the confirmation and starts at once only while the Verbaliser
            // is already downloading. The whole book (-2) or an idle Verbaliser always gets the
            // confirmation dialog first.
            if (position != -2 && verbaliser.isDownloading()) {
                startDownload(position, button, progressIndicator);
            } else {
                showDownloadConfirm(position, button, progressIndicator);
            }
        } else if (id == 20) {
            verbaliser.exportAudio();
        } else if (id == 30) {
            showPlayConfirm(position);
        } else if (id == 40) {
            verbaliser.stopDownload();
        }
    }

    /**
     * Requests the download and then binds the row to the resulting state at once, so the button
     * changes without waiting for a later refresh; nothing happens when canSpeakNow is false.
     */
    private void startDownload(int position, ImageButton button,
                               CircularProgressIndicator progressIndicator) {
        try {
            if (verbaliser.canSpeakNow()) {
                verbaliser.startDownload(position);
                // The state is read again after the request. Only WAITING and DOWNLOADING rebind
                // here; any other state leaves the row as it was.
                DownloadState status = verbaliser.getChapterDownloadState(position);
                if (status == DownloadState.WAITING) {
                    bindWaitingState(position, button, progressIndicator);
                } else if (status == DownloadState.DOWNLOADING) {
                    bindDownloadingState(position, button, progressIndicator);
                }
            }
        } catch (Exception ex) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
                Log.error("", "", ex);
            }
        }
    }

    /**
     * Sets up the button and ring for the chapter's current download state; when canSpeakNow is
     * false both are hidden and no listeners are set.
     */
    void refreshItemState(int position, ImageButton button,
                          CircularProgressIndicator progressIndicator) {
        if (verbaliser.canSpeakNow()) {
            button.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.VISIBLE);
            DownloadState status = verbaliser.getChapterDownloadState(position);
            // IDLE and any state without its own case go to the default branch and get the idle
            // binding.
            switch (status) {
                case WAITING:
                    bindWaitingState(position, button, progressIndicator);
                    break;
                case DOWNLOADING:
                    bindDownloadingState(position, button, progressIndicator);
                    break;
                case ERROR:
                    bindErrorState(position, button, progressIndicator);
                    break;
                case COMPLETE:
                    bindCompletedState(position, button, progressIndicator);
                    break;
                default:
                    bindIdleState(position, button, progressIndicator);
                    break;
            }
        } else {
            // GONE rather than INVISIBLE, so the row gives up the space these controls would take.
            button.setVisibility(View.GONE);
            progressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Queued state: waiting icon, waiting menu and dialog, and the ring showing the Verbaliser's
     * progress for this position.
     */
    private void bindWaitingState(int position, ImageButton button,
                                  CircularProgressIndicator progressIndicator) {
        button.setImageResource(DrawableRes.ic_download_waiting);
        button.setOnClickListener(v -> onWaitingClick(position, button, progressIndicator, v));
        button.setOnLongClickListener(v -> onWaitingLongClick(position, button, progressIndicator, v));
        progressIndicator.setProgress(verbaliser.getChapterProgress(position));
        // Clears the blink a recycled button might still have from a DOWNLOADING bind; every
        // binding except downloading does this.
        button.clearAnimation();
    }

    /**
     * Running state: download icon, downloading menu and dialog, and the ring following progress.
     * The blink tells it apart from the idle state, which uses the same icon.
     */
    private void bindDownloadingState(int position, ImageButton button,
                                      CircularProgressIndicator progressIndicator) {
        button.setImageResource(DrawableRes.ic_download);
        button.setOnClickListener(v -> onDownloadingClick(position, button, progressIndicator, v));
        button.setOnLongClickListener(v -> onDownloadingLongClick(position, button, progressIndicator, v));
        progressIndicator.setProgress(verbaliser.getChapterProgress(position));
        startBlinkAnimation(button);
    }

    /**
     * Finished state: done icon, completed menu and dialog, and the ring fixed at 100 instead of
     * read from the Verbaliser.
     */
    private void bindCompletedState(int position, ImageButton button,
                                    CircularProgressIndicator progressIndicator) {
        button.setImageResource(DrawableRes.ic_download_done);
        button.setOnClickListener(v -> onCompletedClick(position, button, progressIndicator, v));
        button.setOnLongClickListener(v -> onCompletedLongClick(position, button, progressIndicator, v));
        progressIndicator.setProgress(100);
        button.clearAnimation();
    }

    /**
     * Idle state: the download icon without the blink, idle menu and dialog, and any partial
     * progress the Verbaliser reports.
     */
    private void bindIdleState(int position, ImageButton button,
                               CircularProgressIndicator progressIndicator) {
        button.setImageResource(DrawableRes.ic_download);
        button.setOnClickListener(v -> onIdleClick(position, button, progressIndicator, v));
        button.setOnLongClickListener(v -> onIdleLongClick(position, button, progressIndicator, v));
        progressIndicator.setProgress(verbaliser.getChapterProgress(position));
        button.clearAnimation();
    }

    /**
     * Failed state: error icon, error menu and dialog, and the ring left at whatever progress had
     * been reached.
     */
    private void bindErrorState(int position, ImageButton button,
                                CircularProgressIndicator progressIndicator) {
        button.setImageResource(DrawableRes.ic_download_error);
        button.setOnClickListener(v -> onErrorClick(position, button, progressIndicator, v));
        button.setOnLongClickListener(v -> onErrorLongClick(position, button, progressIndicator, v));
        progressIndicator.setProgress(verbaliser.getChapterProgress(position));
        button.clearAnimation();
    }

    /**
     * Reads the text colour again before rebinding so a changed reading-mode colour shows on every
     * row.
     */
    @Override
    public void notifyDataSetChanged() {
        var colorFg = activity.getColor(ColorRes.text_primary);
        textColor = AppPrefs.getReadingModeFgColor(colorFg);
        // Rows are about to be rebound, so the old reference is dropped; getView sets it again for
        // the row at the activity's current page.
        highlightedRow = null;
        super.notifyDataSetChanged();
    }
}
