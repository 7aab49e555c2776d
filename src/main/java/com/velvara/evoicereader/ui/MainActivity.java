/*
 * Runs the app's main screen: it starts and binds the background speech service, then builds a
 * view pager around it and keeps the play button, options menu and open book in step with that
 * service. Book opening comes through service connection, launch intents, new intents, activity
 * results and the back stack of earlier books, and all of it ends in loadBook, which needs both
 * the service and the reading page. Many other screens are started through result launchers, and
 * their result codes steer follow-up work such as reopening, searching or loading translation
 * voices. The fields verbaliser, readerFragment and pagerAdapter stay null until the service
 * connects, so most methods check them first.
 */
package com.velvara.evoicereader.ui;

import app.book.Book;
import app.book.Book2;
import app.book.WebBook;
import app.library.BookRepository;

import app.quametix.QuameTixEngine;
import app.quametix.PollyEngine;

import app.dialog.BadgeManager;
import app.dialog.DialogHelper;
import app.dialog.FilePicker;

import app.reader.settings.SettingsBottomSheet;

import app.auth.AuthService;

import app.files.FileManager;

import donation.DonationLauncher;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import logging.Log;

import crash.CrashReporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.R;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.preference.GeneralPreferenceActivity;
import com.velvara.evoicereader.preference.PreferenceFlags;
import com.velvara.evoicereader.preference.TtsPreferenceActivity;
import com.velvara.evoicereader.ui.account.AccountBaseActivity;
import com.velvara.evoicereader.ui.account.AmazonPollyNeuralVoice;
import com.velvara.evoicereader.ui.account.AmazonPollyVoice;
import com.velvara.evoicereader.ui.account.AzureNeuralVoiceSet;
import com.velvara.evoicereader.ui.account.QuameTixSetupErrorActivity;
import com.velvara.evoicereader.ui.account.LoginActivity;
import com.velvara.evoicereader.ui.account.LoginRequiredActivity;
import com.velvara.evoicereader.ui.account.LoginRequiredForTranslationActivity;
import com.velvara.evoicereader.ui.account.MyAccountActivity;
import com.velvara.evoicereader.ui.contribute.AboutActivity;
import com.velvara.evoicereader.verbaliser.Verbaliser;
import com.velvara.evoicereader.verbaliser.VerbaliserBinder;

import java.util.Objects;
import java.util.Stack;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * The main entry point of the application.
 */
public class MainActivity extends AccountBaseActivity
{

    /**
     * Log tag shared by every log call in this activity, including the static helpers.
     */
    private static final String TAG = "MAIN";

    /**
     * Static helper so a posted Runnable can restore a page index without capturing the activity's
     * state at post time.
     */
    private static void selectPage(final ViewPager pager, final int position)
    {
        pager.setCurrentItem(position);
    }

    /**
     * Page 2 is the reading page throughout this activity; search, bookmarks and full-screen
     * handling all switch to this same index.
     */
    private static void selectReadingPage(final ViewPager pager)
    {
        pager.setCurrentItem(2);
    }

    /**
     * Play button handler. It only reacts once the service is bound, and otherwise reports that
     * the service is not connected.
     */
    private class FabClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(final View view)
        {
            // verbaliser stays null until onServiceConnected runs, so an early tap lands here.
            if (verbaliser == null)
            {
                DialogHelper.showError(MainActivity.this, R.string.eci_error, R.string.service_not_connected);
            }
            else
            {
                // The playing tint is applied before the toggle only when a book is playable and
                // the button is not already marked active, so the button changes colour at once
                // instead of waiting for the service's callback.
                if (verbaliser.isPlayable() && !playbackActive)
                {
                    applyPlayingFab();
                }

                verbaliser.togglePlayback();
            }
        }
    }

    /**
     * Receives the bound service, then builds everything that depends on it: the pager adapter,
     * the reading-page callbacks, the first page shown and the first book.
     */
    private class VerbaliserConnection implements ServiceConnection
    {

        /**
         * Same as selectReadingPage but kept on the connection so it can be posted from
         * onServiceConnected.
         */
        private void selectReadingTab(final ViewPager pager)
        {
            pager.setCurrentItem(2);
        }

        /**
         * Used as the dismiss action of the fatal error dialog, so closing that dialog closes the
         * activity.
         */
        private void onDialogDismissed(final DialogInterface dialog)
        {
            finish();
        }

        /**
         * Can be delivered after the activity has started finishing, so the work is skipped when
         * the activity is destroyed or finishing.
         */
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            MainActivity self = MainActivity.this;

            if (!self.isDestroyed() && !self.isFinishing())
            {
                try
                {
                    // The binder is cast to the service's own binder type; a different binder
                    // class would throw here and end in the error dialog below.
                    VerbaliserBinder binder = (VerbaliserBinder) service;
                    verbaliser = (Verbaliser) binder.getService();

                    // The adapter needs the live service, which is why the pager is only set up
                    // here and not in onCreate.
                    pagerAdapter = new MainPagerAdapter(self, verbaliser);
                    readerFragment = pagerAdapter.getCallbacks();

                    // Routes the service's UI events to the reading page; onStop clears this and
                    // onResume sets it again.
                    verbaliser.setUiCallback(readerFragment);

                    final ViewPager mainPager = self.findViewById(R.id.main_pager);
                    // A limit of 4 keeps up to four pages on each side of the current one alive,
                    // so leaving and returning to the reading page does not rebuild it.
                    mainPager.setOffscreenPageLimit(4);
                    mainPager.addOnPageChangeListener(pagerAdapter);
                    mainPager.setAdapter(pagerAdapter);
                    // The adapter is attached before dismissIfIdle so the reading page exists when
                    // it is told to dismiss.
                    readerFragment.dismissIfIdle();

                    // Posted so the switch to the reading page happens after the pager has laid
                    // out its new adapter.
                    mainPager.post(() -> selectReadingTab(mainPager));

                    Intent intent = getIntent();

                    // This extra is set by showVisualPreferences when it restarts the activity. It
                    // is removed before use so a later reconnect with the same intent does not
                    // open the sheet again.
                    if (intent.hasExtra("show_visual_preferences"))
                    {
                        boolean showSettings = intent.getBooleanExtra("show_visual_preferences", false);

                        intent.removeExtra("show_visual_preferences");

                        if (showSettings)
                        {
                            showVisualPreferences();
                        }
                    }

                    // pendingBookRef is set when a view or send intent arrived before the service
                    // was bound. It wins over the service's current book and is cleared before
                    // opening so it is handled once.
                    if (pendingBookRef != null)
                    {
                        Book newBookRef = pendingBookRef;

                        pendingBookRef = null;

                        openBook(newBookRef);
                    }
                    else
                    {
                        // With no pending book, the activity adopts the book the service already
                        // holds, for example after the activity was recreated while the service
                        // kept running.
                        self.currentBook = verbaliser.getBook();

                        if (currentBook == null)
                        {
                            // Only when the service has no book at all does the startup logic pick
                            // the most recent or the welcome book.
                            openStartupBook();
                        }
                        else
                        {
                            invalidateOptionsMenu();
                        }
                    }

                    // playOnConnect comes from a play-from-search intent. With a playable book,
                    // playback starts now; otherwise the service is flagged so the book opened
                    // next starts playing.
                    if (verbaliser.isPlayable())
                    {
                        if (playOnConnect)
                        {
                            playOnConnect = false;

                            verbaliser.play();
                        }

                        if (verbaliser.isPlaying())
                        {
                            applyPlayingIcon();
                        }
                        else
                        {
                            applyPausedIcon();
                        }
                    }
                    else
                    {
                        applyIdleFab();

                        if (playOnConnect)
                        {
                            playOnConnect = false;
                            verbaliser.setOpeningNextBook(true);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure while wiring the pager or opening the first book is reported,
                    // and the dialog's dismiss action closes the activity.
                    CrashReporter.report(e);
                    DialogHelper.showDialog(self,
                                            R.string.eci_error,
                                            R.string.file_system_problem_no_local_files_cannot_install,
                                            this::onDialogDismissed);
                }
            }
        }

        /**
         * The activity cannot work without the service, so losing it ends the activity.
         */
        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            if (Log.isLoggable(TAG, android.util.Log.DEBUG))
            {
                Log.debug(TAG, "The service disconnected unexpectedly");
            }

            finish();
        }
    }

    /**
     * The launcher for the Edit Bookmark Activity.
     */
    ActivityResultLauncher<Intent> editBookmarkLauncher;

    /**
     * The connection to the verbaliser service.
     */
    private final ServiceConnection serviceConnection = new VerbaliserConnection();
    /**
     * The current book.
     */
    private Book2 currentBook = null;
    /**
     * Whether the fab is set to play or pause.
     */
    private boolean playbackActive = false;
    /**
     * Whether to start reading once the service is bound.
     */
    private boolean playOnConnect = false;
    /**
     * Callbacks into the reading page, taken from the pager adapter when the service connects;
     * null before that, which makes loadBook and several result handlers do nothing.
     */
    private MainActivityCallbacks readerFragment;
    /**
     * When <code>true</code> the full screen mode is active.
     */
    private boolean fullScreen = false;
    /**
     * Result of the update check: null until checkForUpgrade succeeds, then true or false. The
     * About screen only gets the extra once it is known.
     */
    private Boolean updateAvailable = null;
    /**
     * The previously opened books, most recent on top.
     */
    private final Stack<Book> bookHistory = new Stack<>();

    /**
     * Called with the update check result. It records updateAvailable, posts the matching action
     * bar icon to the UI thread, and sets the matching title directly.
     */
    private void applyUpgradeResult ( AppUpdateInfo result )
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            int titleId;

            // UPDATE_AVAILABLE: an upgrade is available. Any other status clears updateAvailable and
            // chooses between the trial and the default title.
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
            {
                updateAvailable = true;

                // Only the icon change is posted through runOnUiThread; the title below is set in
                // this call.
                runOnUiThread(() -> applyUpgradeTitle ( actionBar ) );

                titleId = R.string.title_app_upgrade_available;
            }
            else
            {
                updateAvailable = false;

                // With no update, the trial icon and title are used when the preference flag is
                // on, and the app name otherwise.
                if (PreferenceFlags.isEnabled())
                {
                    runOnUiThread(() -> applyTrialTitle ( actionBar ) );

                    titleId = R.string.title_app_trial_mode;
                }
                else
                {
                    runOnUiThread(() -> applyDefaultTitle ( actionBar ) );

                    titleId = R.string.eci_app_name;
                }
            }

            String title = getString(titleId);

            actionBar.setTitle(title);
        }
    }

    /**
     * The adapter of the main pager.
     */
    private MainPagerAdapter pagerAdapter;
    /**
     * The book added from another activity. When this value is not <code>Null</code>, onCreate was called before the service connected.
     */
    private Book pendingBookRef;

    /**
     * The launcher for the Reading List Activity.
     */
    ActivityResultLauncher<Intent> readingListLauncher;
    /**
     * The launcher for the LoginRequiredActivity and the QuameTixSetupErrorActivity.
     */
    ActivityResultLauncher<Intent> loginLauncher;
    /**
     * The launcher for the LoginRequiredForTranslationActivity.
     */
    ActivityResultLauncher<Intent> translationLoginLauncher;
    /**
     * The launcher for the General PreferenceActivity.
     */
    ActivityResultLauncher<Intent> preferencesLauncher;
    /**
     * The launcher for the TTS Preference Activity.
     */
    ActivityResultLauncher<Intent> ttsPreferencesLauncher;

    ActivityResultLauncher<Intent> pdfPreferencesLauncher;

    ActivityResultLauncher<Intent> openBookLauncher;

    ActivityResultLauncher<Intent> bookmarksLauncher;

    /**
     * The verbaliser that controls playback.
     */
    private Verbaliser verbaliser;

    /**
     * Catches up with a book the service loaded while this activity was not in the foreground. If
     * the service's book equals currentBook nothing changes; otherwise the old book's snapshot
     * goes onto the history stack and the menu and reading page are refreshed.
     */
    private void syncLoadedBook()
    {
        if (verbaliser != null && verbaliser.getBook() != null)
        {
            Book2 loadedBook = verbaliser.getBook();

            // Relies on the book's equals method, so an equal book causes no history entry and no
            // refresh.
            if (loadedBook.equals(currentBook))
            {
                return;
            }

            try
            {
                if (currentBook != null)
                {
                    // The snapshot is pushed before currentBook is replaced, so back navigation
                    // can return to the book that was open before.
                    pushHistory(currentBook.createSnapshot());
                }

                currentBook = loadedBook;

                invalidateOptionsMenu();

                if (readerFragment != null)
                {
                    readerFragment.applySettings(loadedBook);
                }
            }
            catch (Exception e)
            {
                if (Log.isLoggable(TAG, android.util.Log.ERROR))
                {
                    Log.error(TAG, "Failed to use the loaded book.", e);
                }
            }
        }
    }

    /**
     * False when no book is open, so a deleted book is only treated as current when one is loaded.
     */
    private boolean matchesCurrentBook(Uri uri)
    {
        return currentBook != null && currentBook.getUri().equals(uri);
    }

    /**
     * Removes every history entry with this Uri, not just the top one.
     */
    private void removeBookFromHistory ( Uri uri )
    {
        bookHistory.removeIf ( book -> isSameBook ( uri, book ) );
    }

    /**
     * Keeps at most one history entry per Uri. Example: history [A, B] with B on top, pushing A
     * gives [B, A] with A on top.
     */
    private void pushHistory ( Book bookRef )
    {
        removeBookFromHistory ( bookRef.getUri() );
        bookHistory.push ( bookRef );
    }

    /**
     * Opens the reading list and hands it a Messenger, so that screen can report back on the main
     * thread while it is still open, before any result is returned.
     */
    private void openReadingList()
    {
        Intent intent = new Intent(MainActivity.this, ReadingListActivity.class);

        // Connect the new Messenger class to a Handler.
        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(final Message msg)
            {
                try
                {
                    // Message 1 carries the Uri of a book removed from the list. If it is the open
                    // book, the welcome book is opened and stored as most recent; the Uri is
                    // dropped from history in either case.
                    if (msg.what == 1)
                    {
                        Uri uri = (Uri) msg.obj;

                        if (matchesCurrentBook(uri))
                        {
                            Book bookRef = Book.WELCOME;

                            AppPrefs.setMostRecentBook(bookRef);
                            openBook(bookRef);
                        }

                        removeBookFromHistory(uri);
                    }
                }
                catch (Exception e)
                {
                    if (Log.isLoggable(TAG, android.util.Log.ERROR))
                    {
                        Log.error(TAG,
                                  "Failed to open the welcome book after the current book has been deleted.",
                                  e);
                    }
                }
            }
        };

        // The Messenger wraps a Handler on the main looper, so the list screen's messages run on
        // the UI thread of this activity.
        intent.putExtra("MAIN_ACTIVITY_HANDLER", new Messenger(handler));

        readingListLauncher.launch(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the search screen.
     */
    private void openSearch()
    {
        // Search works the same way: the search screen sends messages through a Messenger and this
        // activity drives the reading page.
        Intent intent = new Intent(MainActivity.this, SearchActivity.class);

        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(final Message msg)
            {
                // Every search message first switches to the reading page so the result is
                // visible.
                ViewPager pager = findViewById(R.id.main_pager);

                if (pager.getCurrentItem() != 2)
                {
                    pager.setCurrentItem(2);
                }

                if (pagerAdapter != null)
                {
                    ReadModeController readingFragment = pagerAdapter.getReadingPage();

                    if (readingFragment != null)
                    {
                        // 2 searches forward and 3 backward, both with the search term in msg.obj;
                        // 4 clears the search state. Other codes are ignored.
                        switch (msg.what)
                        {
                            case 2:
                            {
                                String searchTerm = (String) msg.obj;

                                readingFragment.searchForward(searchTerm);

                                break;
                            }

                            case 3:
                            {
                                String searchTerm = (String) msg.obj;

                                readingFragment.searchBackward(searchTerm);

                                break;
                            }

                            case 4:
                            {
                                readingFragment.clearSearchState();

                                break;
                            }
                        }
                    }
                }
            }
        };

        intent.putExtra("SEARCH_HANDLER", new Messenger(handler));

        startActivity(intent);
    }

    /**
     * The result itself is ignored; any return from the bookmark editor triggers a reader refresh.
     */
    private void refreshReader(final ActivityResult result)
    {
        MainActivityCallbacks callbacks = readerFragment;

        if (callbacks != null)
        {
            callbacks.onBookLoaded(); // the reading page redraws its bookmark highlights on it
        }
    }

    /**
     * After the general preferences close, playback is stopped and the engine is prepared again,
     * so changed settings take effect on the next play.
     */
    private void onVerbaliserResult(final ActivityResult result)
    {
        if (verbaliser != null)
        {
            verbaliser.stop();
            verbaliser.prepareEngine();
        }
    }

    /**
     * Result of the PDF preferences. Code 2 reopens the current book through a view intent to this
     * activity, and code 3 restarts the current chapter on the reading page.
     */
    private void onReadingResult ( final ActivityResult result )
    {
        int resultCode = result.getResultCode();

        if (resultCode == 2)
        {
            openBookExternally(currentBook);
        }
        else if (resultCode == 3)
        {
            if (pagerAdapter != null)
            {
                ReadModeController readingFragment = pagerAdapter.getReadingPage();

                if (readingFragment != null)
                {
                    readingFragment.restartChapter(true);
                }
            }
        }
    }

    /**
     * Result of the file picker. Only RESULT_OK with a data Uri opens a book, using the returned
     * MIME type; a cancelled picker does nothing.
     */
    private void onBookSelected ( final ActivityResult result )
    {
        Intent intent = null;

        try
        {
            int resultCode = result.getResultCode();

            intent = result.getData();

            if (resultCode == Activity.RESULT_OK && intent != null)
            {
                Uri uri = intent.getData();

                if (uri != null)
                {
                    openBook(new Book(uri, intent.getType(), false));
                }
            }
        }
        catch (Exception e)
        {
            // The intent is added to the message so the crash report shows what was received.
            String message = "There was an error handling the select book activity result. " + intent;
            Exception details = new Exception(
                    message,
                    e);

            CrashReporter.report(details);
            DialogHelper.showError(
                    MainActivity.this, R.string.error_processing_the_input, R.string.there_was_an_error_processing_the_input_received_from_another_app);
        }
    }

    /**
     * Result codes of the reading list: 10 asks for the file picker, 20 returns a serialized book,
     * and any other code just refreshes the reading page when a book is playable.
     */
    private void onReadingListResult ( final ActivityResult result )
    {
        try
        {
            int resultCode = result.getResultCode();

            if (resultCode == 10)
            {
                FilePicker.showFilePicker(this, openBookLauncher);
            }
            else if (resultCode == 20)
            {
                // A code 20 without data throws here and ends in the catch below with an error
                // dialog.
                Intent intent = Objects.requireNonNull(result.getData());
                String bookRefStr = (String) intent.getSerializableExtra("book_ref");

                if (bookRefStr != null)
                {
                    // A string that cannot be deserialized gives null, which is reported and shown
                    // as a validation error instead of opening a book.
                    Book bookRef = Book.deserialize(bookRefStr);

                    if (bookRef == null)
                    {
                        CrashReporter.report(new Exception("Library activity sent an invalid bookRef: " + bookRefStr));

                        DialogHelper.showError(this,
                                               R.string.eci_error,
                                               R.string.validation_error_was_detected_when_the_application_attempted_to_open_the_requested_book_library);
                    }
                    else
                    {
                        openBook(bookRef);
                    }
                }
            }
            else if (verbaliser != null && readerFragment != null && verbaliser.isPlayable())
            {
                readerFragment.dismissIfIdle();
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(new Exception("There was an error handling the Reading List activity result.",
                                               e));

            DialogHelper.showError(this,
                                   R.string.eci_error,
                                   R.string.validation_error_was_detected_when_the_application_attempted_to_open_the_requested_book_library);
        }
    }

    /**
     * Result of the login-required and cloud setup screens, which send back the engine name they
     * were started with.
     */
    private void onLoginResult(final ActivityResult result)
    {
        Intent intent = null;

        try
        {
            int resultCode = result.getResultCode();

            intent = result.getData();
            String engineName;

            // "Amazon Polly" is the fallback only when no data intent came back; a data intent
            // without the extra leaves engineName null.
            if (intent != null)
            {
                engineName = intent.getStringExtra("engineName");
            }
            else
            {
                engineName = "Amazon Polly";
            }

            // Code 2 and code 1 both load the translation voice for the engine and differ only in
            // the boolean passed to loadTranslationTts.
            if (resultCode == 2)
            {
                if (verbaliser != null)
                {
                    verbaliser.loadTranslationTts(engineName, true);
                }
            }
            else if (resultCode == 1)
            {
                if (verbaliser != null)
                {
                    verbaliser.loadTranslationTts(engineName, false);
                }
            }
            else if (resultCode == 0)
            {
                openVoiceSettings();
            }
            else if (resultCode == 3)
            {
                // Code 3 opens the account screen for the engine's voice set. Example: an Azure
                // engine name gives AzureNeuralVoiceSet, a standard Polly name gives
                // AmazonPollyVoice, and any other name gives AmazonPollyNeuralVoice.
                DialogHelper.openAccountScreen(this,
                                          QuameTixEngine.isAzureEngine(engineName) ? new AzureNeuralVoiceSet() :
                                          PollyEngine.isStandardName(engineName) ?
                                          new AmazonPollyVoice() :
                                          new AmazonPollyNeuralVoice());
            }
        }
        catch (Exception e)
        {
            String message = "There was an error handling the Login activity result. " + intent;
            Exception details = new Exception(
                    message,
                    e);

            CrashReporter.report(details);
            DialogHelper.showError(
                    MainActivity.this, R.string.error_processing_the_input, R.string.there_was_an_error_processing_the_input_received_from_another_app);
        }
    }

    /**
     * Code 1 releases the reading page's pages and stops; code 2 opens the neural voice account
     * screen.
     */
    private void onTranslationLoginResult(final ActivityResult result)
    {
        try
        {
            int resultCode = result.getResultCode();

            // If code 1 arrives with no reader, the method falls through to the code 2 check,
            // which does not match, so nothing happens.
            if (resultCode == 1)
            {
                if (readerFragment != null)
                {
                    readerFragment.releasePages();

                    return;
                }
            }

            if (resultCode == 2)
            {
                DialogHelper.openAccountScreen(this, new AmazonPollyNeuralVoice());
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(new Exception(
                    "There was an error handling the Translation Login activity result.",
                    e));

            DialogHelper.showError(
                    this, R.string.error_processing_the_input, R.string.there_was_an_error_processing_the_input_received_from_another_app);
        }
    }

    /**
     * After the voice settings close, a test hint is shown only when the engine is initialized and
     * not busy, then the reading page is refreshed if a book is playable.
     */
    private void onTtsPreferencesResult(final ActivityResult result)
    {
        try
        {
            if (verbaliser != null)
            {
                if (verbaliser.isEngineInitialized() && !verbaliser.isEngineBusy())
                {
                    DialogHelper.showWarning(
                            MainActivity.this, R.string.text_to_speech_settings, R.string.please_test_the_voice_by_pressing_the_play_all_button);
                }

                if (readerFragment != null && verbaliser.isPlayable())
                {
                    readerFragment.dismissIfIdle();
                }
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(new Exception(
                    "There was an error handling the TTS Preferences activity result.",
                    e));
            DialogHelper.showError(
                    MainActivity.this, R.string.error_processing_the_input, R.string.there_was_an_error_processing_the_input_received_from_another_app);
        }
    }

    /**
     * Compares by Uri only, so two snapshots of the same book at different positions count as the
     * same book.
     */
    private static boolean isSameBook(final Uri uri, Book book)
    {
        return book.getUri().equals(uri);
    }

    /**
     * Reopens a book by sending a view intent with its Uri and MIME type to this same activity,
     * which then reads it like any external view request.
     */
    private void openBookExternally(Book2 book)
    {
        if (book == null)
        {
            return;
        }

        Intent externalIntent = new Intent(this, MainActivity.class);

        externalIntent.setAction(Intent.ACTION_VIEW);
        externalIntent.setDataAndType(book.getUri(), book.getMimeType());

        startActivity(externalIntent);
    }

    /**
     * Result of the bookmarks screen. Only code 11 with a bookmark extra goes on; the reading page
     * is then shown and the bookmark text passed to the reader's speak method.
     */
    private void onBookmarkResult(final ActivityResult result)
    {
        String bookmark;
        ViewPager pager;

        try
        {
            int resultCode = result.getResultCode();

            Intent intent = result.getData();

            // A missing intent or any other result code, such as a cancelled screen, ends here
            // without changes.
            if (intent == null || resultCode != 11)
            {
                return;
            }

            bookmark = intent.getStringExtra("bookmark");

            if (bookmark == null)
            {
                return;
            }

            try
            {
                pager = findViewById(R.id.main_pager);
            }
            catch (Exception e)
            {
                if (Log.isLoggable(TAG, android.util.Log.ERROR))
                {
                    Log.error(TAG, "Failed to to switch to UIModeReading.", e);
                }

                return;
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(new Exception("There was an error handling the Bookmarks activity result.", e));
            DialogHelper.showError(
                    MainActivity.this, R.string.error_processing_the_input, R.string.there_was_an_error_processing_the_input_received_from_another_app);

            return;
        }

        // Switching the page and speaking are in separate try blocks so a failure in one still
        // lets the other run.
        try
        {
            pager.setCurrentItem(2);
        }
        catch (Exception e)
        {
            // Fail silently
        }

        try
        {
            readerFragment.speak(bookmark);
        }
        catch (Exception e)
        {
            // Fail silently
        }
    }

    /**
     * Resets playbackActive together with the normal tint, so the flag and the button colour stay
     * in step.
     */
    void applyIdleFab()
    {
        playbackActive = false;

        int fabColour = getColor(R.color.fab_normal);
        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setBackgroundTintList(ColorStateList.valueOf(fabColour));
    }

    /**
     * Does nothing unless a playable book is loaded, so playbackActive is only set when the
     * service can play.
     */
    void applyPlayingFab()
    {
        if (verbaliser != null && verbaliser.isPlayable())
        {
            playbackActive = true;

            int fabColour = getColor(R.color.fab_playing);
            FloatingActionButton fab = findViewById(R.id.fab);

            fab.setBackgroundTintList(ColorStateList.valueOf(fabColour));
        }
    }

    /**
     * Both icon methods also apply the playing tint; the tint marks a playable book and the icon
     * marks whether speech is running or paused.
     */
    void applyPlayingIcon()
    {
        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.playing, getTheme()));

        applyPlayingFab();
    }

    void applyPausedIcon()
    {
        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.paused, getTheme()));

        applyPlayingFab();
    }

    /**
     * The service stopped speaking. This runs on the service's thread, before the icon update
     * that is posted to the UI thread, so only the state is changed here.
     */
    void stopPlayback()
    {
        playbackActive = false;
    }

    /**
     * The book could not be opened. The service's book was already closed by loadBook, so the
     * play button goes idle and the menu drops the items of the old book.
     */
    void onBookLoadFailed()
    {
        applyIdleFab();
        invalidateOptionsMenu();
    }

    /**
     * The three icon helpers are static and take the action bar, so they can be posted from
     * applyUpgradeResult without touching other activity state.
     */
    private static void applyDefaultTitle ( ActionBar actionBar )
    {
        actionBar.setIcon(R.drawable.icon);
    }

    private static void applyTrialTitle ( ActionBar actionBar )
    {
        actionBar.setIcon(R.drawable.trial);
    }

    private static void applyUpgradeTitle ( ActionBar actionBar )
    {
        actionBar.setIcon(R.drawable.upgrade);
    }

    /**
     * Starts with the app icon and name; applyUpgradeResult may later change both after the update
     * check.
     */
    private void initActionBar()
    {
        try
        {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setIcon(R.drawable.icon);

                String title = getString(R.string.eci_app_name);

                actionBar.setTitle(title);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setElevation(0.0f);
            }
        }
        catch (Exception e)
        {
            // Fail silently
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Failed to initialize the action bar.", e);
            }
        }
    }

    /**
     * Not focusable, so keyboard focus does not move onto the play button. Opacity comes from
     * preferences, and toggleFullScreen and the settings sheet change it later.
     */
    private void initFab()
    {
        try
        {
            FloatingActionButton fab = findViewById(R.id.fab);

            fab.setFocusable(false);
            fab.setOnClickListener(new FabClickListener());
            fab.setAlpha(AppPrefs.getFabOpacity());

            applyIdleFab();
        }
        catch (Exception e)
        {
            // Fail silently
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Failed to initialize the floating action button.", e);
            }
        }
    }

    private void initTabStrip()
    {
        try
        {
            PagerTabStrip tabs = findViewById(R.id.pager_title_strip);
            int colour = getColor(R.color.text_black);

            tabs.setTextColor(colour);
            tabs.setTabIndicatorColor(colour);
        }
        catch (Exception e)
        {
            // Fail silently
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Failed to initialize the tab strip.", e);
            }
        }
    }

    /**
     * Sets up the layout, starts and binds the service, and reads the launch intent. The layout
     * must exist first because onServiceConnected looks up the pager in it.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void initializeUi()
    {
        setContentView(R.layout.activity_main);

        // Binding is asynchronous, so the flags set below are already in place when
        // onServiceConnected runs.
        startVerbaliserService();

        AuthService.initializeClient(this);

        initActionBar();
        initTabStrip();
        initFab();

        Intent intent = getIntent();
        String action = intent.getAction();

        // A play-from-search request cannot play yet, so it is remembered in playOnConnect until
        // the service connects.
        if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action))
        {
            playOnConnect = true;
        }
        else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action))
        {
            // A view or send intent is parsed now but opened only after the service connects,
            // through pendingBookRef.
            pendingBookRef = readBookFromIntent(intent);
        }
    }

    /**
     * Returns the first web link found in the sent text as a book, or <code>null</code> when there is none.
     */
    private Book detectLink(final String sentText)
    {
        // Requires non-null text; callers pass only text they have already checked.
        Objects.requireNonNull(sentText, "The sentText must not be null for detectLink.");

        Matcher matcher = Patterns.WEB_URL.matcher(sentText);

        // Only the first URL match in the text is used. Example: "see example.org and example.net"
        // yields a web book for example.org; text with no match returns null.
        if (matcher.find())
        {
            Uri uri = Uri.parse(matcher.group());

            Objects.requireNonNull(uri, "The sent text does not contain a valid web link: " + sentText);

            return new Book(uri, null, false);
        }

        return null;
    }

    /**
     * Reads the book from an ACTION_VIEW or ACTION_SEND intent, then resets the intent so it is not handled again.
     */
    private Book readBookFromIntent(final Intent intent)
    {
        try
        {
            String action = intent.getAction();
            String type = intent.getType();

            if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null)
            {
                return new Book(intent.getData(), type, false);
            }

            if (!Intent.ACTION_SEND.equals(action))
            {
                return null;
            }

            BaseBundle extras = intent.getExtras();

            Objects.requireNonNull(extras, "Unable to handle an ACTION_SEND, extras was null.");

            // For text/plain, a present text extra decides the result, even when it holds no link;
            // the stream extra is checked only if the text is absent or the type differs.
            if ("text/plain".equals(type))
            {
                CharSequence sentText = (CharSequence) extras.get(Intent.EXTRA_TEXT);

                if (sentText != null)
                {
                    return detectLink(sentText.toString());
                }
            }

            Uri stream = (Uri) extras.get(Intent.EXTRA_STREAM);

            if (stream == null)
            {
                return null;
            }

            return new Book(stream, null, false);
        }
        catch (Exception e)
        {
            String message = "There was an error handling sent data.\n" + e.getMessage();

            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, message, e);
            }

            DialogHelper.showError(this, R.string.error_handling_sent_data, R.string.sent_data_could_not_be_opened);

            return null;
        }
        finally
        {
            intent.setAction(Intent.ACTION_MAIN);
            intent.setData(null);
            intent.putExtras(new Bundle());
        }
    }

    /**
     * Re-setting the same adapter makes the pager rebuild its pages for the new configuration.
     * setAdapter resets the position, so the old index is saved and restored in a posted call.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (readerFragment != null)
        {
            readerFragment.resumePages();
        }

        try
        {
            ViewPager pager = findViewById(R.id.main_pager);
            int pageIndex = pager.getCurrentItem();

            pager.setAdapter(pagerAdapter);
            pager.post(() -> selectPage(pager, pageIndex));
        }
        catch (Exception e)
        {
            // Fail silently
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Failed to to switch to UIModeReading.", e);
            }
        }

        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Passes null instead of savedInstanceState, so the framework restores no saved fragment
        // or view state and the pager is rebuilt from the service.
        super.onCreate(null);

        // Result launchers must be registered before the activity is started, so this comes before
        // any startup path, including the dialog branch.
        registerLaunchers();

        // When the app is sideloaded, startup waits for the license dialog; its dismiss action
        // then continues with initializeUi.
        if (App.isSideloaded())
        {
            CrashReporter.report(new Exception("App not installed from Google Play"));
            DialogHelper.showDialog(
                    this, R.string.license_verification_failed, R.string.license_could_not_be_verified, this::continueStartup);
        }
        else
        {
            initializeUi();
        }
    }

    /**
     * Dismiss callback of the license dialog; it continues the normal startup.
     */
    private void continueStartup(final DialogInterface dialog)
    {
        initializeUi();
    }

    /**
     * Pairs each launcher with its result handler. pdfPreferencesLauncher goes to onReadingResult
     * and preferencesLauncher to onVerbaliserResult.
     */
    private void registerLaunchers()
    {
        editBookmarkLauncher = registerActivityResultLauncher(this::refreshReader);
        preferencesLauncher = registerActivityResultLauncher(this::onVerbaliserResult);
        pdfPreferencesLauncher = registerActivityResultLauncher(this::onReadingResult);
        openBookLauncher = registerActivityResultLauncher(this::onBookSelected);
        readingListLauncher = registerActivityResultLauncher(this::onReadingListResult);
        loginLauncher = registerActivityResultLauncher(this::onLoginResult);
        translationLoginLauncher = registerActivityResultLauncher(this::onTranslationLoginResult);
        ttsPreferencesLauncher = registerActivityResultLauncher(this::onTtsPreferencesResult);
        bookmarksLauncher = registerActivityResultLauncher(this::onBookmarkResult);
    }

    /**
     * The service's UI callback is cleared only while it still points at this activity's reader,
     * so a callback set by another instance stays in place.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (verbaliser != null)
        {
            if (verbaliser.getUiCallback() == readerFragment)
            {
                verbaliser.setUiCallback(null);
            }
        }

        try
        {
            unbindService(serviceConnection);
        }
        catch (Exception e)
        {
            // This can only be unbound when the instance was bound
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Got an error when disconnecting from the service.", e);
            }
        }
    }

    /**
     * Handles intents delivered to the running activity. Unlike initializeUi, a book can be opened
     * at once here when the service is already bound.
     */
    @Override
    public void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);

        // This is the handler for an ACTION_SEND or ACTION_VIEW while the activity is in the foreground
        String action = intent.getAction();

        if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action))
        {
            // With no service yet, the play request is dropped here; playOnConnect is not set on
            // this path.
            if (verbaliser != null)
            {
                verbaliser.play();
            }
        }
        else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action))
        {
            Book newBookRef = readBookFromIntent(intent);

            // Stored first so a book still opens through onServiceConnected when the service is
            // not bound yet; cleared again when it can be opened now.
            pendingBookRef = newBookRef;

            if (newBookRef != null && verbaliser != null)
            {
                pendingBookRef = null;

                // Playback is stopped and open dialogs are dismissed before the new book replaces
                // the current one.
                verbaliser.stop();
                DialogHelper.dismissAll();
                openBook(newBookRef);
            }
        }
    }

    /**
     * The action post selection.
     *
     * @param item The selected action
     *
     * @return Whether the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Most items stop playback before leaving the reading page; full screen, view options,
        // equalizer, voice settings, bookmarks, phonemes, about, donate and store items do not
        // stop it here, though voice settings, bookmarks and phonemes stop it inside their own
        // methods.
        int id = item.getItemId();

        if (id == R.id.action_show_open_file)
        {
            Verbaliser verb = this.verbaliser;

            if (verb != null)
            {
                verb.stop();
            }

            FilePicker.showFilePicker(this, openBookLauncher);

            return true;
        }

        if (id == R.id.action_show_composition_list)
        {
            Verbaliser verb = this.verbaliser;

            if (verb != null)
            {
                verb.stop();
            }

            openReadingList();

            return true;
        }

        if (id == R.id.action_show_search)
        {
            Verbaliser verb = this.verbaliser;

            if (verb != null)
            {
                verb.stop();
            }

            openSearch();

            return true;
        }

        if (id == R.id.action_show_full_screen)
        {
            toggleFullScreen();

            return true;
        }

        if (id == R.id.action_show_general_preferences)
        {
            Verbaliser verb = this.verbaliser;

            if (verb != null)
            {
                verb.stop();
            }

            Intent intent = new Intent(this, GeneralPreferenceActivity.class);

            preferencesLauncher.launch(intent);

            return true;
        }

        if (id == R.id.action_show_view_options_preferences)
        {
            showVisualPreferences();

            return true;
        }

        if (id == R.id.action_show_equalizer)
        {
            openPreferredEqualizer();

            return true;
        }

        if (id == R.id.action_show_voice_preferences)
        {
            openVoiceSettings();

            return true;
        }

        if (id == R.id.action_bookmarks)
        {
            openBookmarks();
            return true;
        }

        if (id == R.id.action_phonemes)
        {
            openPhonemes();
            return true;
        }

        if (id == R.id.action_show_login)
        {
            Verbaliser verb = this.verbaliser;

            if (verb != null)
            {
                verb.stop();
            }

            Intent intent = new Intent(this, LoginActivity.class);

            startActivity(intent);

            return true;
        }

        if (id == R.id.action_show_my_account)
        {
            Verbaliser verb = this.verbaliser;

            if (verb != null)
            {
                verb.stop();
            }

            Intent intent = new Intent(this, MyAccountActivity.class);

            startActivity(intent);

            return true;
        }

        if (id == R.id.action_show_pdf_preferences)
        {
            Verbaliser verb = this.verbaliser;

            if (verb != null)
            {
                verb.stop();
            }

            Intent intent = new Intent(this, PDFPreferenceActivity.class);

            pdfPreferencesLauncher.launch(intent);

            return true;
        }

        if (id == R.id.action_show_web_page_preferences)
        {
            Verbaliser verb = this.verbaliser;

            if (verb != null)
            {
                verb.stop();
            }

            Intent intent = new Intent(this, WebPagePreferenceActivity.class);

            startActivity(intent);

            return true;
        }
        if (id == R.id.action_welcome)
        {
            Verbaliser verb = this.verbaliser;

            if (verb != null)
            {
                verb.stop();
            }
            Book bookRef = Book.WELCOME;

            openBook(bookRef);
            return true;
        }
        if (id == R.id.action_exit)
        {
            Verbaliser verb = this.verbaliser;

            // Exit goes through the service when it is bound, and the activity finishes itself
            // only when it is not.
            if (verb != null)
            {
                verb.exit();
            }
            else
            {
                finish();
            }

            return true;
        }

        if (id == android.R.id.home || id == R.id.action_show_about)
        {
            try
            {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);

                // Passed only after the update check has answered, so the About screen can tell
                // unknown from no update.
                if (updateAvailable != null)
                {
                    intent.putExtra("updateAvailable", updateAvailable);
                }

                startActivity(intent);
            }
            catch (Exception e)
            {
                if (Log.isLoggable(TAG, android.util.Log.ERROR))
                {
                    Log.error(TAG, "Failed to open the About activity.", e);
                }
            }

            return true;
        }
        if (id == R.id.action_show_donate)
        {
            DonationLauncher.launch(this);

            return true;
        }
        if (id == R.id.action_show_visit_play_store)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://docs.example/help"));
                startActivity(intent);
            }
            catch (Exception e)
            {
                if (Log.isLoggable(TAG, android.util.Log.ERROR))
                {
                    Log.error(TAG, "Failed to open play store for upgrade.", e);
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after each invalidateOptionsMenu call, so menu visibility follows the current book, the
     * login state and the screen width.
     */
    @Override
    @SuppressLint("AlwaysShowAction")
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // The phonemes item is shown only while a playable book is loaded.
        boolean playable = verbaliser != null && verbaliser.isPlayable();
        MenuItem translationsItem = menu.findItem(R.id.action_phonemes);
        translationsItem.setVisible(playable);
        MenuItem accountItem = menu.findItem(R.id.action_show_my_account);
        MenuItem loginItem = menu.findItem(R.id.action_show_login);

        // Exactly one of the account and login items is visible, depending on the login state.
        if (AuthService.isLoggedIn())
        {
            accountItem.setVisible(true);
            loginItem.setVisible(false);
        }
        else
        {
            accountItem.setVisible(false);
            loginItem.setVisible(true);
        }

        MenuItem pdfPreferencesItem = menu.findItem(R.id.action_show_pdf_preferences);

        pdfPreferencesItem.setVisible(currentBook != null && currentBook.isPdf());

        MenuItem webPreferencesItem = menu.findItem(R.id.action_show_web_page_preferences);

        // The web page preferences item appears only when the open book is a WebBook.
        webPreferencesItem.setVisible(currentBook != null && currentBook instanceof WebBook);

        // Each width step in dp pins one more item to the action bar. Example: at 450 dp,
        // bookmarks, search and full screen are shown as actions and the rest stay in the overflow
        // menu.
        int smAuto = 320;
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;

        // Try to avoid overflow where not necessary
        if (screenWidthDp > smAuto)
        {
            menu.findItem(R.id.action_bookmarks).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (screenWidthDp > 380)
        {
            menu.findItem(R.id.action_show_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (screenWidthDp > 440)
        {
            menu.findItem(R.id.action_show_full_screen).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (screenWidthDp > 500)
        {
            menu.findItem(R.id.action_show_open_file).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (screenWidthDp > 560)
        {
            menu.findItem(R.id.action_show_equalizer).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (screenWidthDp > 620)
        {
            menu.findItem(R.id.action_show_my_account).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_show_login).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (screenWidthDp > 680)
        {
            menu.findItem(R.id.action_show_general_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the one this activity passes on to the service so it can refresh its
        // permission state.
        if (requestCode == 1)
        {
            if (verbaliser != null)
            {
                verbaliser.refreshPermissions();
            }
        }
    }

    /**
     * Restores what onStop cleared: it picks up any book the service loaded meanwhile, sets the UI
     * callback again and redraws the play button from the service's state.
     */
    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();

            // Update the fab
            if (verbaliser != null)
            {
                if (readerFragment != null)
                {
                    syncLoadedBook();
                    verbaliser.setUiCallback(readerFragment);
                    readerFragment.dismissIfIdle();
                }

                // The button follows the service: playing icon while speaking, paused icon when a
                // book is playable but idle, idle tint otherwise.
                if (verbaliser.isPlayable())
                {
                    if (verbaliser.isPlaying())
                    {
                        // Apply the playing icon
                        applyPlayingIcon();
                    }
                    else
                    {
                        applyPausedIcon();
                    }
                }
                else
                {
                    applyIdleFab();
                }
            }
        }
        catch (Exception e)
        {
            // Fail silently
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The update check runs on each start, so the title and icon follow the latest result.
        checkForUpgrade();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (verbaliser != null)
        {
            // The callback is cleared only if it still belongs to this activity's reader, so a
            // stopped screen gets no UI events.
            if (verbaliser.getUiCallback() == readerFragment)
            {
                verbaliser.setUiCallback(null);
            }
        }

        BaseScreen.releaseWakeLock(this);
    }

    /**
     * Applies a loaded book. With freshBook false and a book open, the current book's snapshot is
     * pushed to history first, then the service opens the new book and the menu and reader are
     * refreshed.
     */
    public void playBook(Book2 bookData, boolean freshBook)
    {
        if (verbaliser == null)
        {
            return;
        }

        try
        {
            if (!freshBook && currentBook != null)
            {
                Book bookRef = currentBook.createSnapshot();

                pushHistory(bookRef);
            }

            // currentBook is replaced only after the service accepts the book, so a throw leaves
            // the previous book as current.
            verbaliser.openBook(bookData);

            currentBook = bookData;

            // Announces the change for screen readers through the drawer layout.
            findViewById(R.id.drawer_layout).announceForAccessibility(getString(R.string.book_opened));
            invalidateOptionsMenu();

            if (readerFragment != null)
            {
                readerFragment.applySettings(bookData);
            }

            verbaliser.registerBookListener();
        }
        catch (Exception e)
        {
            // Fail silently
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Failed to use the loaded book.", e);
            }
        }

        // Runs after the try block, so the badge check happens whether or not the book loaded.
        BadgeManager.maybeShowBadge(this);
    }

    @Override
    public void showErrorMessage(final int codeResourceId)
    {
        // The account callbacks may arrive off the UI thread, so their dialogs are shown through
        // runOnUiThread.
        ThreadUtils.runOnUiThread(() -> showMessage(codeResourceId));
    }

    @Override
    public void onPurchaseFinished()
    {
    }

    @Override
    public void onPurchaseResponse(final JSONObject json)
    {
        ThreadUtils.runOnUiThread(this::showDefaultMessage);
    }

    private void showDefaultMessage()
    {
        DialogHelper.showError(MainActivity.this, R.string.account_error, R.string.buzz);
    }

    private void showMessage(int messageId)
    {
        DialogHelper.showError(MainActivity.this, R.string.account_error, messageId);
    }

    /**
     * Pops the most recent book and loads it with history use turned on; an empty stack does
     * nothing.
     */
    private void openPreviousBook()
    {
        if (!bookHistory.isEmpty())
        {
            loadBook(bookHistory.pop(), true);
        }
    }

    /**
     * Back first leaves full screen. Otherwise it asks for confirmation: with history it offers
     * the previous book, without it offers to exit.
     */
    @Override
    public void onBackPressed()
    {
        if (fullScreen)
        {
            toggleFullScreen();

            return;
        }

        String question;
        Runnable onConfirm;

        if (!bookHistory.isEmpty())
        {
            question = getString(R.string.previous);
            onConfirm = this::openPreviousBook;
        }
        else
        {
            question = getString(R.string.exit);
            onConfirm = this::finishBackPress;
        }

        DialogHelper.showConfirm(question, onConfirm);
    }

    /**
     * Calls the superclass back handling directly, so this class's confirmation is skipped and the
     * activity closes.
     */
    private void finishBackPress()
    {
        super.onBackPressed();
    }

    /**
     * Switches the pager to page 2; a missing pager is only logged.
     */
    public void showReadingPage()
    {
        try
        {
            ViewPager pager = findViewById(R.id.main_pager);

            pager.setCurrentItem(2);
        }
        catch (Exception e)
        {
            // Fail silently
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Failed to to switch to UIModeReading.", e);
            }
        }
    }

    public void openPdfPreferences()
    {
        Intent intent = new Intent(this, PDFPreferenceActivity.class);

        pdfPreferencesLauncher.launch(intent);
    }

    /**
     * Stops playback before opening the bookmarks list; its result reaches onBookmarkResult.
     */
    public void openBookmarks()
    {
        Verbaliser verb = this.verbaliser;

        if (verb != null)
        {
            verb.stop();
        }

        Intent intent = new Intent(this, BookmarksActivity.class);

        bookmarksLauncher.launch(intent);
    }

    /**
     * Needs the service for its audio session id, so nothing opens while the service is unbound.
     */
    public void openEqualizer()
    {
        if (verbaliser != null)
        {
            try
            {
                Intent intent = new Intent(this, EqualizerActivity.class);

                intent.putExtra("AudioSessionId", verbaliser.getAudioSessionId());
                startActivity(intent);
            }
            catch (Exception e)
            {
                if (Log.isLoggable(TAG, android.util.Log.ERROR))
                {
                    Log.error(TAG, "Showing the built in equalizer failed.", e);
                }
            }
        }
    }

    /**
     * The preference picks the built-in equalizer or the system one; the system path falls back to
     * the built-in screen when no app handles it.
     */
    public void openPreferredEqualizer()
    {
        if (AppPrefs.isBuiltInEqualizer())
        {
            openEqualizer();
        }
        else
        {
            openSystemEqualizer();
        }
    }

    public void openPhonemes()
    {
        Verbaliser verb = this.verbaliser;

        if (verb != null)
        {
            verb.stop();
        }

        startActivity(new Intent(this, PhonemesActivity.class));
    }

    /**
     * The system equalizer is given the service's audio session, this package name and the voice
     * content type so it can attach its effects to the speech output.
     */
    public void openSystemEqualizer()
    {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

        // Not contained on all devices
        if (intent.resolveActivity(getPackageManager()) == null)
        {
            openEqualizer();
        }
        else
        {
            try
            {
                if (verbaliser != null)
                {
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, verbaliser.getAudioSessionId());
                }

                intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_VOICE);

                startActivity(intent);
            }
            catch (Exception e)
            {
                if (Log.isLoggable(TAG, android.util.Log.ERROR))
                {
                    Log.error(TAG, "Failed to show the system equalizer.", e);
                }
            }
        }
    }

    public void openVoiceSettings()
    {
        Verbaliser verb = this.verbaliser;

        if (verb != null)
        {
            verb.stop();
        }

        openTtsPreferences();
    }

    /**
     * Flips the flag first, but views only change when an action bar exists. Entering hides the
     * bar and tab strip and makes the play button nearly transparent; leaving restores them and
     * the preferred opacity.
     */
    public void toggleFullScreen()
    {
        fullScreen = !fullScreen;

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            View decorView = getWindow().getDecorView();

            if (fullScreen)
            {
                actionBar.hide();
                PagerTabStrip pagerTabStrip = findViewById(R.id.pager_title_strip);
                pagerTabStrip.setVisibility(View.GONE);
                AppCompatImageView pdfPageControls = findViewById(R.id.pdf_controls_container);

                // In full screen the PDF controls move to the top; on exit they are pushed down by
                // the tab strip's height so they sit below it.
                pdfPageControls.setTranslationY(0);

                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                FloatingActionButton fab = findViewById(R.id.fab);

                fab.setAlpha(0.1F);
                DialogHelper.showHint(R.string.disable_full_screen_help);
            }
            else
            {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                actionBar.show();
                View pagerTabStrip = findViewById(R.id.pager_title_strip);
                pagerTabStrip.setVisibility(View.VISIBLE);
                AppCompatImageView pdfPageControls = findViewById(R.id.pdf_controls_container);

                pdfPageControls.setTranslationY(pagerTabStrip.getMeasuredHeight());

                FloatingActionButton fab = findViewById(R.id.fab);

                fab.setAlpha(AppPrefs.getFabOpacity());
            }
        }
    }

    public Book2 getCurrentBook()
    {
        return currentBook;
    }

    public boolean isFullScreen()
    {
        return fullScreen;
    }

    /**
     * Asks the update library for update info; success goes to applyUpgradeResult and failure is
     * only logged.
     */
    public void checkForUpgrade()
    {
        try
        {
            Task task = AppUpdateManagerFactory.create(this).getAppUpdateInfo();

            task.addOnFailureListener ( MainActivity::logUpgradeError );
            // The task is a raw Task, so the lambda is cast to give the listener its AppUpdateInfo
            // type.
            task.addOnSuccessListener ( (OnSuccessListener<AppUpdateInfo>) result -> applyUpgradeResult ( result ) );
        }
        catch (Exception e)
        {
            // Fail silently
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Failed to check for upgrade.", e);
            }
        }
    }

    private static void logUpgradeError ( Exception exception )
    {
        if (Log.isLoggable(TAG, android.util.Log.ERROR))
        {
            Log.error(TAG, "Failed to check for upgrade.", exception);
        }
    }

    /**
     * Returns the reading page's chapter index, or -1 when the pager or reading page does not
     * exist yet.
     */
    public int getCurrentPage()
    {
        if (pagerAdapter != null)
        {
            ReadModeController readingFragment = pagerAdapter.getReadingPage();

            if (readingFragment != null)
            {
                return readingFragment.getChapterIndex();
            }
        }

        return -1;
    }

    public void openTtsPreferences()
    {
        Intent intent = new Intent(this, TtsPreferenceActivity.class);

        ttsPreferencesLauncher.launch(intent);
    }

    /**
     * The chapter jump runs at once, but the switch to the reading page is delayed 50 ms.
     */
    void scrollToPosition(int position)
    {
        ViewPager pager = findViewById(R.id.main_pager);

        pager.postDelayed(() -> selectReadingPage(pager), 50L);

        if (pagerAdapter != null)
        {
            ReadModeController readingFragment = pagerAdapter.getReadingPage();

            if (readingFragment != null)
            {
                readingFragment.jumpToChapter(position);
            }
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing instance of the screen forward instead of stacking a new
     * one.
     */
    public void showNotEnoughCredit(String engineName)
    {
        Intent intent = new Intent(this, NotEnoughCreditActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("engineName", engineName);

        startActivity(intent);
    }

    /**
     * Started through loginLauncher with the engine name, so onLoginResult can read the same name
     * back from the result.
     */
    public void showLoginRequired(String engineName)
    {
        Intent intent = new Intent(this, LoginRequiredActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("engineName", engineName);
        loginLauncher.launch(intent);
    }

    /**
     * Opens the most recent book when auto load is on and one is stored. If the app crashed last
     * time, it opens the welcome book, clears the crash flag and explains why. Example: stored
     * book, auto load on, crash flag set gives the welcome book and an error dialog; no stored
     * book gives the welcome book.
     */
    public void openStartupBook()
    {
        Book bookRef = AppPrefs.getMostRecentBook();
        boolean loadRecent = AppPrefs.isAutoLoad(true);

        if (bookRef != null && loadRecent)
        {
            boolean crashed = AppPrefs.hasCrashed();

            // Do not continually open a book that crashes the app and prevents its use
            if (crashed)
            {
                bookRef = Book.WELCOME;

                openBook(bookRef);

                AppPrefs.clearCrash();

                DialogHelper.showError(this, R.string.reading_list, R.string.try_to_load_a_different_book_as_the_previous_one_may_have_crashed);

                return;
            }
        }
        else
        {
            bookRef = Book.WELCOME;
        }

        openBook(bookRef);
    }

    /**
     * Passes the page index to the reading page; before the service connects there is no reader
     * and the call does nothing.
     */
    public void setReaderPosition(int targetPosition)
    {
        MainActivityCallbacks callbacks = readerFragment;

        if (callbacks != null)
        {
            callbacks.setPageIndex(targetPosition);
        }
    }

    /**
     * Starts the service so it keeps running apart from the binding, then binds it. startService
     * can be refused while the app counts as background on Android 8.0 and later, hence the
     * foreground start fallback.
     */
    private void startVerbaliserService()
    {
        Intent verbaliserIntent = new Intent(this, Verbaliser.class);

        try
        {
            startService(verbaliserIntent);
        }
        catch (Throwable t)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                try
                {
                    startForegroundService(verbaliserIntent);
                }
                catch (Throwable errorAgain)
                {
                    try
                    {
                        // Try as last ditch
                        startForegroundService(verbaliserIntent);
                    }
                    catch (Throwable ignored) { }
                }
            }
        }

        // Binding runs whether or not a start succeeded; BIND_AUTO_CREATE creates the service for
        // the binding if needed.
        bindService(verbaliserIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void showVisualPreferences()
    {
        try
        {
            // onApply restarts the activity so new visual settings apply to every view; onNoChange
            // only refreshes the play button opacity and the reader pages.
            SettingsBottomSheet.SettingsActionListener listener = new SettingsBottomSheet.SettingsActionListener()
            {
                @Override
                public void onApply()
                {
                    try
                    {
                        // The new intent carries show_visual_preferences, which onServiceConnected
                        // reads to open this sheet again after the restart.
                        finish();

                        // Restart the activity and reopen the visual preferences
                        Intent intent = new Intent(MainActivity.this, MainActivity.class);

                        intent.putExtra("show_visual_preferences", true);

                        // Zero transitions around startActivity hide the restart animation.
                        overridePendingTransition(0, 0);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                    catch (Exception e)
                    {
                        // Fail silently
                        if (Log.isLoggable(TAG, android.util.Log.ERROR))
                        {
                            Log.error(TAG, "Failed to restart main activity when returning form preferences.", e);
                        }
                    }
                }

                @Override
                public void onNoChange()
                {
                    try
                    {
                        FloatingActionButton playBtn = findViewById(R.id.fab);
                        playBtn.setAlpha(AppPrefs.getFabOpacity());
                    }
                    catch (Exception e)
                    {
                        if (Log.isLoggable(TAG, android.util.Log.ERROR))
                        {
                            Log.error(TAG, "Failed to update the fab transparency.", e);
                        }
                    }

                    if (readerFragment != null)
                    {
                        readerFragment.resumePages();
                    }
                }
            };

            new SettingsBottomSheet(this).setListener(listener).show();

            // The reading page is shown behind the sheet so changes are visible while adjusting.
            showReadingPage();
        }
        catch (Throwable ignored)
        {
            // Fail silently
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Cannot show visual preferences dialog.", ignored);
            }
        }
    }

    public void checkBatteryOptimization()
    {
        // Passes openBatterySettings as the action BadgeManager runs when the user chooses to
        // change battery optimization.
        BadgeManager.checkBatteryOptimizations(this, this.verbaliser, this::openBatterySettings);
    }

    /**
     * Stops playback before leaving for the system battery optimization list; any failure is
     * logged and shown as a dialog.
     */
    public void openBatterySettings()
    {
        try
        {
            Verbaliser currentVerbaliser = this.verbaliser;

            if (currentVerbaliser != null)
            {
                currentVerbaliser.stop();
            }

            Intent intent = new Intent();

            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        }
        catch (Exception e)
        {
            if (Log.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.error(TAG, "Failed to show the battery optimization settings.", e);
            }

            DialogHelper.showError(MainActivity.this, R.string.upgrade, R.string.sorry_but_the_upgrade_mechanism_is_not_working_on_this_device);
        }
    }

    /**
     * Called when a book ends. With auto-next on it opens the next title from the reading list, or
     * shows that the book ended; with it off it shows the append-mode toast.
     */
    public void openNextBook(String title)
    {
        if (AppPrefs.isAutoNext())
        {
            String next = ReadingListAdapter.getNextTitle(title);

            if (next != null)
            {
                if (Log.isLoggable(TAG, android.util.Log.DEBUG))
                {
                    Log.debug(TAG, "Book " + title + " ended, will open next book " + next);
                }

                DialogHelper.showToast(R.string.loading_next_book);

                Book bookRef = BookRepository.findBook(next);

                // The flag is set before openBook so the service can tell that this load follows
                // the end of a book.
                verbaliser.setOpeningNextBook(true);
                openBook(bookRef);
                // Stored as most recent so a restart resumes with the new book.
                AppPrefs.setMostRecentBook(bookRef);
            }
            else
            {
                DialogHelper.showToast(R.string.book_ended);
            }

            return;
        }

        DialogHelper.showToast(R.string.reading_list_append_mode);
    }

    /**
     * Opens a book without reading from history; openPreviousBook uses loadBook directly with
     * history turned on.
     */
    public void openBook(Book bookRef)
    {
        loadBook(bookRef, false);
    }

    /**
     * Does nothing until both the service and the reading page exist. It closes the service's book
     * first and then loads the new one in a background task.
     */
    private void loadBook(Book bookRef, boolean useHistory)
    {
        if (verbaliser == null || readerFragment == null)
        {
            return;
        }

        verbaliser.closeBook();

        new BookLoadTask(this, useHistory).execute(bookRef);
    }

    /**
     * The edited bookmark comes back through editBookmarkLauncher, whose handler refreshes the
     * reader.
     */
    public void openEditBookmark(String text)
    {
        Intent intent = new Intent(MainActivity.this, EditBookmarkActivity.class);

        intent.putExtra("bookmark", text);

        editBookmarkLauncher.launch(intent);
    }

    /**
     * Looks up a location title in the open book. Example: findLocation returning 7 jumps to
     * chapter 7 and gives true; -1 or no open book gives false.
     */
    public boolean jumpToLocation(String title)
    {
        if (currentBook != null)
        {
            int position = currentBook.findLocation(title);

            if (position != -1)
            {
                scrollToPosition(position);

                return true;
            }
        }

        return false;
    }

    public void showErrorNotice()
    {
        DialogHelper.showError(MainActivity.this, R.string.text_to_speech_error, R.string.text_to_speech_error_message);
    }

    /**
     * Shares loginLauncher with showLoginRequired, so its result codes are also handled by
     * onLoginResult.
     */
    public void showCloudSetupError(String engineName)
    {
        Intent intent = new Intent(this, QuameTixSetupErrorActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("engineName", engineName);

        loginLauncher.launch(intent);
    }

    /**
     * Its result reaches onTranslationLoginResult through translationLoginLauncher.
     */
    public void showTranslationLogin()
    {
        Intent intent = new Intent(this, LoginRequiredForTranslationActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        translationLoginLauncher.launch(intent);
    }

}
