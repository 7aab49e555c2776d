package com.velvara.evoicereader.preference;

import app.book.Book2;

import app.quametix.QuameTixEngine;
import app.quametix.PollyEngine;
import app.quametix.TtsEngines;

import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;

import settings.ListDialogBuilder;
import settings.SliderDialogBuilder;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.PluralIds;
import app.res.StringIds;
import app.res.StyleIds;

import logging.Log;

import crash.CrashReporter;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.velvara.evoicereader.ui.NotEnoughCreditActivity;
import com.velvara.evoicereader.ui.account.AmazonPollyNeuralVoice;
import com.velvara.evoicereader.ui.account.AmazonPollyVoice;
import com.velvara.evoicereader.ui.account.AzureNeuralVoiceSet;
import com.velvara.evoicereader.ui.account.QuameTixSetupErrorActivity;
import com.velvara.evoicereader.ui.account.LoginRequiredActivity;
import com.velvara.evoicereader.verbaliser.ActivityFeedback;
import com.velvara.evoicereader.verbaliser.Verbaliser;
import com.velvara.evoicereader.verbaliser.VerbaliserBinder;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The screen where the text-to-speech preferences can be customised.
 */
public class TtsPreferenceActivity extends ThemedActivity {
  /**
   * To talk to our user.
   */
  private Verbaliser verbaliser;

  /**
   * Connection to the verbaliser.
   */
  private final ServiceConnection serviceConnection = new VerbaliserServiceConnection();

  /**
   * Listener to send messages to this activity.
   */
  ActivityFeedback<TtsPreferenceActivity> verbaliserListener;

  /**
   * Contains the preferences to manage.
   */
  private TtsSettingsFragment preferenceFragment = null;

  /**
   * Tells if the instance state of this activity has been saved.
   */
  private boolean stateSaved = false;

  /**
   * This is a progress bar to show the screen is loading.
   */
  private RelativeLayout progressLayout = null;

  /**
   * Select a TTS engine and set it as current.
   *
   * @param engine The TTS engine to use. Null means no selection was made.
   */
  private void selectEngine(String engine, boolean engineLanguageSelection) {
    if (null == engine) {
      // No valid option was selected.
      DialogHelper.showMessage(this,
          StringIds.tts_title, StringIds.no_engine_selected);
      return;
    }

    try {
      progressLayout.setVisibility(View.VISIBLE);
    } catch (Exception ignore) {
      // don't bother.
    }

    if (null != preferenceFragment && preferenceFragment.isAdded()) {
      preferenceFragment.getPreferenceScreen().setEnabled(false);
    }

    verbaliser.loadTranslationTts(engine, engineLanguageSelection);
  }

  /**
   * Called when the user confirmed the engine selection, even if it may not work.
   *
   * @param engine The selected engine.
   * @see #showEngineSetupError(int, String)
   */
  private void confirmEngineSelection(final String engine, DialogInterface dialog, int which) {
    selectEngine(engine, false);
  }

  /**
   * Do nothing.
   *
   * @param dialog The current dialog.
   * @param which The selected button.
   * @see #showEngineSetupError(int, String)
   */
  private static void dismissDialog(DialogInterface dialog, int which) {
    // do nothing
  }

  /**
   * Must be called after the TTS engine was selected.
   *
   * @param errorCode The error message code to display.
   * @param engine    The engine ID.
   */
  public void showEngineSetupError(final int errorCode, final String engine) {
    try {
      progressLayout.setVisibility(View.GONE);
    } catch (Exception ignore) {
      // don't bother.
    }

    if (null != preferenceFragment && preferenceFragment.isAdded()) {
      preferenceFragment.getPreferenceScreen().setEnabled(true);

      // The classic error will be shown for all engines, except for Vocalizer
      if ("es.codefactory.vocalizertts".equals(engine)) {
        // have the user confirm to proceed anyway
        DialogHelper.showConfirmation(this,
            this.getString(StringIds.engine_setup_confirm),
            (diag, which) -> this.confirmEngineSelection(engine, diag, which),
            (diag, which) -> TtsPreferenceActivity.dismissDialog(diag, which));
      } else {
        Object[] args = {TtsEngines.getEngineLabel(engine)};
        DialogHelper.showMessage(this, StringIds.tts_title, errorCode, args);
      }
    }
  }

  /**
   * Must be called after the TTS engine was selected.
   */
  public void onEngineSetupSuccess() {
    try {
      progressLayout.setVisibility(View.GONE);
    } catch (Exception ignore) {
      // don't bother.
    }

    if (null != preferenceFragment && preferenceFragment.isAdded()) {
      preferenceFragment.getPreferenceScreen().setEnabled(true);

      // A new TTS engine is now set and usable, save it for the next time and refresh preferences.

      final String ttsEngine = verbaliser.getEngineName();
      if (null == ttsEngine) {
        // Everything is not alright, the verbaliser engine should be set by the engine selection.
        // Don't crash on the bug, but do record it.
        CrashReporter.report(
            new Exception("Engine setup returned success but verbaliser engine was left null."));
        DialogHelper.showToast(StringIds.engine_not_set,
            "selected");
        return;
      }

      Book2 book = verbaliser.getBook();
      if (null != book && !book.isLocked()) {
        // remember the engine for the book language
        AppPrefs.setTtsEngine(ttsEngine,
            verbaliser.getBookLanguage());
      }
      preferenceFragment.refreshEnginePreferences();

      // Speak a sample text if still in silence.
      if (!verbaliser.isSpeaking()) {
        verbaliser.stop();
        verbaliser.speakSample();
      }
    }
  }

  /**
   * Show an error dialog when the setup failed for a reason.
   *
   * @param errorMessageId The message code to show.
   */
  public void showSetupError(int errorMessageId) {
    // Remove the progress bar.
    try {
      progressLayout.setVisibility(View.GONE);
    } catch (Exception ignore) {
      // don't bother.
    }

    DialogHelper.showMessage(this, StringIds.tts_title, errorMessageId);

    if (null != preferenceFragment && preferenceFragment.isAdded()) {
      preferenceFragment.getPreferenceScreen().setEnabled(true);
      preferenceFragment.refreshEnginePreferences();
    }
  }

  /**
   * Open the authentication activity for a cloud engine.
   *
   * @param engine The active engine name.
   */
  public void openLoginRequired(String engine) {
    Intent i = new Intent(this, LoginRequiredActivity.class);
    i.putExtra("engineName", engine);
    this.startActivityForResult(i, 10);
  }

  /**
   * Open the not enough credit activity for a cloud engine.
   *
   * @param engine The active engine name.
   */
  public void openNotEnoughCredit(String engine) {
    Intent i = new Intent(this, NotEnoughCreditActivity.class);
    i.putExtra("engineName", engine);
    this.startActivityForResult(i, 20);
  }

  /**
   * Open the setup error activity for a cloud engine.
   *
   * @param engine The active engine name.
   */
  public void openCloudSetupError(String engine) {
    Intent i = new Intent(this, QuameTixSetupErrorActivity.class);
    i.putExtra("engineName", engine);
    this.startActivityForResult(i, 9);
  }

  /**
   * Handle an intent from another activity, if valid.
   */
  @Override
  public void onIntentReceived(Intent intent) {
    // We only go back.
    finish();
  }

  /**
   * Set the verbaliser triggered by the given service connection.
   */
  private class VerbaliserServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      try {
        // Do NOT use the verbaliser now if this activity state has been saved.
        if (isStateSaved(TtsPreferenceActivity.this) || isDestroyed() || isFinishing()) {
          return;
        }

        VerbaliserBinder binder = (VerbaliserBinder) iBinder;
        setVerbaliser(TtsPreferenceActivity.this, (Verbaliser) binder.getService());
        verbaliserListener = new PreferenceVerbaliserListener(TtsPreferenceActivity.this);
        getVerbaliser(TtsPreferenceActivity.this).setUiCallback(verbaliserListener);

        TtsSettingsFragment fragment = new TtsSettingsFragment();
        fragment.setVerbaliser(getVerbaliser(TtsPreferenceActivity.this));
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        setPreferenceFragment(TtsPreferenceActivity.this, fragment);
      } catch (Exception e) {
        if (Log.isLoggable("", android.util.Log.ERROR)) {
          Log.error("", "Service connection failed.", e);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      if (Log.isLoggable("", android.util.Log.DEBUG)) {
        Log.debug("", "The service disconnected unexpectedly");
      }
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (10 != requestCode && 9 != requestCode) {
      try {
        super.onActivityResult(requestCode, resultCode, data);
      } catch (Exception e) {
        // ignore errors of the default handling
      }
      return;
    }

    if (null != preferenceFragment && preferenceFragment.isAdded()) {

      // get back the returned engine name, default to Amazon Polly
      String engineName = null != data ? data.getStringExtra("engineName") : "Amazon Polly";

      final boolean translationEngine = 2 == resultCode;
      if (translationEngine || 1 == resultCode) {
        // reattempt to set the engine
        selectEngine(engineName, translationEngine);
      } else {
        // re-enable the preference if we didn't succeed
        try {
          progressLayout.setVisibility(View.GONE);
        } catch (Exception ignore) {
          // don't bother.
        }

        if (null != preferenceFragment && preferenceFragment.isAdded()) {
          preferenceFragment.getPreferenceScreen().setEnabled(true);
        }

        if (3 == resultCode) {
          // open the voice list of the cloud engine
          DialogHelper.openAccountScreen(this,
              QuameTixEngine.isAzureEngine(engineName) ? new AzureNeuralVoiceSet() :
                  PollyEngine.isStandardName(engineName) ? new AmazonPollyVoice() :
                      new AmazonPollyNeuralVoice());
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(null);
    try {
      // show a progress bar before the layout is loaded
      progressLayout = new RelativeLayout(this);
      ProgressBar progressBar = new ProgressBar(this, null);
      progressBar.setIndeterminate(true);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      progressLayout.addView(progressBar, params);
      setContentView(progressLayout);
      progressLayout.setVisibility(View.GONE);
    } catch (Exception e) {
      // the progress bar isn't essential
      if (Log.isLoggable("", android.util.Log.ERROR)) {
        Log.error("", "Got an error trying to show the progress bar.", e);
      }
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    // connect with the verbaliser service
    bindService(new Intent(this, Verbaliser.class), serviceConnection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      unbindService(serviceConnection);
    } catch (Exception e) {
      if (Log.isLoggable("", android.util.Log.ERROR)) {
        Log.error("", "Got an error when disconnecting from the service.", e);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle icicle) {
    // remember that the state was saved, the verbaliser connection is ignored afterwards.
    stateSaved = true;
    super.onSaveInstanceState(icicle);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (null != verbaliser) {
      verbaliser.setUiCallback(verbaliserListener);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (null != verbaliser) {
      verbaliser.stop();
      if (verbaliser.getUiCallback() == verbaliserListener) {
        // we don't own this anymore we need to set it to null.
        verbaliser.setUiCallback(null);
      }
    }
  }

  /**
   * This is the fragment containing the preferences screen.
   */
  public static class TtsSettingsFragment extends PreferenceFragment {
    /**
     * The verbaliser to connect with.
     */
    private Verbaliser verbaliser;

    /**
     * Refresh all the engine preferences.
     */
    void refreshEnginePreferences() {
      Preference ttsEngine = findPreference("tts_engine");
      String engineName = verbaliser.getEngineName();
      if (null == engineName) {
        final String voiceLanguage = verbaliser.getVoiceLanguage();
        ttsEngine.setSummary(
            null != voiceLanguage ? getString(StringIds.engine_unavailable, voiceLanguage) : getString(StringIds.no_engine));
        bindEngineClick(ttsEngine);
      } else if (verbaliser.isPrerecorded() && null != verbaliser.getBookMeta()) {
        // show the engine of the book
        String summary = getString(StringIds.book_engine, verbaliser.getBookMeta().preRecSpeechEngine);
        ttsEngine.setSummary(summary);
        ttsEngine.setOnPreferenceClickListener(p -> showEngineInfo(summary, p));
      } else {
        final String activeVoiceName = verbaliser.getActiveVoiceName();
        String summary = activeVoiceName;
        if (!QuameTixEngine.isKnownEngine(engineName)) {
          String version = TtsEngines.getEngineVersion(engineName);
          if (version != null) {
            summary = summary + "\nversion " + version; // append version number
          }
        }

        ttsEngine.setSummary(summary);
        bindEngineClick(ttsEngine);
      }
      ttsEngine.setEnabled(true);

      updateLanguagePreference();

      updateVoicePreference();

      updateEffectSoftPreference();

      updateSpeakingStylePreference();

      updateShortPauseLengthPreference();

      updatePauseLengthPreference();

      // Handled by a specific listener (see below)
      updateVariableLengthPausePreference();

      updateSpeechRatePreference();
    }

    /**
     * Let the given preference open the engine picker when clicked.
     */
    private void bindEngineClick(Preference preference) {
      preference.setOnPreferenceClickListener(p -> showEnginePicker(p));
    }

    /**
     * Refresh the list of engine voice languages.
     */
    void updateLanguagePreference() {
      final Preference prefTtsLanguage = findPreference("tts_language");
      final Map<String, String> options = verbaliser.getVoices();
      final int nbLanguages = options.size();
      final String currentVoice = verbaliser.getActiveVoiceName();
      prefTtsLanguage.setEnabled(false);
      prefTtsLanguage.setOnPreferenceClickListener(null);

      if (verbaliser.isPrerecorded() && null != verbaliser.getBookMeta()) {
        prefTtsLanguage.setSummary(
            getString(StringIds.book_language, verbaliser.getBookMeta().preRecLanguage));
      } else if (verbaliser.isEngineBusy()) {
        prefTtsLanguage.setSummary(getString(StringIds.engine_busy));
      } else if (0 == nbLanguages) {
        prefTtsLanguage.setSummary(null == currentVoice ? getString(StringIds.no_languages) : getString(
            StringIds.no_languages_for_voice,
            currentVoice));
      } else {
        prefTtsLanguage.setEnabled(true);

        // build the names and their codes for the combo box
        String[] voiceNames = new String[nbLanguages];
        String[] localeNames = new String[nbLanguages];
        Set<Map.Entry<String, String>> unsortedSet = options.entrySet();
        SortedSet<Map.Entry<String, String>> sortedSet =
            new TreeSet<>(Map.Entry.comparingByValue());
        sortedSet.addAll(unsortedSet);
        int index = 0;
        for (Map.Entry<String, String> entry : sortedSet) {
          voiceNames[index] = entry.getKey();
          localeNames[index] = entry.getValue();
          index++;
        }

        // get the current selected voice name and display the summary
        final String language = verbaliser.getBookLanguage();
        String voiceLabel = options.get(language);
        if (null == voiceLabel) {
          try {
            // no voice for the language code: create the label from the language and the voice name.
            Locale locale = Locale.forLanguageTag(language);
            String languageLabel = locale.getDisplayLanguage();
            voiceLabel = languageLabel.isEmpty() ?
                getString(StringIds.unknown_language) :
                getString(StringIds.language_summary,
                    languageLabel, currentVoice, languageLabel);
          } catch (Exception e) {
            if (Log.isLoggable("", android.util.Log.ERROR)) {
              Log.error("", "Cannot find display name for language code " + language, e);
            }
            voiceLabel = getString(StringIds.language_fallback,
                currentVoice);
          }
        }

        prefTtsLanguage.setSummary(voiceLabel);

        final String selectedVoice = language;
        prefTtsLanguage.setOnPreferenceClickListener(p -> showLanguagePicker(voiceNames,
            localeNames,
            selectedVoice,
            p));
      }
    }

    /**
     * Refresh the speaking style preference.
     */
    void updateSpeakingStylePreference() {
      final Preference speakingStyle = findPreference("speaking_style");

      if (verbaliser.isPrerecorded()) {
        speakingStyle.setEnabled(false);
        String style = null != verbaliser.getBookMeta() ? capitalize(verbaliser.getBookMeta().preRecStyle) : getString(
            StringIds.default_label);
        speakingStyle.setSummary(getString(StringIds.book_speaking_style, style));
        return;
      }

      if (verbaliser.isEngineBusy()) {
        speakingStyle.setEnabled(false);
        speakingStyle.setSummary(getString(StringIds.engine_busy));
        return;
      }

      SortedSet<String> voiceNames = verbaliser.getSupportedLanguages();
      if (voiceNames.isEmpty()) {
        // no styles in the list and can't be selected
        speakingStyle.setEnabled(false);
        speakingStyle.setSummary(verbaliser.isEngineInitialized() ?
            getString(StringIds.no_speaking_styles) :
            getString(StringIds.no_speaking_styles_for_voice,
                verbaliser.getActiveVoiceName()));
        return;
      }

      final String styleName;
      if (verbaliser.isPrerecorded() && null != verbaliser.getBookMeta()) {
        styleName = verbaliser.getBookMeta().preRecStyle;
      } else {
        styleName = AppPrefs.getSpeakingStyle(verbaliser.getEngineName());
      }
      final String selectedStyle = voiceNames.contains(styleName) ? styleName : getString(StringIds.default_label);
      speakingStyle.setEnabled(true);
      speakingStyle.setOnPreferenceClickListener(p -> showSpeakingStyleList(voiceNames, selectedStyle, speakingStyle, p));
      speakingStyle.setSummary(getString(StringIds.speaking_style_summary, capitalize(selectedStyle)));
    }

    /**
     * Refresh the pause length preference.
     */
    private void updatePauseLengthPreference() {
      Preference pauseLength = findPreference("pause_length");
      pauseLength.setEnabled(true);
      int length;
      if (verbaliser.isPrerecorded() && null != verbaliser.getBookMeta()) {
        length = verbaliser.getBookMeta().preRecLongPause;
      } else {
        length = AppPrefs.getPauseLength();
      }

      pauseLength.setSummary(0 == length ?
          getString(StringIds.pause_length_off) :
          getString(StringIds.pause_length_summary, length));

      pauseLength.setOnPreferenceClickListener(p -> showPauseLengthPicker(pauseLength, p));
    }

    /**
     * Refresh the short pause preference.
     */
    private void updateShortPauseLengthPreference() {
      Preference shortPauseLength = findPreference("short_pause_length");
      if (verbaliser.isPrerecorded() && null != verbaliser.getBookMeta()) {
        shortPauseLength.setEnabled(false);
        shortPauseLength.setSummary(getString(StringIds.book_short_pause_length,
            verbaliser.getBookMeta().preRecShortPause));
      } else if (verbaliser.isEngineBusy()) {
        shortPauseLength.setEnabled(false);
        shortPauseLength.setSummary(getString(StringIds.engine_busy));
      } else {
        String engine = verbaliser.getEngineName();
        if (null == engine || !TtsEngines.isSupportedEngine(engine)) {
          // short pauses are not supported with this engine
          shortPauseLength.setEnabled(false);
          shortPauseLength.setSummary(StringIds.short_pause_unsupported);
        } else {
          shortPauseLength.setEnabled(true);
          int length = AppPrefs.getShortPauseLength();
          shortPauseLength.setSummary(0 == length ?
              getString(StringIds.short_pause_length_off) :
              getString(StringIds.short_pause_length_summary, length));
          shortPauseLength.setOnPreferenceClickListener(p -> showShortPauseLengthPicker(shortPauseLength, p));
          return;
        }
      }
      shortPauseLength.setOnPreferenceClickListener(null);
    }

    /**
     * Refresh the speech rate preference.
     */
    private void updateSpeechRatePreference() {
      Preference speechRate = findPreference("speech_rate");
      speechRate.setEnabled(false);
      speechRate.setOnPreferenceClickListener(null);
      if (verbaliser.isPrerecorded() && null != verbaliser.getBookMeta()) {
        speechRate.setSummary(getString(StringIds.book_speech_rate, verbaliser.getBookMeta().preRecSpeechRate));
      } else if (verbaliser.isEngineBusy()) {
        speechRate.setSummary(getString(StringIds.engine_busy));
      } else {
        speechRate.setEnabled(true);
        speechRate.setSummary(getString(StringIds.speech_rate_summary, Math.round(100f * verbaliser.getRate())));
        speechRate.setOnPreferenceClickListener(p -> showSpeechRateSlider(speechRate, p));
      }
    }

    /**
     * Update and format the variable length pause to summary.
     */
    private void updateVariableLengthPausePreference() {
      SwitchPreference m = (SwitchPreference) findPreference("variable_length_pause");
      m.setEnabled(true);
      m.setSummary(null);

      final boolean useVariableLengthPause = AppPrefs.isVariablePauseLength();
      m.setOnPreferenceChangeListener(new VariableLengthPauseListener());
      m.setChecked(useVariableLengthPause);
      m.setSummary(getString(useVariableLengthPause ? StringIds.variable_pause_on : StringIds.variable_pause_off));
    }

    /**
     * Update the voice preference.
     */
    private void updateVoicePreference() {
      final Preference voice = findPreference("tts_voice");
      final Set<String> voiceNames = verbaliser.getVoiceIds();

      voice.setEnabled(false);
      voice.setOnPreferenceClickListener(null);
      if (verbaliser.isPrerecorded() && null != verbaliser.getBookMeta()) {
        voice.setSummary(getString(StringIds.book_voice,
            verbaliser.getBookMeta().preRecVoice));
        return;
      }
      if (verbaliser.isEngineBusy()) {
        voice.setSummary(getString(StringIds.engine_busy));
        return;
      }
      if (voiceNames.isEmpty()) {
        // no voices in the list and can't be selected
        voice.setSummary(getString(StringIds.no_voices));
        return;
      }

      voice.setEnabled(true);
      String[] voices = voiceNames.toArray(new String[0]);
      String selectedVoice = verbaliser.getCurrentVoiceId();
      voice.setSummary(selectedVoice);
      voice.setEnabled(null != selectedVoice);
      voice.setOnPreferenceClickListener(p -> showVoiceList(voices, selectedVoice, p));
    }

    @Override
    public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      addPreferencesFromResource(PluralIds.tts_preferences);

      try {
        // set the list theme.
        getPreferenceScreen().getContext().setTheme(StyleIds.preferences_theme);
      } catch (Exception e) {
        // ignore, the default theme is kept.
      }

      // Refresh all and update the engine options.
      refreshEnginePreferences();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
      View v = super.onCreateView(inflater, container, savedInstanceState);
      if (null != v) {
        View l = v.findViewById(android.R.id.list);
        l.setContentDescription(getString(StringIds.tts_settings_description));
        return v;
      }
      return null;
    }

    /**
     * Set the application verbaliser to speak with the user.
     */
    private void setVerbaliser(Verbaliser v) {
      verbaliser = v;
    }

    /**
     * Capitalise the given word.
     */
    private String capitalize(String word) {
      String firstLetter = word.substring(0, 1);
      return word.replaceFirst(firstLetter, firstLetter.toUpperCase());
    }

    /**
     * Select the TTS engine chosen by the user.
     *
     * @param newValue The selected engine name.
     */
    private void onEngineSelected(Object newValue) {
      verbaliser.stop();
      final String engineName = (String) newValue;
      applyEngine((TtsPreferenceActivity) getActivity(), engineName, false);
    }

    /**
     * Display the available TTS engine and let the user select one, then select it.
     *
     * @param preference The preference to update with a summary of the selection.
     */
    private boolean showEnginePicker(Preference preference) {
      // Merge non Android TTS engine with these given in the system.
      SortedMap<String, TextToSpeech.EngineInfo> merged = new TreeMap<>(QuameTixEngine.engines);
      merged.putAll(TtsEngines.loadEngineInfos());

      final String currentEngine = verbaliser.getEngineName();
      String[] engineValues = new String[merged.size()];
      CharSequence[] engineNames = new CharSequence[merged.size()];
      int index = 0;
      for (TextToSpeech.EngineInfo entry : merged.values()) {
        engineValues[index] = entry.name;
        engineNames[index] = entry.label;
        index++;
      }

      // show the built dialog
      new ListDialogBuilder(getActivity()).setTitle(StringIds.engine_title).setValues(engineValues)
        .setLabels(engineNames)
        .setSelected(currentEngine)
        .setOnSelected(e -> onEngineSelected(e))
        .show();
      return true;
    }

    /**
     * Called when the user changed the TTS audio effect setting.
     *
     * @param preference  The preference toggled: "effect_soft".
     * @param newValue    The value of the toggle after the user changed it
     *                    (true = on).
     */
    private boolean onEffectSoftChanged(Preference preference, Object newValue) {
      boolean useEffectSoft = (Boolean) newValue;
      AppPrefs.setEffectSoft(useEffectSoft);
      verbaliser.stop();
      verbaliser.reloadSettings();

      // Have the engine speaking with this new audio effect.
      verbaliser.speakSample();
      return true;
    }

    /**
     * Called when the user selected a speaking style.
     *
     * @param preference  The speaking style preference.
     * @param newValue    The selected style.
     */
    private void onSpeakingStyleSelected(Preference preference, Object newValue) {
      final String selectedVoice = (String) newValue;
      AppPrefs.setSpeakingStyle(verbaliser.getEngineName(), selectedVoice);
      verbaliser.stop();
      verbaliser.reloadSettings();
      verbaliser.speakSample();

      // Update the preference summary to show the new selection.
      preference.setSummary(getString(StringIds.speaking_style_summary,
          capitalize(selectedVoice)));
    }

    /**
     * Open the voice selection dialog.
     */
    private boolean showVoiceList(String[] voices, String voice, Preference preference) {
      try {
        if (TtsEngines.isCereproc(verbaliser.getEngineName())) {
          DialogHelper.showMessage(getActivity(),
              StringIds.cereproc_title, StringIds.cereproc_message);
          return true;
        }
      } catch (Exception e) {
        if (Log.isLoggable("", android.util.Log.ERROR)) {
          Log.error("", "Failed to handle the CerePlay use case.", e);
        }
      }

      ListDialogBuilder voiceBuilder =
          new ListDialogBuilder(getActivity()).setTitle(StringIds.voice_title)
              .setValues(voices)
              .setLabels(voices)
              .setSelected(voice)
              .setOnSelected(a -> onVoiceSelected(a));

      voiceBuilder.show();

      return true; // we handled the preference click
    }

    /**
     * A voice was selected.
     *
     * @param value The voice ID.
     */
    private void onVoiceSelected(Object value) {
      verbaliser.stop();
      verbaliser.selectVoice((String) value);
    }

    /**
     * Display the list of available voice languages.
     *
     * @param preference The preference to update with a summary of the selection.
     */
    private boolean showLanguagePicker(
        String[] voices,
        String[] codes,
        String selectedVoice,
        Preference preference) {

      try {
        if (TtsEngines.isCereproc(verbaliser.getEngineName())) {
          DialogHelper.showMessage(getActivity(),
              StringIds.cereproc_title,
              StringIds.cereproc_message);
          return true;
        }
      } catch (Exception e) {
        if (Log.isLoggable("", android.util.Log.ERROR)) {
          Log.error("", "Failed to handle the CerePlay use case.", e);
        }
      }

      View view = getActivity().getLayoutInflater().inflate(LayoutIds.language_dialog_header, null);
      TextView textHelp = view.findViewById(IdRes.language_help_text);
      textHelp.setText(getString(StringIds.language_help_link,
          verbaliser.getActiveVoiceName()));
      textHelp.setOnClickListener(this::openCerePlayHelp);

      ImageView imgHelp = view.findViewById(IdRes.language_help_icon);
      imgHelp.setOnClickListener(this::openCerePlayHelp);
      ListDialogBuilder langBuilder =
          new ListDialogBuilder(getActivity()).setTitle(StringIds.language_title)
              .setHeaderView(view)
              .setValues(voices)
              .setLabels(codes)
              .setSelected(selectedVoice)
              .setOnSelected(a -> onEngineVoiceSelected(a));

      langBuilder.show();

      return true;
    }

    /**
     * A language was selected.
     *
     * @param newValue The voice ID.
     */
    private void onEngineVoiceSelected(Object newValue) {
      verbaliser.stop();
      verbaliser.setVoice((String) newValue);
    }

    /**
     * Display the list of available speaking styles.
     *
     * @param preference The preference to update with a summary of the selection.
     */
    private boolean showSpeakingStyleList(
        SortedSet<String> voiceNames,
        String selectedStyle,
        Preference preference,
        Preference clicked) {
      int index = 1;
      String[] keys = new String[voiceNames.size() + 1];
      String[] values = new String[voiceNames.size() + 1];
      keys[0] = "Default";
      values[0] = getString(StringIds.default_label);
      for (String name : voiceNames) {
        values[index] = capitalize(name);
        keys[index] = name;
        ++index;
      }
      new ListDialogBuilder(getActivity()).setTitle(StringIds.speaking_style_title).setValues(keys).setLabels(values)
        .setSelected(selectedStyle)
        .setOnSelected(a -> onSpeakingStyleSelected(preference, a))
        .show();
      return true;
    }

    /**
     * Show the help about the languages.
     */
    private void openCerePlayHelp(View view) {
      DialogHelper.showMessage(getActivity(),
          StringIds.language_help_title, StringIds.language_help_message);
    }

    private boolean showSpeechRateSlider(final Preference preference, final Preference clicked) {
      final int maxValue = Math.round(100f * verbaliser.getMaxRate());
      final int minValue = Math.round(100f * verbaliser.getMinRate());
      final int actual = Math.round(100f * verbaliser.getRate());
      new SliderDialogBuilder(getActivity()).setTitle(StringIds.speech_rate_title)
        .setValue(actual)
        .setDefaultValue(100)
        .setMinValue(minValue)
        .setMaxValue(maxValue)
        .setStep(1)
        .setUnit("%")
        .setOnValueSet(a -> onSpeechRateChanged(preference, a))
        .show();
      return true;
    }

    /**
     * Called when the user changed the speech rate.
     *
     * @param preference  The preference toggled: "speech_rate".
     * @param newValue    The value of the toggle after the user changed it.
     */
    private void onSpeechRateChanged(Preference preference, Object newValue) {
      try {
        Integer percent = (Integer) newValue;
        float newSpeed = percent.intValue() / 100f;
        float actualSpeed = verbaliser.setRate(newSpeed);
        // -1 means the rate could not be set
        if (actualSpeed != -1) {
          verbaliser.stop();
          preference.setSummary(getString(StringIds.speech_rate_summary,
              percent));
          verbaliser.speakSample();
        }
      } catch (Exception e) {
        // do not crash there.
        if (Log.isLoggable("", android.util.Log.ERROR)) {
          Log.error("", "Got an error when trying to set speech rate.", e);
        }
      }
    }

    private boolean showPauseLengthPicker(final Preference preference, final Preference clicked) {
      final int value = AppPrefs.getPauseLength();
      new SliderDialogBuilder(getActivity()).setTitle(StringIds.pause_length_title)
        .setValue(value)
        .setDefaultValue(700)
        .setMinValue(0)
        .setDefaultLabel(getString(StringIds.pause_length_default))
        .setMaxValue(3000)
        .setStep(10)
        .setUnit("")
        .setOnValueSet(i -> onPauseLengthChanged(preference, i))
        .show();
      return true;

    }

    /**
     * Called when the user changed the short pause length.
     *
     * @param preference  The preference toggled: "short_pause_length".
     * @param newValue    The value of the toggle after the user changed it.
     */
    private void onShortPauseLengthChanged(Preference preference, Object newValue) {
      try {
        Integer length = (Integer) newValue;
        int value = length.intValue();
        AppPrefs.setShortPauseLength(value);
        verbaliser.stop();
        verbaliser.reloadSettings();
        verbaliser.speakSample();
        preference.setSummary(0 == value ?
            getString(StringIds.short_pause_length_off) :
            getString(StringIds.short_pause_length_summary, length));
      } catch (Exception e) {
        // do not crash there.
        if (Log.isLoggable("", android.util.Log.ERROR)) {
          Log.error("", "Got an error when trying to set short pause length.", e);
        }
      }
    }

    private boolean showShortPauseLengthPicker(final Preference preference, final Preference click) {
      final int value = AppPrefs.getShortPauseLength();
      new SliderDialogBuilder(getActivity()).setTitle(StringIds.short_pause_length_title)
        .setValue(value)
        .setDefaultValue(0)
        .setMinValue(0)
        .setDefaultLabel(getString(StringIds.default_label))
        .setMaxValue(1000)
        .setStep(10)
        .setUnit("")
        .setOnValueSet(i -> onShortPauseLengthChanged(preference, i))
        .show();
      return true;
    }

    /**
     * Called when the user changed the pause length.
     *
     * @param preference  The preference toggled: "pause_length".
     * @param newValue    The value of the toggle after the user changed it.
     */
    private void onPauseLengthChanged(Preference preference, Object newValue) {
      try {
        Integer length = (Integer) newValue;
        int value = length.intValue();
        AppPrefs.setPauseLength(value);
        verbaliser.reloadSettings();

        if (0 == value) {
          preference.setSummary(getString(StringIds.pause_length_off));
          DialogHelper.showWarning(getActivity(),
              StringIds.tts_title, StringIds.pause_length_off_warning);
        } else {
          preference.setSummary(getString(StringIds.pause_length_summary, length));
        }
      } catch (Exception e) {
        // do not crash there.
        if (Log.isLoggable("", android.util.Log.ERROR)) {
          Log.error("", "Got an error when trying to set pause length.", e);
        }
      }
    }

    /**
     * Show the information about the engine of the book.
     *
     * @param message The engine summary.
     * @param preference The clicked preference.
     * @return True as the click was handled.
     */
    private boolean showEngineInfo(String message, Preference preference) {
      message += getString(StringIds.book_engine_info);
      DialogHelper.showText(getActivity(), StringIds.tts_title, message);

      return true;
    }

    /**
     * Update the effect soft preference to the current engine and book metadata.
     */
    void updateEffectSoftPreference() {
      SwitchPreference effectSoft = (SwitchPreference) findPreference("effect_soft");
      if (verbaliser.isPrerecorded()) {
        effectSoft.setEnabled(false);
        if (null != verbaliser.getBookMeta() && verbaliser.getBookMeta().preRecSoftVoice) {
          effectSoft.setChecked(true);
          effectSoft.setSummary(getString(StringIds.book_effect_soft_on));
        } else {
          effectSoft.setChecked(false);
          effectSoft.setSummary(getString(StringIds.book_effect_soft_off));
        }
      } else if (verbaliser.isEngineBusy()) {
        effectSoft.setEnabled(false);
        effectSoft.setSummary(getString(StringIds.engine_busy));
      } else if (PollyEngine.isStandardName(verbaliser.getEngineName())) {
        effectSoft.setEnabled(true);
        effectSoft.setSummary(null); // use standard preference summary unless effect soft not available with this engine
        final boolean useEffectSoft = AppPrefs.isEffectSoft();
        effectSoft.setOnPreferenceChangeListener(this::onEffectSoftChanged);
        effectSoft.setChecked(useEffectSoft);
      } else {
        effectSoft.setEnabled(false);
        effectSoft.setChecked(false);
        effectSoft.setSummary(getString(StringIds.effect_soft_unsupported));
      }
    }

    /**
     * Listens to changes of the variable length pause preference.
     */
    private class VariableLengthPauseListener implements Preference.OnPreferenceChangeListener {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        final boolean useVariableLengthPause = (Boolean) newValue;
        AppPrefs.setVariablePauseLength(useVariableLengthPause);
        verbaliser.reloadSettings();
        preference.setSummary(getString(useVariableLengthPause ? StringIds.variable_pause_on : StringIds.variable_pause_off));

        return true;
      }
    }
  }

  /**
   * Called when the user has changed the TTS engine.
   *
   * @param preferences      The activity to select the engine in.
   * @param engine           The TTS engine selected.
   * @param engineLangSelect True if called as a result of a language selection.
   */
  static void applyEngine(TtsPreferenceActivity preferences, final String engine, boolean engineLangSelect) {
    preferences.selectEngine(engine, engineLangSelect);
  }

  /**
   * @return True if the instance state has been saved.
   */
  static boolean isStateSaved(TtsPreferenceActivity uiFragment) {
    return uiFragment.stateSaved;
  }

  /**
   * @return The verbaliser via the service.
   */
  static Verbaliser getVerbaliser(TtsPreferenceActivity uiFragment) {
    return uiFragment.verbaliser;
  }

  /**
   * Set the preference fragment.
   */
  static void setPreferenceFragment(TtsPreferenceActivity uiFragment, TtsSettingsFragment f) {
    uiFragment.preferenceFragment = f;
  }

  /**
   * Set the verbaliser.
   */
  static void setVerbaliser(TtsPreferenceActivity uiFragment, Verbaliser v) {
    uiFragment.verbaliser = v;
  }

  public void onTtsInfoClick(View v) {

    String engineName = verbaliser.getEngineName();
    if (null == engineName) {

      String voiceName = verbaliser.getVoiceLanguage();
      if (null == voiceName) {
        DialogHelper.showMessage(this,
            StringIds.tts_info_title, StringIds.tts_info_no_engine);
      } else if (QuameTixEngine.isKnownEngine(voiceName)) {
        DialogHelper.showMessage(this,
            StringIds.tts_info_title, StringIds.tts_info_cloud_voice);
      } else {
        DialogHelper.showMessage(this, StringIds.tts_info_title, StringIds.tts_info_device_voice);
      }
    } else {
      if (QuameTixEngine.isKnownEngine(engineName)) {
        DialogHelper.showEngineHelp(this, engineName);
      } else {
        DialogHelper.showMessage(this,
            StringIds.tts_info_unavailable_title, StringIds.tts_info_unavailable);
      }
    }
  }
}
