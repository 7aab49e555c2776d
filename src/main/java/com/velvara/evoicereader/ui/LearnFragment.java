package com.velvara.evoicereader.ui;

import app.book.Sentence;

import crash.CrashReporter;

import app.dialog.DialogHelper;

import learn.LearnMode;

import logging.Log;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import app.quametix.CloudTranslateEngine;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.verbaliser.Verbaliser;

import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;

/**
 * Fragment for learning languages.
 * It configures and displays the control panel for the learning mode.
 */
class LearnFragment extends BaseScreen {

    /**
     * The current mode used in the learn mode.
     */
    private LearnMode mode;

    /**
     * The root view of this screen.
     */
    private View rootView;

    /**
     * The current sentence that we are learning.
     */
    private String currentSentence;

    /**
     * Creates a new LearnFragment.
     * @param screenId   The screen id.
     * @param parent     The parent activity.
     * @param verbaliser The speech synthesizer used to speak the text on this screen.
     * @param stackInfo  The container view.
     */
    LearnFragment(int screenId, MainActivity parent, Verbaliser verbaliser, ViewGroup stackInfo) {
        super(screenId, parent, verbaliser, stackInfo);
    }

    /**
     * Returns the fragment's layout id.
     *
     * @return the layout constant for the fragment.
     */
    @Override
    int getLayoutId() {
        return LayoutIds.fragment_learn;
    }

    /**
     * Applies the visual preferences.
     */
    @SuppressLint("WrongConstant")
    public void applyVisualPreferences() {
        // Any other exception, such as rootView still being null before inflateContent, is logged
        // and every preference after the failing step is left unapplied.
        try {
            final MainActivity mainActivity = activityRef.get();
            final ScrollView main = rootView.findViewById(IdRes.main_scroll);
            final ScrollView controls = rootView.findViewById(IdRes.controls_scroll);

            // Apply the background color.
            final int background = AppPrefs.getReadingModeBgColor(mainActivity.getColor(ColorRes.default_background));
            main.setBackgroundColor(background);
            controls.setBackgroundColor(background);

            // Apply the text color.
            final TextView original = rootView.findViewById(IdRes.original_text);
            final TextView translated = rootView.findViewById(IdRes.translation_text);
            final int textColor = AppPrefs.getReadingModeFgColor(mainActivity.getColor(ColorRes.default_text));
            original.setTextColor(textColor);
            translated.setTextColor(textColor);

            // Apply the typeface.
            try {
                // A typeface failure is caught separately so that font size, justification and
                // spacing are still applied.
                final Typeface typeface = Typeface.create(AppPrefs.getFontFamily(), Typeface.NORMAL);
                original.setTypeface(typeface);
                translated.setTypeface(typeface);
            } catch (Throwable cause) {
                if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                    Log.e("LEARN_UI", "Cannot change the typeface.", cause);
                }
            }

            // Apply the font size.
            final float fontSize = (float) AppPrefs.fontSize;
            original.setTextSize(fontSize);
            translated.setTextSize(fontSize);

            // Apply the text justification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final int justificationMode = AppPrefs.isJustifyText() ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE;
                original.setJustificationMode(justificationMode);
                translated.setJustificationMode(justificationMode);
            }

            // Apply the text spacing.
            final float lineHeight = ((float) original.getPaint().getFontMetricsInt(null)) * (AppPrefs.lineSpacing - 1);
            original.setLineSpacing(lineHeight, 1.0f);
            translated.setLineSpacing(lineHeight, 1.0f);
        } catch (Throwable cause) {
            if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                Log.e("LEARN_UI", "Failed to set visual preferences in learn mode.", cause);
            }
        }
    }

    @Override
    View inflateContent() {
        // rootView must be assigned before any setup helper runs, since each one looks its views
        // up through it.
        rootView = super.inflateContent();
        // If one setup step throws, the steps after it, including the media button bindings, are
        // skipped and only a log entry remains.
        try {
            // Hide the progress indicators.
            final ProgressBar p1 = rootView.findViewById(IdRes.original_pause_progress);
            // Alpha 0 keeps the indicators in the layout but invisible, so animateProgress and
            // fadeOutProgress can fade them with alpha alone.
            p1.setAlpha(0f);
            rootView.findViewById(IdRes.original_pause_label).setAlpha(0f);
            final ProgressBar p2 = rootView.findViewById(IdRes.translation_pause_progress);
            p2.setAlpha(0f);
            rootView.findViewById(IdRes.translation_pause_label).setAlpha(0f);

            // Apply the font size.
            final int fontSize = AppPrefs.fontSize;
            final TextView original = rootView.findViewById(IdRes.original_text);
            original.setTextSize((float) fontSize);
            final TextView translated = rootView.findViewById(IdRes.translation_text);
            translated.setTextSize((float) fontSize);

            // Show the speed control
            setupSpeedSpinner();

            // Setup the spinner for the learn mode.
            setupModeSpinner();

            // Setup the switch for translation and other spinners.
            setupSwitch();
            setupLanguageSpinner();
            setupVoiceSpinner();
            setupVoiceButton();

            // Bind the media buttons
            rootView.findViewById(IdRes.play_button).setOnClickListener(this::onStartClick);
            rootView.findViewById(IdRes.next_button).setOnClickListener(this::onNextClick);
            rootView.findViewById(IdRes.previous_button).setOnClickListener(this::onPreviousClick);

            // Show the translation controls only if the translation is enabled.
            showTranslationControls(verbaliser != null && verbaliser.isTranslating());
        } catch (Exception e) {
            if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                Log.e("LEARN_UI", "Failed to setup controls in learn mode.", e);
            }
        }
        return rootView;
    }

    @Override
    public void onShown() {
        applyWakeLock(activityRef.get());

        // Auto-reading is switched off while this screen is shown; onHidden clears the learn-mode
        // flag but does not turn auto-reading back on.
        verbaliser.setOpeningNextBook(false);
        verbaliser.setTranslating(true);

        try {
            // Hide the FAB
            ((FloatingActionButton) activityRef.get().findViewById(IdRes.fab)).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                Log.e("LEARN_UI", "Failed to hide the FAB in learn mode.", e);
            }
        }
    }

    @Override
    public void onBookChanged() {
        // Show the current sentence.
        updateSentence();
    }

    @Override
    public void onPause() {
        // Show the current sentence.
        updateSentence();

        // The wake lock and controls are refreshed only while this screen is shown.
        if (shown) {
            applyWakeLock(activityRef.get());

            // Setup the buttons.
            showTranslationControls(verbaliser != null && verbaliser.isTranslating());
        }
    }

    @Override
    void onResume() {
        applyVisualPreferences();
    }

    @Override
    public void onLayoutReady() {
        applyVisualPreferences();
        updateSentence();
    }

    @Override
    public void onReleased() {
        // Releasing starts translating the current sentence.
        translateCurrent();
    }

    @Override
    public void onHidden() {
        // Translation is disabled before the controls are hidden; unchecking the switch in
        // showTranslationControls may run the switch listener and stop reading too.
        verbaliser.setTranslating(false);
        verbaliser.resetTranslation();
        try {
            // Show the FAB
            ((FloatingActionButton) activityRef.get().findViewById(IdRes.fab)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                Log.e("LEARN_UI", "Failed to hide the FAB in learn mode.", e);
            }
        }
        showTranslationControls(false);
    }

    @Override
    public void onReady() {
        CrashReporter.logEvent("START_TRANSLATION", null);
        showTranslationControls(true);
        final AppCompatSpinner voiceSpinner = rootView.findViewById(IdRes.voice_spinner);
        // setSelection fires the voice spinner listener, which saves position 1 and passes it to
        // the verbaliser.
        if (voiceSpinner.getSelectedItemPosition() == 0) {
            voiceSpinner.setSelection(1);
        }
        voiceSpinner.setEnabled(true);
    }

    @Override
    public void onTranslationVoiceReady() {
        showTranslationControls(true);
    }

    /**
     * Shows the message and hides the translation controls.
     *
     * @param stringId The string ID for the message.
     */
    @Override
    public void onTranslatorError(int stringId) {
        // Hiding the controls unchecks the switch, which can disable translation through the
        // switch listener.
        DialogHelper.show(activityRef.get(), StringIds.translation_title, stringId);
        showTranslationControls(false);
    }

    /**
     * Shows the message and resets the voice spinner.
     *
     * @param stringId The string ID for the message.
     */
    @Override
    public void onTranslationVoiceError(int stringId) {
        DialogHelper.show(activityRef.get(), StringIds.translation_title, stringId);
        final AppCompatSpinner voiceSpinner = rootView.findViewById(IdRes.voice_spinner);
        // Position 0 is saved and sent to the verbaliser through the spinner listener, and the
        // spinner stays disabled until onReady or showTranslationControls enables it again.
        voiceSpinner.setSelection(0);
        voiceSpinner.setEnabled(false);
    }

    /**
     * Starts the progress animation.
     *
     * @param duration The duration of this animation.
     * @param mode     The learn mode.
     */
    @Override
    public void onLearningPauseStarted(int duration, LearnMode mode) {
        // The callback may arrive off the UI thread, and the animation touches views, so it is
        // posted to the UI thread.
        ThreadUtils.runOnUiThread(() -> animateProgress(mode, duration));
    }

    /**
     * Called when the source text and the translation are ready.
     *
     * @param sourceText  The source text.
     * @param translation The translation.
     */
    @Override
    public void onPairLoaded(String sourceText, String translation) {
        // Results for any sentence other than the one on screen are dropped, so late replies for
        // earlier sentences never overwrite the text.
        if (sourceText.equals(currentSentence)) {
            final TextView text = rootView.findViewById(IdRes.translation_text);
            text.setText(verbaliser.getTranslation(sourceText));
        }
    }

    /**
     * Called when the translation can't be loaded.
     *
     * @param sourceText The source text.
     * @param messageId  The message ID.
     */
    @Override
    public void onTranslationError(String sourceText, int messageId) {
        if (sourceText.equals(currentSentence)) {
            final TextView text = rootView.findViewById(IdRes.translation_text);
            final MainActivity activity = activityRef.get();

            // Errors map onto three messages: service unavailable, a connection problem for both
            // no-connection and timeout, and a generic failure for every other id.
            if (messageId == StringIds.error_service_unavailable) {
                text.setText(activity.getString(StringIds.service_unavailable_message));
            } else if (messageId == StringIds.error_no_connection || messageId == StringIds.error_timeout) {
                text.setText(activity.getString(StringIds.connection_problem_message));
            } else {
                text.setText(activity.getString(StringIds.translation_failed_message));
            }
        }
    }

    @Override
    public void onTtsReady() {
        // Show the current sentence.
        updateSentence();
    }

    @Override
    public void onLearningPauseEnded() {
        // Hide the progress indicators.
        ThreadUtils.runOnUiThread(this::fadeOutProgress);
    }

    @Override
    public void onSentenceStarted() {
        updateSentence();
    }

    @Override
    public void onSpeakingStarted() {
        try {
            // Adapt the play button.
            final ImageButton fab = rootView.findViewById(IdRes.play_button);
            final Context context = rootView.getContext();
            fab.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), DrawableRes.ic_media_stop, context.getTheme()));
            fab.setOnClickListener(this::onStopClick);

            // Show the current sentence.
            updateSentence();
        } catch (Exception e) {
            if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                Log.e("LEARN_UI", "Failed to setup controls in learn mode.", e);
            }
        }
    }

    @Override
    public void onSpeakingStopped() {
        try {
            // Make sure the progress indicator is hidden.
            onLearningPauseEnded();

            // Adapt the play button.
            final ImageButton fab = rootView.findViewById(IdRes.play_button);
            final Context context = rootView.getContext();
            fab.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), DrawableRes.ic_media_play, context.getTheme()));
            fab.setOnClickListener(this::onPlayClick);
        } catch (Exception e) {
            if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                Log.e("LEARN_UI", "Failed to setup controls in learn mode.", e);
            }
        }
    }

    /**
     * Updates the text shown as the sentence.
     */
    public void updateSentence() {
        try {
            // Update the current sentence.
            if (book != null) {
                final Sentence sentence = book.getPosition();
                // The sentence's key is kept, not its text, because onPairLoaded and
                // onTranslationError compare the key the service sends against it.
                currentSentence = sentence.serialize();

                // Show the sentence.
                final String text = book.getTextAt(sentence);
                ((TextView) rootView.findViewById(IdRes.original_text)).setText(text);
                ((TextView) rootView.findViewById(IdRes.translation_text)).setText(verbaliser.getTranslation(currentSentence));
            }
        } catch (Exception e) {
            if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                Log.e("LEARN_UI", "Failed to display the current sentence in learn mode.", e);
            }
        }
    }

    /**
     * Shows the voice selection dialog.
     */
    private void showVoiceDialog() {
        // Find the available voice, and show a dialog to change them.
        final MainActivity activity = activityRef.get();
        final String[] languages = verbaliser.getTranslationVoiceIds();
        // With no voices only a message is shown and no dialog is built.
        if (languages == null || languages.length == 0) {
            DialogHelper.show(activity, StringIds.translation_title, StringIds.no_voices);
            return;
        }
        final int checkedItem = verbaliser.getTranslationVoiceIndex();

        // Initiate the adapter.
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(
                activity,
                LayoutIds.voice_list_item,
                languages
        );

        // Create a dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.dialog_theme)
                .setCancelable(false)
                .setPositiveButton(StringIds.cancel, LearnFragment::dismissDialog)
                .setSingleChoiceItems(listAdapter, checkedItem, (di, i) -> selectVoice(languages, di, i))
                .setTitle(activity.getString(StringIds.voice_dialog_title));
        builder.show();
    }

    /**
     * Fades out the progress indicators.
     */
    private void fadeOutProgress() {
        ((ProgressBar) rootView.findViewById(IdRes.original_pause_progress)).animate().alpha(0f);
        rootView.findViewById(IdRes.original_pause_label).animate().alpha(0f);
        ((ProgressBar) rootView.findViewById(IdRes.translation_pause_progress)).animate().alpha(0f);
        rootView.findViewById(IdRes.translation_pause_label).animate().alpha(0f);
    }

    /**
     * Any exception from dismiss is swallowed so a cancel tap never propagates a failure.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        try {
            dialog.dismiss();
        } catch (Exception ignore) {
            // Ignore.
        }
    }

    private void selectVoice(String[] languages, DialogInterface dialog, int which) {
        // which indexes the same array given to the adapter, so it maps directly to a voice entry.
        verbaliser.setTranslationVoice(languages[which]);
    }

    private void onStartClick(View v) {
        verbaliser.play();
    }

    private void onNextClick(View v) {
        // The pause countdown belongs to the current sentence, so it is faded out before moving to
        // another one.
        onLearningPauseEnded();
        verbaliser.nextSentence();
    }

    private void onPreviousClick(View v) {
        onLearningPauseEnded();
        verbaliser.previousSentence();
    }

    private void onStopClick(View v) {
        verbaliser.stop();
    }

    private void onPlayClick(View v) {
        verbaliser.play();
    }

    /**
     * Updates the progress of the progress bar.
     *
     * @param progressBar The progress bar to update.
     * @param animator    The animator used for updating this progress bar.
     */
    private void updateProgress(ProgressBar progressBar, ValueAnimator animator) {
        // Values run from 100 down to 0; reaching 0 fades out both the original and translation
        // indicators.
        final int progress = (Integer) animator.getAnimatedValue();
        progressBar.setProgress(progress, true);
        if (progress == 0) {
            fadeOutProgress();
        }
    }

    /**
     * Animates the progress bar for the specified duration.
     *
     * @param mode     The learn mode.
     * @param duration The duration of this animation.
     */
    private void animateProgress(LearnMode mode, int duration) {
        // Only PauseAfterOriginal counts down under the original text; every other mode uses the
        // translation bar and label.
        final boolean wordByWord = mode == LearnMode.PauseAfterOriginal;
        final ProgressBar progressBar = rootView.findViewById(wordByWord ? IdRes.original_pause_progress : IdRes.translation_pause_progress);

        // Show the progress bar.
        progressBar.animate().alpha(1f);
        rootView.findViewById(wordByWord ? IdRes.original_pause_label : IdRes.translation_pause_label).animate().alpha(1f);

        // Show the progress indicator.
        float durationScale = 1f;
        // ValueAnimator.getDurationScale exists only from API 33; older versions keep the scale at
        // 1 and use the duration unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            durationScale = ValueAnimator.getDurationScale();
        }

        // A scale of 0 means animations are disabled and an animator would jump straight to its
        // end, so the bar is set to 0 directly; in this branch updateProgress never runs and
        // fadeOutProgress is not triggered.
        if (durationScale == 0f) {
            // The animations are disabled.
            progressBar.setProgress(0);
        } else {
            // Animate the progress.
            final ValueAnimator animator = ValueAnimator.ofInt(100, 0);
            // Dividing by the system duration scale cancels it, so the countdown runs for the
            // requested time: a duration of 3000 at scale 0.5 is set as 6000, which the scale
            // brings back to 3000.
            animator.setDuration((long) (duration / durationScale));
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> updateProgress(progressBar, animation));
            animator.start();
        }
    }

    private void onTranslateConfirmed(DialogInterface dialog, int id) {
        // Enable the translation, finally.
        translateCurrent();
    }

    private static void uncheckSwitch(SwitchCompat toggle, DialogInterface dialog, int id) {
        toggle.setChecked(false);
    }

    private void onTranslationToggled(SwitchCompat toggle, CompoundButton buttonView, boolean isChecked) {
        try {
            if (isChecked) {
                // Check if we are not translating at the moment.
                if (verbaliser.isTranslating()) {
                    // We are already translating. Don't ask for a permission.
                    return;
                }

                // Stop the autoreading/current speech.
                verbaliser.stop();

                // Ask for the permission to enable the translation.
                final MainActivity activity = activityRef.get();
                final String warningMessage = activity.getString(StringIds.translation_warning);
                // Confirming starts the translation; cancelling unchecks the switch, which
                // re-enters this listener with false and so stops reading, disables translation
                // and hides the controls.
                DialogHelper.showConfirmation(activity, StringIds.translation_title, warningMessage, (dialog, id) -> onTranslateConfirmed(dialog, id), (dialog, id) -> uncheckSwitch(toggle, dialog, id));
            } else {
                // Stop the mouth!
                verbaliser.stop();
                verbaliser.resetTranslation();

                // Hide the controls.
                showTranslationControls(false);
            }
        } catch (Exception e) {
            if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                Log.e("LEARN_UI", "Failed to start translation mode.", e);
            }
        }
    }

    private void onVoiceButtonClick(View v) {
        // Search the voices for the specified language.
        showVoiceDialog();
    }

    private void setupVoiceButton() {
        // Find the button in the view.
        final ImageButton voiceButton = rootView.findViewById(IdRes.voice_button);
        voiceButton.setOnClickListener(this::onVoiceButtonClick);
    }

    private void setupSwitch() {
        final SwitchCompat toggle = rootView.findViewById(IdRes.translation_switch);
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTranslationToggled(toggle, buttonView, isChecked));
    }

    private void setupLanguageSpinner() {
        final AppCompatSpinner spinner = rootView.findViewById(IdRes.language_spinner);
        final String currentLanguage = AppPrefs.getTranslationLanguage();
        // The spinner lists the map's keys in its iteration order, and the selection listener
        // saves the key but sends the mapped value to the verbaliser.
        final String[] languages = CloudTranslateEngine.iso3Names.keySet().toArray(new String[0]);
        final Context context = new ContextThemeWrapper(rootView.getContext(), StyleIds.spinner_theme);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, languages);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // The saved display name selects its own entry, since the adapter holds the same keys.
        spinner.setSelection(dataAdapter.getPosition(currentLanguage));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    final String selected = (String) spinner.getSelectedItem();
                    AppPrefs.setTranslationLanguage(selected);
                    final String language = CloudTranslateEngine.iso3Names.get(selected);
                    verbaliser.setTranslationLanguage(language);
                } catch (Exception e) {
                    if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                        Log.e("LEARN_UI", "Failed to change the translation language.", e);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Ignore.
            }
        });
    }

    private void setupVoiceSpinner() {
        final AppCompatSpinner spinner = rootView.findViewById(IdRes.voice_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppPrefs.setTranslationRepeatCount(position);
                verbaliser.setTranslationSentencesBeforePause(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Ignore.
            }
        });

        // Set the saved voice.
        final int repeats = AppPrefs.getTranslationRepeatCount();
        verbaliser.setTranslationSentencesBeforePause(repeats);

        // Select the specified option.
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        spinner.setSelection(repeats);
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private void speakText(String text) {
        verbaliser.selectLanguage(text);
    }

    /**
     * Tries to translate the current sentence.
     */
    private void translateCurrent() {
        // Reading stops before the language lookup; the spinner shows display names, which
        // iso3Names maps to the value passed on.
        verbaliser.stop();

        // Get the language code of the selected language.
        final AppCompatSpinner languageSpinner = rootView.findViewById(IdRes.language_spinner);
        final String name = (String) languageSpinner.getSelectedItem();
        final String selectedLanguage = CloudTranslateEngine.iso3Names.get(name);

        // Play it.
        new Thread(() -> speakText(selectedLanguage)).start();
    }

    /**
     * Toggles visibility of the translation-related controls.
     *
     * @param show Whether to show the controls.
     */
    private void showTranslationControls(boolean show) {
        try {
            // Set the switch.
            ((SwitchCompat) rootView.findViewById(IdRes.translation_switch)).setChecked(show);

            // The controls view keeps its content's height: it also holds the buttons and switch.
            final View separator = rootView.findViewById(IdRes.controls_scroll);
            // The layout params are changed in place and set again so the view requests a new
            // layout.
            ViewGroup.LayoutParams lp = separator.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            separator.setLayoutParams(lp);

            // Show the spinners.
            rootView.findViewById(IdRes.translation_options).setVisibility(show ? View.VISIBLE : View.GONE);
            final View voiceSpinner = rootView.findViewById(IdRes.voice_spinner);
            voiceSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
            voiceSpinner.setEnabled(show);

            // Show the voices button.
            rootView.findViewById(IdRes.voice_button).setVisibility(show ? View.VISIBLE : View.GONE);

            // Clear the translation text when hiding the controls.
            if (!show) {
                ((TextView) rootView.findViewById(IdRes.translation_text)).setText("");
            }
        } catch (Exception e) {
            if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                Log.e("LEARN_UI", "Failed to setup controls in learn mode.", e);
            }
        }
    }

    private void setupSpeedSpinner() {
        final AppCompatSpinner spinner = rootView.findViewById(IdRes.speed_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppPrefs.setRepeatCount(position);
                verbaliser.setSentencesBeforePause(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Ignore.
            }
        });

        // Set the saved speed.
        final int repeats = AppPrefs.getRepeatCount();
        verbaliser.setSentencesBeforePause(repeats);

        // Select the specified option.
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        spinner.setSelection(repeats);
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private void setupModeSpinner() {
        // Setup the spinner.
        final AppCompatSpinner spinner = rootView.findViewById(IdRes.learn_mode_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Save the mode.
                    mode = LearnMode.fromNumber(position);
                    AppPrefs.setPauseAfterRepeating(position);

                    // Use the new learn mode.
                    verbaliser.setPauseMode(mode);
                } catch (Exception e) {
                    if (Log.isLoggable("LEARN_UI", android.util.Log.ERROR)) {
                        Log.e("LEARN_UI", "Failed to change the mode for pausing for user to repeat.", e);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Ignore.
            }
        });

        // Set the saved mode.
        final int modeId = AppPrefs.getPauseAfterRepeating();
        // The mode field and the verbaliser get the saved mode before the spinner shows it.
        mode = LearnMode.fromNumber(modeId);
        verbaliser.setPauseMode(mode);

        // Select the specified option.
        spinner.setSelection(modeId);
    }
}
