/*
 * Lists the user's pronunciation entries held by the bound verbaliser as sorted Bookmark rows, and
 * lets the user add, edit, delete, search, export and import them. Every change to the
 * verbaliser's data is followed by onVerbaliserConnected, which rebuilds the list and its adapter
 * from scratch. Search runs in a separate SearchActivity that posts find and dismiss messages back
 * to a main-thread Handler here; matchIndex and searchQuery carry the search position between
 * those messages. Export and import go through system document pickers whose results return in
 * onActivityResult, keyed by the two request codes, while the editor returns through editLauncher.
 */
package com.velvara.evoicereader.ui;

import logging.Log;

import app.errors.AccessDeniedException;

import app.dialog.DialogHelper;
import app.dialog.VerbaliserBoundActivity;

import app.files.FileManager;

import app.res.AnimIds;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import crash.CrashReporter;

import app.speech.Bookmark;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/// Shows the phonemes the user has defined.
///
public class PhonemesActivity extends VerbaliserBoundActivity {

    /**
     * Tag used both for the Log.isLoggable checks and for every log call in this class.
     */
    private static final String TAG = "PHONEME";

    /**
     * Request codes tell the two document-picker results apart in onActivityResult, so they must
     * stay distinct.
     */
    private static final int REQUEST_CREATE_DOCUMENT = 1;
    private static final int REQUEST_IMPORT = 2;

    /// The index of the last match.
    private int matchIndex = -1;

    /// The text we are searching for.
    private String searchQuery = "";

    /// Launcher for the phoneme editor.
    final ActivityResultLauncher<Intent> editLauncher = registerActivityResultLauncher(this::onEditorResult);

    /// Handles the menu items.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens the editor without a "phoneme" extra, unlike openEditor, which
        // passes the word of an existing entry.
        if (item.getItemId() == IdRes.action_add) {
            final Intent editor = new Intent(this, EditPhonemeActivity.class);
            editLauncher.launch(editor);
            return true;
        } else if (item.getItemId() == IdRes.action_search) {
            openSearch();
            return true;
        } else if (item.getItemId() == IdRes.action_export) {
            showExportDialog();
            return true;
        } else if (item.getItemId() == IdRes.action_import) {
            // The import picker is launched only from the confirmation dialog's callback, never
            // straight from the menu.
            DialogHelper.showConfirmation(this,
                (dialog, which) -> {
                    onImportConfirmed(dialog, which);
                },
                StringIds.import_title,
                StringIds.import_message);
            return true;
        }
        // Any other menu id is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /// The user has clicked the search button.
    private void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        // The Handler is bound to the main looper so that messages arriving through
        // SearchActivity's Messenger run on the UI thread, where the ListView may be touched; it
        // captures this activity so the handlers can reach its search state.
        Handler searchHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SearchActivity.FIND_PREV:
                        handleFindPrevious(PhonemesActivity.this, (String) msg.obj);
                        break;
                    case SearchActivity.FIND_NEXT:
                        handleFindNext(PhonemesActivity.this, (String) msg.obj);
                        break;
                    case SearchActivity.SEARCH_DISMISSED:
                        onSearchClosed(PhonemesActivity.this);
                        break;
                }
            }
        };
        // SearchActivity reads this Messenger from the SEARCH_HANDLER extra and finishes at once
        // when the extra is absent.
        intent.putExtra(SearchActivity.SEARCH_HANDLER, new Messenger(searchHandler));
        startActivity(intent);
    }

    /// Gives up the search.
    static void onSearchClosed(final PhonemesActivity account) {
        // Runs when the search window is destroyed, so the next search begins again from the top
        // of the list.
        account.resetMatchIndex();
    }

    /// Jumps to the previous pattern match.
    static void handleFindPrevious(final PhonemesActivity account, final String query) {
        account.searchBackward(query);
    }

    /// Jumps to the next pattern match.
    static void handleFindNext(final PhonemesActivity account, final String query) {
        account.searchForward(query);
    }

    /// Resets the search, searching will start again from the top.
    private void resetMatchIndex() {
        // A value of -1 means there is no current match; searchForward then starts scanning at
        // index 0 (-1 + 1).
        matchIndex = -1;
    }

    /// Asks for confirmation before exporting the pronunciation rules.
    private void showExportDialog() {
        DialogHelper.showConfirmation(this,
            (dialog, which) -> {
                onExportConfirmed(dialog, which);
            },
            StringIds.export_title,
            StringIds.export_message);
    }

    /// Triggered when the pronunciation rules are about to be exported.
    private void onExportConfirmed(final DialogInterface dialog, final int which) {
        // The dialog and button arguments are not used; confirming simply opens the picker.
        launchExportPicker();
    }

    /// Triggered when the pronunciation rules are about to be imported.
    private void onImportConfirmed(final DialogInterface dialog, final int which) {
        launchImportPicker();
    }

    /// Launches the document picker for exporting the pronunciation rules.
    private void launchExportPicker() {
        try {
            // ACTION_CREATE_DOCUMENT lets the user choose where the JSON file goes; the chosen Uri
            // comes back in onActivityResult under REQUEST_CREATE_DOCUMENT.
            final Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            exportIntent.addCategory(Intent.CATEGORY_OPENABLE);
            exportIntent.setType("application/json");
            exportIntent.putExtra(Intent.EXTRA_TITLE, "Evie pronunciation rules.json");
            // resolveActivity returns null when no installed app can handle the intent; throwing
            // inside the try sends that case down the same log-and-dialog path as any other
            // failure.
            if (exportIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(exportIntent, REQUEST_CREATE_DOCUMENT);
            } else {
                throw new Exception("No activity can handle ACTION_CREATE_DOCUMENT intents.");
            }
        } catch (final Exception any) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.error(TAG, "Failed to export phonemes.", any);
            }
            DialogHelper.showMessage(this, StringIds.export_title, StringIds.export_failed);
        }
    }

    /// Launches the document picker for importing pronunciation rules.
    private void launchImportPicker() {
        try {
            Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            importIntent.setType("application/json");
            importIntent.addCategory(Intent.CATEGORY_OPENABLE);
            importIntent.addCategory(Intent.CATEGORY_DEFAULT);
            importIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/json"});
            // The resolved picker component is kept so that its name can be attached to crash
            // reports before the picker is launched.
            final ComponentName activity = importIntent.resolveActivity(getPackageManager());
            if (activity != null) {
                CrashReporter.setCustomKey("FilePicker", activity.flattenToShortString());
                startActivityForResult(importIntent, REQUEST_IMPORT);
            } else {
                throw new Exception("No activity can handle ACTION_OPEN_DOCUMENT intents.");
            }
        } catch (final Exception any) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.error(TAG, "Failed to import phonemes.", any);
            }
            DialogHelper.showMessage(this, StringIds.import_title, StringIds.import_failed);
        }
    }

    /// Searches backwards for the search query.
    private void searchBackward(final String query) {
        // The adapter is null until onVerbaliserConnected has filled a non-empty list, so a find
        // can arrive before there is anything to search.
        final ListView list = findViewById(IdRes.phoneme_list);
        final PhonemeAdapter phonemes = (PhonemeAdapter)list.getAdapter();
        if (phonemes == null) {
            if (Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                Log.debug(TAG, "Cannot search, adapter not ready yet.");
            }
            return;
        }

        // A changed query resets the position, so a new query scans from the start instead of
        // continuing from an old match.
        if (!query.equals(searchQuery)) {
            resetMatchIndex();
        }
        searchQuery = query;
        final int count = phonemes.getCount();

        // Search for the previous match:
        int i = matchIndex - 1;
        // Example: with matchIndex 5 the scan checks 4, 3, 2, 1, 0 and stops at the first hit. The
        // i >= count guard covers a list that has shrunk since the last match was found.
        if (i >= count || i < 0) {
            return; // We are already at the start of the list.
        }
        for (; i >= 0; i--) {
            final Bookmark phoneme = (Bookmark) phonemes.getItem(i);
            if (phoneme != null && matchesQuery(phoneme)) {
                matchIndex = i;
                // First steal focus, then scroll to it:
                list.requestFocusFromTouch();
                list.setSelection(matchIndex);
                // Posting defers the smooth scroll until after the layout pass that setSelection
                // triggers.
                list.post(() -> {
                    scrollToPreviousMatch(list);
                });
                return;
            }
        }
    }

    /// Searches forward for the search query.
    private void searchForward(final String query) {
        final ListView list = findViewById(IdRes.phoneme_list);
        final PhonemeAdapter phonemes = (PhonemeAdapter)list.getAdapter();
        if (phonemes == null) {
            if (Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                Log.debug(TAG, "Cannot search, adapter not ready yet.");
            }
            return;
        }

        if (!query.equals(searchQuery)) {
            resetMatchIndex();
        }
        searchQuery = query;
        // If no later entry matches, matchIndex stays where it was, so pressing find-next again
        // repeats the same failed scan.
        final int count = phonemes.getCount();

        // Search for the next match:
        int i = matchIndex + 1;
        // Example: in a list of 8 with matchIndex 7, i becomes 8 and the method returns with
        // nothing selected.
        if (i >= count) {
            return; // We are already at the end of the list.
        }
        for (; i < count; i++) {
            final Bookmark phoneme = (Bookmark) phonemes.getItem(i);
            if (phoneme != null && matchesQuery(phoneme)) {
                matchIndex = i;
                // First steal focus, then scroll to it:
                list.requestFocusFromTouch();
                list.setSelection(matchIndex);
                list.post(() -> {
                    scrollToMatch(list);
                });
                return;
            }
        }
    }

    /// Returns true if a given phoneme matches the search query.
    private boolean matchesQuery(final Bookmark phoneme) {
        // Both sides are upper-cased for a case-insensitive substring match against the word or
        // the pronunciation. An empty query matches every entry, because contains("") is always
        // true.
        final String normalQuery = searchQuery.toUpperCase();
        return
            phoneme.getWord().toUpperCase().contains(normalQuery)
            || phoneme.getPronunciation().toUpperCase().contains(normalQuery);
    }

    /// Scrolls to the current match.
    private void scrollToMatch(final ListView list) {
        // This is a prettier scroll than setSelection() :D
        list.smoothScrollToPosition(matchIndex);
    }

    private void scrollToPreviousMatch(final ListView list) {
        // Scrolls to the same position as scrollToMatch; it is used only by the backward search.
        list.smoothScrollToPosition(matchIndex);
    }

    /// Reloads the list when the editor returns result code 2 or 3.
    private void onEditorResult(ActivityResult result) {
        final int resultCode = result.getResultCode();
        // Only result codes 2 and 3 rebuild the list; any other code, including a cancel, leaves
        // it as it is.
        if (resultCode == 2 || resultCode == 3) {
            onVerbaliserConnected();
        }
    }

    /// Opens the phoneme editor.
    public void openEditor(final Bookmark existingBookmark) {
        final Intent i = new Intent(this, EditPhonemeActivity.class);
        // The editor is given only the word, under the "phoneme" extra, not the whole Bookmark.
        i.putExtra("phoneme", existingBookmark.getWord());
        editLauncher.launch(i);
    }

    /// Handles the file picker callback.
    /// Saves the file we create or import the bookmarks from it.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Both picker results are handled only on RESULT_OK; the export branch does not check
        // resultData, so a null intent fails inside savePhonemesToFile's catch and shows the
        // export-failed dialog.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CREATE_DOCUMENT) {
            savePhonemesToFile(resultData);
        } else
        if (resultCode == RESULT_OK && requestCode == REQUEST_IMPORT && resultData != null) {
            importPhonemes(resultData.getData());
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /// Writes the phonemes to the chosen document.
    private void savePhonemesToFile(final Intent resultData) {
        try {
            final Uri uri = resultData.getData();
            Objects.requireNonNull(uri);
            // Try-with-resources flushes and closes the buffered stream before the toast, so the
            // toast appears only after a write that did not throw.
            try (final OutputStream output = new BufferedOutputStream(getContentResolver().openOutputStream(uri))) {
                FileManager.writeBookmarkNotes(verbaliser.getPronunciations(), output);
            }
            DialogHelper.showToast(StringIds.export_saved);
        } catch (final Exception any) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.error(TAG, "Failed to save the phonemes to file.", any);
            }
            DialogHelper.showMessage(this, StringIds.export_title, StringIds.export_failed);
        }
    }

    /// Imports the updated bookmarks from file.
    private void importPhonemes(final Uri uri) {
        try {
            // The size before the import is kept so that the dialog can report the net change; for
            // example, 10 entries before and 13 after gives 3.
            final int listSize = verbaliser.getPronunciations().size();
            final Collection<Bookmark> importedBookmarks = FileManager.parseBookmarkNotes(getContentResolver().openInputStream(uri));
            // The returned flag selects which result message is shown; the import is still counted
            // and the list is still refreshed when it is true.
            final boolean hasError = verbaliser.importPronunciations(importedBookmarks);
            onVerbaliserConnected();
            DialogHelper.showMessage(this,
                StringIds.import_title,
                (hasError ? StringIds.import_result_with_errors : StringIds.import_result), (verbaliser.getPronunciations().size() - listSize));
        } catch (final Exception any) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.error(TAG, "Failed to import phonemes.", any);
            }
            DialogHelper.showMessage(this, StringIds.import_title, StringIds.import_failed);
        }
    }

    /// Adds some sample phonemes.
    private void addSamplePhonemes(final View view) {
        try {
            // Four sample entries are imported together; the second of the two boolean flags is
            // true only for the last entry.
            final Collection<Bookmark> grandList = new ArrayList<>(4);
            grandList.add(new Bookmark("august", "\u0254\u02d0\u02c8\u0261\u0259st", true, false));
            grandList.add(new Bookmark("simple", "replacement", false, false));
            grandList.add(new Bookmark("This entire sentence will be replaced.", "Another sentence.", false, false));
            grandList.add(new Bookmark("This header \\d+ will not be read\\.", "", false, true));
            // The error flag returned here is ignored; only a thrown exception reaches the failure
            // dialog.
            verbaliser.importPronunciations(grandList);
            onVerbaliserConnected();
        } catch (final Exception any) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.error(TAG, "Failed to add the sample phonemes.", any);
            }
            DialogHelper.showMessage(this, StringIds.error_title, StringIds.samples_failed);
        }
    }

    /// Deletes the pronunciation.
    /// @param bookmark the pronunciation to delete.
    public void deletePhoneme(final Bookmark bookmark) throws AccessDeniedException {
        // The entry is removed by its word alone, and the list is then rebuilt.
        verbaliser.removePronunciation(bookmark.getWord());
        onVerbaliserConnected();
    }

    /// Updates the bookmarks in the verbaliser with the new phoneme.
    /// @param bookmark The bookmark we are replacing.
    public void savePhoneme(final Bookmark bookmark) throws AccessDeniedException {
        verbaliser.savePronunciation(bookmark);
        onVerbaliserConnected();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaving through the up button reports RESULT_CANCELED to whoever started this screen.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    /// Shows the list of phonemes, or the sample button when there are none.
    ///
    @Override
    public void onVerbaliserConnected() {
        // Before the verbaliser is bound there is nothing to show, so the call is a no-op.
        if (verbaliser == null) {
            return;
        }
        try {
            final ListView list = findViewById(IdRes.phoneme_list);
            final Button addButton = findViewById(IdRes.add_samples_button);
            final Collection<Bookmark> phonemes;

            phonemes = verbaliser.getPronunciations();
            // With no entries, the list is hidden and the empty view and samples button are shown,
            // with the button wired to addSamplePhonemes.
            if (phonemes.isEmpty()) {
                list.setVisibility(View.GONE);
                findViewById(IdRes.empty_view).setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(
                    this::addSamplePhonemes);
            } else {
                list.setVisibility(View.VISIBLE);
                findViewById(IdRes.empty_view).setVisibility(View.GONE);
                // The collection is copied into a list so it can be sorted in Bookmark's natural
                // order; each call installs a new adapter, so matchIndex refers to positions in
                // the newly sorted list.
                final List<Bookmark> phonemeList = new ArrayList<>(phonemes.size());
                phonemeList.addAll(phonemes);
                Collections.sort(phonemeList);
                list.setAdapter(new PhonemeAdapter(this, phonemeList));
                addButton.setVisibility(View.GONE);
            }
        } catch (Exception any) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.error(TAG, "Can't show phonemes list.", any);
            }
            // Any failure while building the list closes the screen with RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        // The saved state is not passed on, so no saved view state is restored.
        super.onCreate(null); // Prevent screen flashing
        setContentView(LayoutIds.activity_phonemes);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setElevation(0.0f);
        }

        // Some useful descriptions:
        ((ListView)findViewById(IdRes.phoneme_list)).setContentDescription(getString(StringIds.phoneme_list_description));
        ((Button)findViewById(IdRes.add_samples_button)).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu resource is referenced through AnimIds; its items are handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(AnimIds.phonemes, menu);
        return true;
    }
}
