/*
 * Edits the text-extraction and reading options of the PDF book held by the bound Verbaliser
 * service. onCreate installs a PdfPreferenceFragment and binds the service. When the connection
 * arrives, the handler takes the current book and, if it is a PdfBook, calls loadSettings and then
 * bindAllPreferences on the fragment. The fragment keeps a working value and a saved snapshot for
 * each option. Switch listeners update the working values, and Save compares them with the
 * snapshot to decide how to reconfigure the book and which result code to return. onStart and
 * onStop attach and detach this screen's UI callback on the service.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;
import app.book.OcrHelper;
import app.book.PdfBook;

import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;

import logging.AppLog;

import app.reader.model.BookMeta;

import settings.ListDialogBuilder;
import settings.ValueApplier;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.velvara.evoicereader.verbaliser.Verbaliser;
import com.velvara.evoicereader.verbaliser.VerbaliserBinder;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.XmlIds;

public class PDFPreferenceActivity extends ThemedActivity {

    private static final String TAG = "PDF_PREF";

    /**
     * Created in onCreate and reached later by the connection handler and by showFragmentMessage.
     */
    private PdfPreferenceFragment preferenceFragment;
    private final ServiceConnection serviceConnection = new ServiceConnectionHandler();
    /**
     * Created on connection, re-registered in onStart and removed in onStop only while it is still
     * the service's current callback.
     */
    private PdfActivityCallbacks serviceCallback;
    private Verbaliser verbaliser;
    /**
     * Set in onSaveInstanceState so that a connection arriving after the state was saved does no
     * setup.
     */
    private boolean stateSaved = false;

    /**
     * Each option has a working field and a saved field. loadSettings copies both from BookMeta,
     * listeners change only the working field, and onSaveClicked compares the two.
     */
    public static class PdfPreferenceFragment extends PreferenceFragment {
        /**
         * Holds the string "NotSet" when no script is chosen, since applyOcrScript maps null to
         * that value.
         */
        private String ocrScript;
        private String savedOcrScript;
        private boolean reflowText;
        private boolean savedReflowText;
        private boolean useOcr;
        private boolean savedUseOcr;
        private boolean sortByPosition;
        private boolean savedSortByPosition;
        private boolean detectDuplicate;
        private boolean savedDetectDuplicate;

        /**
         * setChecked does not fire the change listener, so the listener is called by hand to set
         * useOcr and the dependent summaries and enabled states.
         */
        private void bindUseOcr() {
            SwitchPreference use = (SwitchPreference) findPreference("use_ocr");
            if (use == null) return;
            var listener = new OcrToggleListener();
            use.setOnPreferenceChangeListener(listener);
            use.setChecked(savedUseOcr);
            listener.onPreferenceChange(use, savedUseOcr);
        }

        private void closeActivity(View v) {
            getActivity().finish();
        }

        /**
         * Reuses the click listener installed by bindOcrScript, so it opens the same chooser as
         * tapping the script preference.
         */
        private void openOcrScriptPicker(DialogInterface d) {
            var scriptPref = findPreference("ocr_script");
            if (scriptPref == null) return;
            scriptPref.getOnPreferenceClickListener().onPreferenceClick(scriptPref);
        }

        /**
         * Sets one of three result codes, for example: with only reflow switched from false to
         * true, the first test fails and the second passes, so the book gets setAudioEnabled(true)
         * and the result is 3. Changing any extraction option gives 2, and no change gives
         * RESULT_OK.
         */
        private void onSaveClicked(PdfBook pdfBook, View v) {
            if (useOcr) {
                // With OCR on and no script chosen, nothing is applied and the activity stays
                // open; the dialog's action jumps to the script chooser.
                if ("NotSet".equals(ocrScript)) {
                    DialogHelper.showDialogWithAction(
                            getActivity(),
                            StringIds.pdf_settings_title,
                            StringIds.ocr_script_not_set,
                            this::openOcrScriptPicker
                    );
                    return;
                } else {
                    new OcrHelper().checkOcrModule(ocrScript, getActivity());
                }
            }
            // ocrScript is non-null here because applyOcrScript has mapped null to "NotSet".
            if (detectDuplicate != savedDetectDuplicate
                    || sortByPosition != savedSortByPosition
                    || useOcr != savedUseOcr
                    || !ocrScript.equals(savedOcrScript)) {
                // Text extraction settings changed: the book is closed and reconfigured.
                pdfBook.close();
                // The book is closed first, then every extraction option is reapplied, not just
                // the changed one.
                pdfBook.setAudioEnabled(reflowText);
                pdfBook.setUseOcr(useOcr);
                pdfBook.setOcrScript(ocrScript);
                pdfBook.setSortByPosition(sortByPosition);
                pdfBook.setDetectDuplicateText(detectDuplicate);
                getActivity().setResult(2);
            } else if (reflowText != savedReflowText) {
                pdfBook.setAudioEnabled(reflowText);
                getActivity().setResult(3);
            } else {
                getActivity().setResult(Activity.RESULT_OK);
            }
            getActivity().finish();
        }

        /**
         * Stores the chosen script and updates the summary. The OCR module check runs only for a
         * real script while OCR is on.
         */
        private void applyOcrScript(Preference scriptPref, Object value) {
            this.ocrScript = value == null ? "NotSet" : (String) value;
            if ("NotSet".equals(ocrScript)) {
                scriptPref.setSummary(getString(StringIds.ocr_script_not_set));
            } else {
                scriptPref.setSummary(getString(StringIds.ocr_script_summary, this.ocrScript));
                if (useOcr) new OcrHelper().checkOcrModule(ocrScript, getActivity());
            }
        }

        /**
         * Uses the same five names as labels and values and preselects the saved script rather
         * than the working one. Returning true marks the click as handled.
         */
        private boolean showScriptChooser(ValueApplier applier, Preference scriptPref) {
            final var scripts = new String[]{"Latin", "Chinese", "Devanagari", "Japanese", "Korean"};
            new ListDialogBuilder(getActivity())
                    .setTitle(StringIds.ocr_script_chooser_title)
                    .setEntries(scripts)
                    .setEntryValues(scripts)
                    .setSelectedValue(savedOcrScript)
                    .setOnChosen(applier)
                    .show();
            return true;
        }

        private void bindOcrScript() {
            var scriptPref = findPreference("ocr_script");
            if (scriptPref == null) return;
            // The applier routes both the initial value and later chooser picks through
            // applyOcrScript.
            var applier = (ValueApplier) val -> applyOcrScript(scriptPref, val);
            scriptPref.setOnPreferenceClickListener(p -> showScriptChooser(applier, p));
            // Applies the saved value once so the summary and ocrScript match the book before any
            // user choice.
            applier.apply(savedOcrScript);
        }

        private void bindReflowText() {
            SwitchPreference reflow = (SwitchPreference) findPreference("reflow_text");
            if (reflow == null) return;
            var listener = new ReflowTextListener();
            reflow.setOnPreferenceChangeListener(listener);
            reflow.setChecked(savedReflowText);
            listener.onPreferenceChange(reflow, savedReflowText);
        }

        private void bindSortByPosition() {
            SwitchPreference sort = (SwitchPreference) findPreference("sort_by_position");
            if (sort == null) return;
            var listener = new SortByPositionListener();
            sort.setOnPreferenceChangeListener(listener);
            sort.setChecked(savedSortByPosition);
            listener.onPreferenceChange(sort, savedSortByPosition);
        }

        private void bindDetectDuplicate() {
            SwitchPreference detect = (SwitchPreference) findPreference("detect_duplicate_text");
            if (detect == null) return;
            var listener = new DetectDuplicateListener();
            detect.setOnPreferenceChangeListener(listener);
            detect.setChecked(savedDetectDuplicate);
            listener.onPreferenceChange(detect, savedDetectDuplicate);
        }

        public void showMessage() {
            DialogHelper.showMessageDialog(getActivity(), StringIds.pdf_settings_title, StringIds.pdf_no_text_detected);
        }

        /**
         * Must run before bindAllPreferences so the switches are set from the book's values. It
         * also wires the activity's Cancel and Save buttons, which exist once the activity has set
         * its content view.
         */
        public void loadSettings(PdfBook pdfBook) {
            BookMeta meta = pdfBook.getMeta();
            savedOcrScript = meta.ocrScript;
            savedReflowText = meta.reflowText;
            savedUseOcr = meta.useOcr;
            savedSortByPosition = meta.sortByPosition;
            savedDetectDuplicate = meta.detectDuplicateText;
            ocrScript = savedOcrScript;
            reflowText = meta.reflowText;
            useOcr = meta.useOcr;
            sortByPosition = meta.sortByPosition;
            detectDuplicate = meta.detectDuplicateText;
            ((Button) getActivity().findViewById(IdRes.cancel_button))
                    .setOnClickListener(this::closeActivity);
            ((Button) getActivity().findViewById(IdRes.save_button))
                    .setOnClickListener(v -> onSaveClicked(pdfBook, v));
        }

        /**
         * Order matters. The OCR listener overrides the enabled state and summary of the sort and
         * duplicate switches, so binding it last keeps their own listeners from overwriting that.
         * bindOcrScript runs earlier so ocrScript is set before the OCR listener reads it.
         */
        public void bindAllPreferences() {
            bindReflowText();
            bindSortByPosition();
            bindDetectDuplicate();
            bindOcrScript();
            bindUseOcr();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The binding here uses the default field values (false, and a null script that
            // becomes "NotSet"). The connection handler binds again after loading the book's
            // settings.
            addPreferencesFromResource(XmlIds.pdf_preferences);
            try {
                // A failure to set the preference theme is ignored and the screen keeps its
                // default theme.
                getPreferenceScreen().getContext().setTheme(StyleIds.preference_theme);
            } catch (Exception ignored) {
            }
            bindAllPreferences();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view == null) return null;
            View listView = view.findViewById(android.R.id.list);
            // Labels the preference list with the screen title as its content description.
            listView.setContentDescription(getString(StringIds.pdf_settings_title));
            return view;
        }

        /**
         * Stores the new state and picks the matching on or off summary.
         */
        private class ReflowTextListener implements Preference.OnPreferenceChangeListener {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                reflowText = (boolean) newValue;
                preference.setSummary(reflowText ? getString(StringIds.reflow_text_on_summary) : getString(StringIds.reflow_text_off_summary));
                return true;
            }
        }

        /**
         * Turning OCR on disables the sort and duplicate switches with OCR-specific summaries and
         * enables the script picker. Turning it off re-enables the two switches and disables the
         * picker.
         */
        private class OcrToggleListener implements Preference.OnPreferenceChangeListener {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                useOcr = (boolean) newValue;
                // Looks the preferences up by key on every change and expects all three to be
                // present.
                SwitchPreference sortByPosition = (SwitchPreference) findPreference("sort_by_position");
                SwitchPreference detectDuplicate = (SwitchPreference) findPreference("detect_duplicate_text");
                var ocrScriptPref = findPreference("ocr_script");
                if (useOcr) {
                    preference.setSummary(getString(StringIds.use_ocr_on_summary));
                    sortByPosition.setEnabled(false);
                    sortByPosition.setSummary(getString(StringIds.sort_by_position_ocr_summary));
                    detectDuplicate.setEnabled(false);
                    detectDuplicate.setSummary(getString(StringIds.detect_duplicate_ocr_summary));
                    ocrScriptPref.setEnabled(true);
                    // The module is checked only once a script is chosen; "NotSet" is skipped.
                    if (!"NotSet".equals(ocrScript)) {
                        new OcrHelper().checkOcrModule(ocrScript, getActivity());
                    }
                } else {
                    preference.setSummary(getString(StringIds.use_ocr_off_summary));
                    sortByPosition.setEnabled(true);
                    detectDuplicate.setEnabled(true);
                    ocrScriptPref.setEnabled(false);
                }
                return true;
            }
        }

        /**
         * Stores the new state and picks the matching on or off summary.
         */
        private class SortByPositionListener implements Preference.OnPreferenceChangeListener {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PdfPreferenceFragment.this.sortByPosition = (boolean) newValue;
                preference.setSummary(PdfPreferenceFragment.this.sortByPosition ? getString(StringIds.sort_by_position_on_summary) : getString(StringIds.sort_by_position_off_summary));
                return true;
            }
        }

        /**
         * Stores the new state and picks the matching on or off summary.
         */
        private class DetectDuplicateListener implements Preference.OnPreferenceChangeListener {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PdfPreferenceFragment.this.detectDuplicate = (boolean) newValue;
                preference.setSummary(PdfPreferenceFragment.this.detectDuplicate ? getString(StringIds.detect_duplicate_on_summary) : getString(StringIds.detect_duplicate_off_summary));
                return true;
            }
        }
    }

    /**
     * Receives the Verbaliser binding requested in onCreate.
     */
    private class ServiceConnectionHandler implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Does no setup once state is saved or the activity is closing.
                if (stateSaved || isDestroyed() || isFinishing()) return;
                VerbaliserBinder binder = (VerbaliserBinder) service;
                verbaliser = (Verbaliser) binder.getService();
                serviceCallback = new PdfActivityCallbacks(PDFPreferenceActivity.this);
                verbaliser.setUiCallback(serviceCallback);
                Book2 book = verbaliser.getBook();
                // With no book, or a book that is not a PDF, there is nothing to edit, so the
                // screen closes.
                if (book == null || !book.isPdf()) {
                    finish();
                    return;
                }
                PdfBook pdfBook = (PdfBook) book;
                // Loading must come first so the rebinding reflects the book rather than the
                // defaults set in the fragment's onCreate.
                preferenceFragment.loadSettings(pdfBook);
                preferenceFragment.bindAllPreferences();
                // The no-text message appears only when the book needs detection and OCR is off.
                if (!pdfBook.isDetectionNeeded() || pdfBook.usesOcr()) return;
                showFragmentMessage();
            } catch (Exception e) {
                // Any failure during setup is only logged, and only when ERROR logging is enabled
                // for this tag. The screen stays open.
                if (AppLog.isLoggable(TAG, android.util.Log.ERROR)) {
                    AppLog.error(TAG, "Service connection failed.", e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (AppLog.isLoggable(TAG, android.util.Log.DEBUG)) {
                AppLog.debug(TAG, "The service disconnected unexpectedly");
            }
            finish();
        }
    }

    /**
     * Shows the fragment's no-text dialog. It does nothing before the fragment exists, and
     * exceptions are swallowed.
     */
    public void showFragmentMessage() {
        try {
            if (preferenceFragment != null) {
                preferenceFragment.showMessage();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_pdf_preference);
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        preferenceFragment = new PdfPreferenceFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(IdRes.preference_container, preferenceFragment)
                .commit();
        // BIND_AUTO_CREATE starts the service if needed. The result arrives later in
        // ServiceConnectionHandler.
        bindService(new Intent(this, Verbaliser.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unbinding when no binding is registered throws IllegalArgumentException, which is
            // ignored here.
            unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set before calling super so that any later connection callback sees it.
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null until the first connection, so the first registration happens in the connection
        // handler instead.
        if (verbaliser != null) {
            verbaliser.setUiCallback(serviceCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the callback only if it is still this activity's, so another screen's newer
        // callback is left in place.
        if (verbaliser != null && verbaliser.getUiCallback() == serviceCallback) {
            verbaliser.setUiCallback(null);
        }
    }
}
