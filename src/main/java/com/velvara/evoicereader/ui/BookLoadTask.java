/*
 * Loads a book off the UI thread and hands the result to MainActivity. doInBackground resolves an
 * unresolved Book through BookLoader, shows a cancellable progress dialog on the UI thread, opens
 * a session, and maps each failure type to a string id in errorCode. onPostExecute then runs on
 * the UI thread and dismisses the dialog. It either reports the stored error, or records the book
 * as most recent, prompts for PDF or web page preferences, warns on a title change and calls
 * playBook. The fields carry state from the background step to the UI-thread steps.
 */
package com.velvara.evoicereader.ui;

import app.book.Book;
import app.book.BookException;
import app.book.BookLoader;
import app.book.BookParseException;
import app.book.BookSession;
import app.book.Book2;
import app.book.PdfBook;
import app.book.WebBook;

import app.errors.AccessDeniedException;
import app.errors.BookContentException;
import app.errors.CoverException;
import app.errors.DrmLockedException;
import app.errors.LowMemoryException;
import app.errors.OcrException;
import app.errors.PasswordProtectedException;

import logging.Log;

import app.dialog.DialogHelper;
import app.files.FileManager;
import app.res.StringIds;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;

/**
 * The task holds a strong reference to the activity, so the lint warning about a leaked context is
 * suppressed; onPostExecute checks that the activity is not destroyed or finishing before using
 * it.
 */
@SuppressLint("StaticFieldLeak")
class BookLoadTask extends AsyncTask<Book, Integer, Book2> {
    private final MainActivity activity;
    private final boolean fromLibrary;
    /**
     * Created on the UI thread by showProgressDialog and may stay null when the dialog is skipped
     * or its creation fails, which is why every dismiss call is wrapped in try/catch.
     */
    private ProgressDialog progressDialog;
    /**
     * String resource id of the message shown on failure; 0 means none was recorded, and
     * onPostExecute then falls back to the generic error.
     */
    private int errorCode;
    /**
     * Set in doInBackground when the opened session reports a title different from the one the
     * passed book had.
     */
    private boolean titleChanged = false;
    /**
     * The book as actually loaded: either the passed book or its resolved replacement; used in log
     * messages and to clear the most recent book on failure.
     */
    private Book bookSource;

    /**
     * fromLibrary is only passed through to activity.playBook once loading succeeds.
     */
    BookLoadTask(MainActivity activity, boolean fromLibrary) {
        this.activity = activity;
        this.fromLibrary = fromLibrary;
    }

    @Override
    protected Book2 doInBackground(Book... params) {
        // A missing or null argument is reported as a loading error without calling the loader;
        // bookSource stays null, which onPostExecute checks before comparing it.
        if (params.length == 0 || params[0] == null) {
            errorCode = StringIds.book_loading_error;
            return null;
        }
        Book book = params[0];
        bookSource = book;
        try {
            // An unresolved book is replaced by the result of BookLoader.resolve, built from its
            // URI and title, before it is opened.
            if (!book.isResolved())
                bookSource = BookLoader.resolve(activity, bookSource.getUri(), bookSource.getTitle());
            // The dialog must be created on the UI thread because this method runs on a background
            // thread; the single URI compared here loads without a progress dialog.
            if (!"evie://Evie.epub".equals(bookSource.getUri().toString()))
                ThreadUtils.runOnUiThread(() -> showProgressDialog());

            // Remember the title the book had before resolving and loading (none for a new file)
            String currentTitle = book.getTitle();
            // Open book session
            final BookSession session = BookLoader.open(bookSource, true, null);
            // Title changed and not null
            if (currentTitle != null && !currentTitle.equals(session.getTitle())) titleChanged = true;
            // Return opened book session
            return session;
        } catch (InterruptedException ie) {
            // When the task was cancelled, AsyncTask does not call onPostExecute, so this branch
            // closes the dialog and posts the interrupted message itself; an uncancelled
            // interruption is reported through onPostExecute instead.
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR)) {
                Log.error("BOOK_LOAD", "Book loading interrupted " + bookSource.getUri(), ie);
            }
            errorCode = StringIds.book_loading_interrupted;
            if (isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception de) {
                }
                ThreadUtils.runOnUiThread(() -> showLoadError());
            }
            return null;
        } catch (PasswordProtectedException lpe) {
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR)) {
                Log.error("BOOK_LOAD", "Book is password protected " + bookSource.getUri(), lpe);
            }
            errorCode = StringIds.book_password_protected;
            return null;
        } catch (DrmLockedException ie) {
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR)) {
                Log.error("BOOK_LOAD", "Book is locked by DRM " + bookSource.getUri(), ie);
            }
            errorCode = StringIds.book_drm_locked;
            return null;
        } catch (BookContentException | BookParseException pbe) {
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR)) {
                Log.error("BOOK_LOAD", "Book parsing error " + bookSource.getUri(), pbe);
            }
            errorCode = StringIds.book_parse_error;
            return null;
        } catch (AccessDeniedException ade) {
            // Access failures are told apart by where the book lives: a local URI means file
            // access, otherwise the online state chooses between a URL error and the no-connection
            // message, and the offline case is not logged.
            if (FileManager.isLocalUri(bookSource.getUri())) {
                if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR)) {
                    Log.error("BOOK_LOAD", "File access denied " + bookSource.getUri(), ade);
                }
                errorCode = StringIds.file_access_denied;
            } else if (App.isOnline()) {
                if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR)) {
                    Log.error("BOOK_LOAD", "Internet url access problem " + bookSource.getUri(), ade);
                }
                errorCode = StringIds.url_access_error;
            } else {
                errorCode = StringIds.no_internet_connection;
            }
            return null;
        } catch (LowMemoryException lme) {
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR))
                Log.error("BOOK_LOAD", "Low memory while opening book " + bookSource.getUri(), lme);
            errorCode = StringIds.low_memory;
            return null;
        } catch (BookException be) {
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR))
                Log.error("BOOK_LOAD", "Error while opening book " + bookSource.getUri(), be);
            errorCode = StringIds.generic_error;
            return null;
        } catch (CoverException e) {
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR))
                Log.error("BOOK_LOAD", "ENOSP while opening book " + bookSource.getUri(), e);
            errorCode = StringIds.no_space_left;
            return null;
        } catch (OcrException e) {
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR))
                Log.error("BOOK_LOAD", "OCR exception while opening book " + bookSource.getUri(), e);
            // The OCR exception supplies its own message id, which is used as the error code
            // unchanged.
            errorCode = e.getMessageId();
            return null;
        } catch (Throwable t) {
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR))
                Log.error("BOOK_LOAD", "Book loading error " + bookSource.getUri(), t);
            errorCode = StringIds.book_loading_error;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Book2 session) {
        // Prevent crash in case no progress dialog was shown
        try {
            // Close progress dialog
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        // The result is dropped while the activity is going away, so no dialog or navigation is
        // attempted on it.
        if (activity.isDestroyed() || activity.isFinishing()) return;
        if (session == null) {
            // Guards against a null result with no message id recorded, so the error dialog always
            // gets a non-zero id.
            if (errorCode == 0) errorCode = StringIds.generic_error;
            // There was an error, remove current book
            if (bookSource != null && bookSource.equals(AppPrefs.getMostRecentBook()))
                AppPrefs.removeMostRecent();
            activity.onBookLoadFailed();
            // onBookLoadFailed runs before the error dialog, which shows the message id chosen in
            // doInBackground.
            DialogHelper.showError(activity, StringIds.book_load_error_title, errorCode);
            return;
        }
        // Store last opened book (if the book is not Evie's readme)
        if (!"evie://Evie.epub".equals(session.getUri().toString()))
            AppPrefs.setMostRecentBook(session.createSnapshot());
        // PDF format support
        if (session.isPdf()) {
            // The cast relies on isPdf() being true only for PdfBook sessions; when format
            // detection is still needed, the PDF preference screen is opened before playback
            // starts.
            PdfBook myPdf = (PdfBook) session;
            if (myPdf.isDetectionNeeded()) activity.openPdfPreferences();
        }
        // Web pages support
        else if (session instanceof WebBook) {
            final WebBook site = (WebBook) session;
            // The web page preference screen opens only when the cleanup setting is "ask" and the
            // page reports it needs preferences; playBook still runs right after starting it.
            final boolean chooseLanguage = "ask".equals(AppPrefs.getCleanupWebpages());
            // Ask the user for web page preferences if needed
            if (site.needsPreferences() && chooseLanguage) {
                Intent pageOpts = new Intent(activity, WebPagePreferenceActivity.class);
                activity.startActivity(pageOpts);
            }
        }
        // Show warning if the book title changed
        if (titleChanged) {
            // The warning does not stop loading; playback starts right after it is shown.
            DialogHelper.showWarning(activity, StringIds.book_title_changed_title, StringIds.book_title_changed_message);
        }
        // Hand the loaded book to the activity
        activity.playBook(session, fromLibrary);
    }

    /**
     * Called when user clicks "Cancel" button on progress dialog
     */
    private void onCancelClicked(DialogInterface dlg, int i) {
        // Prevent crash in case no progress dialog was shown
        try {
            // Dismiss and cancel failures are swallowed separately, so a failed dismiss still lets
            // cancel(true) run, which asks AsyncTask to interrupt the background thread.
            progressDialog.dismiss();
        } catch (Exception de) {
        }
        try {
            cancel(true);
        } catch (Exception ce) {
        }
    }

    /**
     * Show progress dialog while book is being loaded in background
     */
    private void showProgressDialog() {
        try {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(StringIds.book_loading));
            // Back presses and outside taps cannot close the dialog, leaving the Cancel button as
            // the only way to abort from it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    activity.getString(StringIds.cancel),
                    (dlg, i) -> onCancelClicked(dlg, i));
            progressDialog.show();
        } catch (Exception ae) {
            // If the dialog cannot be built or shown, the load is cancelled rather than continued
            // without it.
            if (Log.isLoggable("BOOK_LOAD", android.util.Log.ERROR)) {
                Log.error("BOOK_LOAD", "Failed to start the async task.", ae);
            }
            cancel(true);
        }
    }

    private void showLoadError() {
        // Posted from the cancelled branch of doInBackground and reads the errorCode set there.
        DialogHelper.showError(activity, StringIds.book_load_error_title, errorCode);
    }
}
