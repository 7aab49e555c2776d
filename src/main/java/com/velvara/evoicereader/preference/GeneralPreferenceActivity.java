/*
 * Builds the app's general settings screen. The activity binds to the Verbaliser service and hosts
 * a PreferenceFragment whose init methods each read a value from AppPrefs, attach a change or
 * click listener and write the current summary. Switches persist through change listeners, while
 * choice and number settings open list or slider dialogs whose selection callback writes AppPrefs
 * and then refreshes the row's summary. Two activity result launchers link the fragment to outside
 * screens: returning from the system notification settings refreshes the service notification, and
 * returning from sound pack management reopens the pack dialog. The fragment must load the
 * preference XML before any init runs, because every init finds its row by key.
 */
package com.velvara.evoicereader.preference;

import app.auth.SoundPack;
import app.auth.SoundPackFiles;

import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;

import settings.ListDialogBuilder;
import settings.SliderDialogBuilder;
import settings.ValueApplier;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.XmlIds;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import com.velvara.evoicereader.ui.account.SfxManagementActivity;
import com.velvara.evoicereader.verbaliser.Verbaliser;
import com.velvara.evoicereader.verbaliser.VerbaliserBinder;

import logging.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Closes itself when the service connection drops or when an intent arrives through
 * onIntentReceived.
 */
public class GeneralPreferenceActivity extends ThemedActivity {

    /**
     * Set from the binder in onServiceConnected and null until then; binding is asynchronous, so
     * callers check for null before using it.
     */
    private Verbaliser verbaliser;
    /**
     * One connection object serves both bindService in onCreate and unbindService in onDestroy,
     * because unbinding needs the same object that was bound.
     */
    private final ServiceConnection connection = new VerbaliserConnection();
    /**
     * Kept so result callbacks can look up preferences by key; assigned in onCreate before the
     * fragment transaction is committed.
     */
    private SettingsFragment prefsFragment;

    /**
     * Field initializers run while the activity is constructed, so both launchers exist before
     * onCreate runs.
     */
    final ActivityResultLauncher<Intent> notificationSettingsLauncher =
        registerActivityResultLauncher(this::onNotificationSettingsResult);

    final ActivityResultLauncher<Intent> sfxManagementLauncher =
        registerActivityResultLauncher(this::onSfxManagementResult);

    /**
     * Any intent delivered here closes the settings screen; its contents are not read.
     */
    @Override
    public void onIntentReceived(Intent resultIntent) {
        finish();
    }

    /**
     * The result code and data are ignored: any return from the notification settings asks the
     * service to rebuild its notification. This is skipped while the service has not connected
     * yet.
     */
    private void onNotificationSettingsResult(ActivityResult result) {
        if (verbaliser != null) {
            verbaliser.refreshNotification();
        }
    }

    // Re-runs the sound pack click so the pack list reflects changes made in the management screen.
    private void onSfxManagementResult(ActivityResult result) {
        // If the fragment or the sound pack row is absent, the callback returns and does nothing.
        if (prefsFragment == null) return;
        Preference pref = prefsFragment.findPreference("sfx_pack");
        if (pref == null) return;
        Preference.OnPreferenceClickListener listener = pref.getOnPreferenceClickListener();
        if (listener != null) {
            // The listener is the one set by initSfxPack, and its dialog rebuilds the item list
            // from SoundPackFiles on every call. That rebuild is what brings the list up to date.
            listener.onPreferenceClick(pref);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the activity's content root. The commit is asynchronous, so the
        // fragment's own onCreate, and with it initPreferences, runs after this method returns.
        prefsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, prefsFragment).commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later in
        // VerbaliserConnection.onServiceConnected.
        final Intent serviceIntent = new Intent(this, Verbaliser.class);
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate, using the same connection object.
        unbindService(connection);
    }

    /**
     * Receives the service binder and stores the Verbaliser in the outer activity's field.
     */
    private class VerbaliserConnection implements ServiceConnection {

        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            // Expects a VerbaliserBinder; any other binder type makes this cast throw
            // ClassCastException.
            VerbaliserBinder verbaliserBinder = (VerbaliserBinder)service;
            verbaliser = (Verbaliser)verbaliserBinder.getService();
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            // The message is logged only when debug logging is enabled for the tag. Losing the
            // service then closes the settings screen, and the verbaliser field is not cleared.
            if (AppLog.isLoggable("GeneralPrefs", android.util.Log.DEBUG)) AppLog.d("GeneralPrefs", "The service disconnected unexpectedly");
            finish();
        }
    }

    /**
     * Built from the preferences_all XML. Each init ties one key to AppPrefs and to its summary
     * text, and initPreferences runs them all at creation and again after a reset.
     */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Pattern shared by the listener classes below: cast the new value to Boolean, store it in
         * AppPrefs, pick the on or off summary, and return true so the switch keeps the change.
         */
        private class PlayOnConnectListener implements Preference.OnPreferenceChangeListener {

            @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enable = (Boolean)newValue;
                AppPrefs.setPlayOnConnect(enable);
                preference.setSummary(getString(enable ? StringIds.pref_description_play_on_connect_on : StringIds.pref_description_play_on_connect_off));
                return true;
            }
        }

        private class ScreenWakeLockListener implements Preference.OnPreferenceChangeListener {

            @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enable = (Boolean)newValue;
                AppPrefs.setScreenWakeLock(enable);
                preference.setSummary(getString(enable ? StringIds.pref_description_screen_wake_lock_on : StringIds.pref_description_screen_wake_lock_off));
                return true;
            }
        }

        private class AutoLoadListener implements Preference.OnPreferenceChangeListener {

            @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enable = (Boolean)newValue;
                AppPrefs.setAutoLoad(enable);
                preference.setSummary(getString(enable ? StringIds.pref_description_auto_load_on : StringIds.pref_description_auto_load_off));
                return true;
            }
        }

        private class ShowSleepStartsListener implements Preference.OnPreferenceChangeListener {

            @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                // setShowSleepStarts receives the boxed Boolean and the summary uses the unboxed
                // copy; both hold the same value.
                Boolean enableValue = (Boolean)newValue;
                boolean enable = enableValue;
                AppPrefs.setShowSleepStarts(enableValue);
                preference.setSummary(getString(enable ? StringIds.pref_description_show_sleep_starts_on : StringIds.pref_description_show_sleep_starts_off));
                return true;
            }
        }

        /**
         * Asks for confirmation before wiping stored preferences; the click is always reported as
         * handled.
         */
        private class ResetClickListener implements Preference.OnPreferenceClickListener {

            @Override public boolean onPreferenceClick(Preference preference) {
                DialogHelper.showConfirmDialog(getActivity(), StringIds.dialog_title_reset_preferences, StringIds.confirm_reset_preferences,
                    this::onResetConfirmed, ResetClickListener::onResetCancelled);
                return true;
            }

            /**
             * After clearAll, re-running initPreferences reloads every row from the reset values,
             * attaches fresh listeners and rewrites the summaries. Night mode is set back to light
             * separately, because initPreferences does not touch it.
             */
            private void onResetConfirmed(DialogInterface dialog, int which) {
                AppPrefs.clearAll();
                runInitPreferences(SettingsFragment.this);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                DialogHelper.showMessage(StringIds.preferences_were_reset);
            }

            /**
             * Cancelling leaves all settings untouched.
             */
            private static void onResetCancelled(DialogInterface dialog, int which) {
            }
        }

        /**
         * Dialog items are strings, so the chosen value is parsed back to an int; choosing "11"
         * stores channel 11.
         */
        private void onAudioChannelChanged(Preference pref, Object value) {
            int channel = Integer.parseInt((String)value);
            AppPrefs.setAudioChannel(channel);
            updateAudioChannelSummary(pref, channel);
        }

        /**
         * Requires the audio_channel key to be present; if the row is missing, the setSummary call
         * in updateAudioChannelSummary throws.
         */
        private void initAudioChannel() {
            Preference pref = findPreference("audio_channel");
            updateAudioChannelSummary(pref, AppPrefs.getAudioChannel());
            // The lambda captures pref, so the dialog callback updates this row; the Preference
            // argument passed to the click is not used.
            pref.setOnPreferenceClickListener(p -> onAudioChannelClick(pref, p));
        }

        private boolean onAudioChannelClick(Preference pref, Preference preference) {
            // Item values pair by index with the labels: "11" is stereo, "1" is left and "0" is
            // right. They are the stored channel numbers written as strings.
            String[] items = new String[] {"11", "1", "0"};
            String[] labels = new String[] {getString(StringIds.audio_channel_stereo), getString(StringIds.audio_channel_left),
                getString(StringIds.audio_channel_right)};
            new ListDialogBuilder(getActivity())
                .setTitle(StringIds.title_audio_channel)
                .setItems(items)
                .setLabels(labels)
                .setSelected("" + AppPrefs.getAudioChannel())
                .setLayout(LayoutIds.preference_row)
                .setOnItemSelected(v -> onAudioChannelChanged(pref, v))
                .show();
            return true;
        }

        /**
         * Static entry point that lets the nested ResetClickListener run the private
         * initPreferences on the fragment that owns it.
         */
        static void runInitPreferences(SettingsFragment fragment) {
            fragment.initPreferences();
        }

        /**
         * Pattern used by every switch init: read the stored flag, attach the listener, set the
         * checked state, then call the listener directly with the same value. setChecked does not
         * fire the change listener, so the direct call is what sets the summary, and it also
         * writes the unchanged flag back to AppPrefs.
         */
        private void initPlayOnConnect() {
            SwitchPreference pref = (SwitchPreference)findPreference("play_on_connect");
            boolean enable = AppPrefs.isPlayOnConnect();
            Preference.OnPreferenceChangeListener listener = new PlayOnConnectListener();
            pref.setOnPreferenceChangeListener(listener);
            pref.setChecked(enable);
            listener.onPreferenceChange(pref, enable);
        }

        private void initAutoLoad() {
            SwitchPreference pref = (SwitchPreference)findPreference("auto_load");
            boolean enable = AppPrefs.isAutoLoad(true);
            Preference.OnPreferenceChangeListener listener = new AutoLoadListener();
            pref.setOnPreferenceChangeListener(listener);
            pref.setChecked(enable);
            listener.onPreferenceChange(pref, enable);
        }

        /**
         * pref is captured by the lambda in initAutoNext, so the summary goes to that row; the
         * framework's preference argument is not used.
         */
        private boolean onAutoNextChanged(SwitchPreference pref, Preference preference, Object newValue) {
            boolean enable = (Boolean)newValue;
            AppPrefs.setAutoNext(enable);
            pref.setSummary(getString(enable ? StringIds.pref_description_auto_next_on : StringIds.pref_description_auto_next_off));
            return true;
        }

        private void initAutoNext() {
            SwitchPreference pref = (SwitchPreference)findPreference("enable_auto_next");
            pref.setOnPreferenceChangeListener((p, v) -> onAutoNextChanged(pref, p, v));
            boolean enable = AppPrefs.isAutoNext();
            pref.setChecked(enable);
            // Reading the listener back from the row invokes the lambda just attached, which
            // produces the matching summary at startup.
            pref.getOnPreferenceChangeListener().onPreferenceChange(pref, enable);
        }

        private boolean onAutoScrollChanged(SwitchPreference pref, Preference preference, Object newValue) {
            boolean enable = (Boolean)newValue;
            AppPrefs.setAutoScroll(enable);
            pref.setSummary(getString(enable ? StringIds.pref_description_auto_scroll_on : StringIds.pref_description_auto_scroll_off));
            return true;
        }

        private void initAutoScroll() {
            SwitchPreference pref = (SwitchPreference)findPreference("auto_scroll");
            boolean enable = AppPrefs.isAutoScroll();
            pref.setOnPreferenceChangeListener((p, v) -> onAutoScrollChanged(pref, p, v));
            pref.setChecked(enable);
            pref.getOnPreferenceChangeListener().onPreferenceChange(pref, enable);
        }

        private boolean onPinchZoomChanged(SwitchPreference pref, Preference preference, Object newValue) {
            boolean enable = (Boolean)newValue;
            AppPrefs.setEnablePinchZoom(enable);
            pref.setSummary(getString(enable ? StringIds.pref_description_enable_pinch_zoom_on : StringIds.pref_description_enable_pinch_zoom_off));
            return true;
        }

        private void initPinchZoom() {
            SwitchPreference pref = (SwitchPreference)findPreference("enable_pinch_zoom");
            pref.setOnPreferenceChangeListener((p, v) -> onPinchZoomChanged(pref, p, v));
            boolean enable = AppPrefs.isEnablePinchZoom();
            pref.setChecked(enable);
            pref.getOnPreferenceChangeListener().onPreferenceChange(pref, enable);
        }

        private boolean onImageViewerChanged(SwitchPreference pref, Preference preference, Object newValue) {
            boolean enable = (Boolean)newValue;
            AppPrefs.setOpenImageViewerOnTap(enable);
            pref.setSummary(getString(enable ? StringIds.pref_description_image_viewer_on : StringIds.pref_description_image_viewer_off));
            return true;
        }

        private void initImageViewer() {
            SwitchPreference pref = (SwitchPreference)findPreference("open_image_viewer_on_tap");
            pref.setOnPreferenceChangeListener((p, v) -> onImageViewerChanged(pref, p, v));
            boolean enable = AppPrefs.isOpenImageViewerOnTap();
            pref.setChecked(enable);
            pref.getOnPreferenceChangeListener().onPreferenceChange(pref, enable);
        }

        private boolean onFollowLinksChanged(SwitchPreference pref, Preference preference, Object newValue) {
            boolean enable = (Boolean)newValue;
            AppPrefs.setFollowLinksOnTap(enable);
            pref.setSummary(getString(enable ? StringIds.pref_description_follow_links_on : StringIds.pref_description_follow_links_off));
            return true;
        }

        private void initFollowLinks() {
            SwitchPreference pref = (SwitchPreference)findPreference("follow_links_on_tap");
            pref.setOnPreferenceChangeListener((p, v) -> onFollowLinksChanged(pref, p, v));
            boolean enable = AppPrefs.isFollowLinksOnTap();
            pref.setChecked(enable);
            pref.getOnPreferenceChangeListener().onPreferenceChange(pref, enable);
        }

        private boolean onOnePageFlingChanged(SwitchPreference pref, Preference preference, Object newValue) {
            boolean enable = (Boolean)newValue;
            AppPrefs.setOnePageFling(enable);
            pref.setSummary(getString(enable ? StringIds.pref_description_one_page_fling_on : StringIds.pref_description_one_page_fling_off));
            return true;
        }

        private void initOnePageFling() {
            SwitchPreference pref = (SwitchPreference)findPreference("one_page_fling");
            // Reads AppPrefs.onePageFling as a field, not through a getter; whatever it holds at
            // this moment decides the initial switch state.
            boolean enable = AppPrefs.onePageFling;
            pref.setOnPreferenceChangeListener((p, v) -> onOnePageFlingChanged(pref, p, v));
            pref.setChecked(enable);
            pref.getOnPreferenceChangeListener().onPreferenceChange(pref, enable);
        }

        private void onEqualizerChanged(Preference pref, Object value) {
            String equalizer = (String)value;
            AppPrefs.setPreferredEqualizer(equalizer);
            updateEqualizerSummary(pref, equalizer);
        }

        private boolean onEqualizerClick(Preference pref, Preference preference) {
            // Stored values are "system" and "built-in"; updateEqualizerSummary treats any value
            // other than "system" as built-in.
            String[] items = new String[] {"system", "built-in"};
            String[] labels = new String[] {getString(StringIds.equalizer_system), getString(StringIds.equalizer_builtin)};
            new ListDialogBuilder(getActivity())
                .setTitle(StringIds.title_equalizer)
                .setItems(items)
                .setLabels(labels)
                .setSelected(AppPrefs.getPreferredEqualizer())
                .setOnItemSelected(v -> onEqualizerChanged(pref, v))
                .show();
            return true;
        }

        private void initEqualizer() {
            Preference pref = findPreference("preferred_equalizer");
            updateEqualizerSummary(pref, AppPrefs.getPreferredEqualizer());
            pref.setOnPreferenceClickListener(p -> onEqualizerClick(pref, p));
        }

        private void onSkipAmountChanged(Preference pref, Object value) {
            // The slider passes an Integer, which is stored as it is and formatted into the
            // summary; choosing 40 shows the skip summary with 40.
            int amount = (Integer)value;
            AppPrefs.setSkipAmount(amount);
            pref.setSummary(getString(StringIds.skip_forward_summary, amount));
        }

        private boolean onSkipAmountClick(Preference pref, Preference preference) {
            int amount = AppPrefs.getSkipAmount();
            // The slider runs from 10 to 120 in steps of 10, which gives 12 positions, and uses 30
            // as its default. The stored amount is the starting position.
            new SliderDialogBuilder(getActivity())
                .setTitle(StringIds.title_skip_forward)
                .setValue(amount)
                .setDefaultValue(30)
                .setMin(10)
                .setMax(120)
                .setStep(10)
                .setUnit("sec")
                .setOnValueSet(v -> onSkipAmountChanged(pref, v))
                .show();
            return true;
        }

        private void initSkipAmount() {
            Preference pref = findPreference("skip_amount");
            pref.setSummary(getString(StringIds.skip_forward_summary, AppPrefs.getSkipAmount()));
            pref.setOnPreferenceClickListener(p -> onSkipAmountClick(pref, p));
        }

        private void onSfxVolumeChanged(Preference pref, Object value) {
            int volume = (Integer)value;
            AppPrefs.setSfxVolume(volume);
            pref.setSummary(getString(StringIds.sfx_volume_summary, volume));
        }

        private boolean onSfxVolumeClick(Preference pref, Preference preference) {
            int volume = AppPrefs.getSfxVolume();
            // The volume slider covers 0 to 100 percent in single steps and uses 40 as its
            // default.
            new SliderDialogBuilder(getActivity())
                .setTitle(StringIds.title_sfx_volume)
                .setValue(volume)
                .setDefaultValue(40)
                .setMin(0)
                .setMax(100)
                .setStep(1)
                .setUnit("%")
                .setOnValueSet(v -> onSfxVolumeChanged(pref, v))
                .show();
            return true;
        }

        private void initSfxVolume() {
            Preference pref = findPreference("sfx_volume");
            // If the sfx_volume row is missing from the XML, this init returns instead of
            // throwing.
            if (pref == null) return;
            pref.setSummary(getString(StringIds.sfx_volume_summary, AppPrefs.getSfxVolume()));
            pref.setOnPreferenceClickListener(p -> onSfxVolumeClick(pref, p));
        }

        private void onAccentsVolumeChanged(Preference pref, Object value) {
            int volume = (Integer)value;
            AppPrefs.setSfxAccentsVolume(volume);
            pref.setSummary(getString(StringIds.sfx_accents_volume_summary, volume));
        }

        private boolean onAccentsVolumeClick(Preference pref, Preference preference) {
            int volume = AppPrefs.getSfxAccentsVolume();
            // The accent slider takes its default from the general effects volume at the moment
            // the dialog opens, not from a fixed number.
            new SliderDialogBuilder(getActivity())
                .setTitle(StringIds.title_sfx_accents_volume)
                .setValue(volume)
                .setDefaultValue(AppPrefs.getSfxVolume())
                .setMin(0)
                .setMax(100)
                .setStep(1)
                .setUnit("%")
                .setOnValueSet(v -> onAccentsVolumeChanged(pref, v))
                .show();
            return true;
        }

        private void initSfxAccentsVolume() {
            Preference pref = findPreference("sfx_accents_volume");
            if (pref == null) return;
            pref.setSummary(getString(StringIds.sfx_accents_volume_summary, AppPrefs.getSfxAccentsVolume()));
            pref.setOnPreferenceClickListener(p -> onAccentsVolumeClick(pref, p));
        }

        /**
         * Persists the value first, then lets the applier from initSfxPack refresh the row's
         * summary.
         */
        private static void applySfxPack(ValueApplier applier, Object value) {
            AppPrefs.setSfxPack((String)value);
            applier.apply(value);
        }

        private boolean showSfxPackDialog(ValueApplier applier, Preference preference) {
            List<String> installed = SoundPackFiles.listInstalledPacks(getActivity());
            // Capacity covers the two fixed choices plus each installed pack. Items and labels
            // grow in step, so index i of one matches index i of the other; with packs a and b the
            // items are none, sample, a and b.
            List<String> items = new ArrayList<>(installed.size() + 2);
            items.add("none");
            items.add("sample");
            List<String> labels = new ArrayList<>(installed.size() + 2);
            labels.add(getString(StringIds.sfx_pack_none));
            labels.add(getString(StringIds.sfx_pack_sample));
            for (String name : installed) {
                items.add(name);
                labels.add(SoundPack.formatName(name));
            }
            new ListDialogBuilder(getActivity())
                .setTitle(StringIds.title_sfx_pack)
                .setItems(items.toArray(new String[0]))
                .setLabels(labels.toArray(new String[0]))
                .setNeutralButton(StringIds.btn_manage_sound_packs, this::openSfxManagement)
                .setSelected(AppPrefs.getSfxPack())
                .setOnItemSelected(v -> applySfxPack(applier, v))
                .show();
            return true;
        }

        private void openSfxManagement() {
            try {
                // Expects the host to be GeneralPreferenceActivity so it can reach its launcher. A
                // failed cast, a failed launch or a detached fragment is swallowed, and the button
                // then does nothing.
                GeneralPreferenceActivity activity = (GeneralPreferenceActivity)getActivity();
                Intent intent = new Intent(activity, SfxManagementActivity.class);
                activity.sfxManagementLauncher.launch(intent);
            } catch (Exception e) {
                // ignore
            }
        }

        private void updateSfxPackSummary(Preference pref, Object value) {
            // Only "none" gets the empty-pack summary; "sample" and every installed pack name are
            // formatted into the loaded text.
            pref.setSummary("none".equals(value) ? getString(StringIds.sfx_pack_none_summary) : getString(StringIds.sfx_pack_loaded, value));
        }

        @SuppressLint("InflateParams")
        private void initSfxPack() {
            // One applier sets the summary now and after each later selection, so both paths
            // produce the same text.
            Preference pref = findPreference("sfx_pack");
            if (pref == null) return;
            ValueApplier applier = v -> updateSfxPackSummary(pref, v);
            applier.apply(AppPrefs.getSfxPack());
            pref.setOnPreferenceClickListener(p -> showSfxPackDialog(applier, p));
        }

        private static void openNotificationSettings(GeneralPreferenceActivity activity) {
            try {
                // Uses the notification settings action by its string name and sets both extra
                // styles, app_package with app_uid and the provider APP_PACKAGE key, so the
                // settings app can identify this package. Any exception, such as no activity
                // handling the action, shows a warning dialog.
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                activity.notificationSettingsLauncher.launch(intent);
            } catch (Exception e) {
                DialogHelper.showError(activity, StringIds.warning, StringIds.notification_settings_unavailable);
            }
        }

        private boolean onShowNotificationClick(Preference preference) {
            GeneralPreferenceActivity activity = (GeneralPreferenceActivity)getActivity();
            // The click is reported as handled whatever the launch does.
            DialogHelper.runGuarded(activity, () -> openNotificationSettings(activity));
            return true;
        }

        private void initShowNotification() {
            Preference pref = findPreference("show_notification");
            if (pref == null) return;
            // Below API level 33 the row is removed from the screen, so the click handler is
            // attached only where the row remains.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                getPreferenceScreen().removePreference(pref);
                return;
            }
            pref.setSummary(StringIds.pref_summary_show_notification);
            pref.setOnPreferenceClickListener(this::onShowNotificationClick);
        }

        private void initResetPreferences() {
            // There is no null check here, so the reset_preferences row must exist in the XML.
            findPreference("reset_preferences").setOnPreferenceClickListener(new ResetClickListener());
        }

        private void updateAudioChannelSummary(Preference pref, int channel) {
            // Channel 1 maps to left, 11 to stereo, and any other number to right; a stored 0 and
            // an unexpected 5 both show as right.
            String label = getString(channel != 1
                ? channel != 11 ? StringIds.audio_channel_right : StringIds.audio_channel_stereo
                : StringIds.audio_channel_left);
            pref.setSummary(getString(StringIds.audio_channel_summary, label));
        }

        private void updateEqualizerSummary(Preference pref, String equalizer) {
            // Passes a resource id straight through; Preference.setSummary has an int overload
            // that loads the string.
            pref.setSummary("system".equals(equalizer) ? StringIds.equalizer_system_summary : StringIds.equalizer_builtin_summary);
        }

        /**
         * Looks the row up itself instead of taking it as an argument, so onResume and the
         * selection callback can call it on their own.
         */
        private void updateTranslatorSummary() {
            Preference pref = findPreference("translator");
            String packageName = TranslatorLinks.getTranslatorPackage();
            String label = getString(TranslatorLinks.getLabelRes(packageName));
            // An installed package gets the plain summary, otherwise the text invites installing
            // it. The summary can therefore change after the user leaves the screen and comes
            // back.
            pref.setSummary(TranslatorLinks.isPackageInstalled(packageName)
                ? getString(StringIds.translator_summary, label)
                : getString(StringIds.translator_install_summary, label));
        }

        private void updateCleanupSummary(Preference pref, String value) {
            // "ask" and "always" get their own summaries; any other value, null included, falls
            // through to the never summary.
            pref.setSummary("ask".equals(value) ? StringIds.cleanup_webpages_ask_summary : "always".equals(value)
                ? StringIds.cleanup_webpages_always_summary : StringIds.cleanup_webpages_never_summary);
        }

        private void onTranslatorChanged(Object value) {
            String packageName = (String)value;
            AppPrefs.setTranslator(packageName);
            updateTranslatorSummary();
            // A translator that is not installed is stored anyway, and then installation is
            // offered.
            if (!TranslatorLinks.isPackageInstalled(packageName)) {
                TranslatorLinks.showInstallDialog(getActivity(), packageName);
            }
        }

        private boolean onTranslatorClick(Preference preference) {
            String[] items = TranslatorLinks.getTranslatorPackages();
            String[] labels = TranslatorLinks.getTranslatorLabels(getResources());
            // The current package marks the preselected row.
            String selected = TranslatorLinks.getTranslatorPackage();
            new ListDialogBuilder(getActivity())
                .setTitle(StringIds.title_translator)
                .setItems(items)
                .setLabels(labels)
                .setSelected(selected)
                .setOnItemSelected(this::onTranslatorChanged)
                .show();
            return true;
        }

        /**
         * Package-private, unlike the other inits, but it follows the same pattern: look up the
         * row, set the summary, attach the listener.
         */
        void initTranslator() {
            Preference pref = findPreference("translator");
            updateTranslatorSummary();
            pref.setOnPreferenceClickListener(this::onTranslatorClick);
        }

        private void onCleanupChanged(Preference pref, Object value) {
            String mode = (String)value;
            AppPrefs.setCleanupWebpages(mode);
            updateCleanupSummary(pref, mode);
        }

        private boolean onCleanupClick(Preference pref, Preference preference) {
            // Item values are the stored mode strings, paired by index with their labels.
            String[] items = new String[] {"ask", "always", "never"};
            String[] labels = new String[] {getString(StringIds.cleanup_webpages_ask), getString(StringIds.cleanup_webpages_always),
                getString(StringIds.cleanup_webpages_never)};
            new ListDialogBuilder(getActivity())
                .setTitle(StringIds.title_cleanup_webpages)
                .setItems(items)
                .setLabels(labels)
                .setSelected(AppPrefs.getCleanupWebpages())
                .setOnItemSelected(v -> onCleanupChanged(pref, v))
                .show();
            return true;
        }

        private void initCleanupWebpages() {
            Preference pref = findPreference("cleanup_webpages");
            updateCleanupSummary(pref, AppPrefs.getCleanupWebpages());
            pref.setOnPreferenceClickListener(p -> onCleanupClick(pref, p));
        }

        /**
         * Same switch pattern as initPlayOnConnect, using the ShowSleepStartsListener class.
         */
        private void initShowSleepStarts() {
            SwitchPreference pref = (SwitchPreference)findPreference("show_sleep_starts");
            boolean enable = AppPrefs.isShowSleepStarts();
            Preference.OnPreferenceChangeListener listener = new ShowSleepStartsListener();
            pref.setOnPreferenceChangeListener(listener);
            pref.setChecked(enable);
            listener.onPreferenceChange(pref, enable);
        }

        /**
         * Only the sound pack, effects volume, accent volume and notification inits tolerate a
         * missing key. On a second run after a reset, a notification row already removed on older
         * systems is not found, so its init returns early.
         */
        private void initPreferences() {
            initAutoLoad();
            initShowNotification();
            initTranslator();
            initCleanupWebpages();
            initAutoScroll();
            initOnePageFling();
            initShowSleepStarts();
            initAutoNext();
            initScreenWakeLock();
            initSkipAmount();
            initAudioChannel();
            initPlayOnConnect();
            initSfxPack();
            initSfxVolume();
            initSfxAccentsVolume();
            initEqualizer();
            initPinchZoom();
            initImageViewer();
            initFollowLinks();
            initResetPreferences();
        }

        private void initScreenWakeLock() {
            SwitchPreference pref = (SwitchPreference)findPreference("screen_wake_lock");
            boolean enable = AppPrefs.isScreenWakeLock();
            Preference.OnPreferenceChangeListener listener = new ScreenWakeLockListener();
            pref.setOnPreferenceChangeListener(listener);
            pref.setChecked(enable);
            listener.onPreferenceChange(pref, enable);
        }

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be loaded before initPreferences, because every init finds its row with
            // findPreference.
            addPreferencesFromResource(XmlIds.preferences_all);
            // Applying the theme overlay to the screen's context is best effort; any failure is
            // ignored and setup continues.
            try {
                PreferenceScreen screen = getPreferenceScreen();
                Context context = screen.getContext();
                context.setTheme(StyleIds.PreferenceThemeOverlay);
            } catch (Exception e) {
                // ignore
            }
            initPreferences();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view == null) return null;
            // Gives the list view an accessibility description; this assumes the inflated layout
            // contains android.R.id.list.
            view.findViewById(android.R.id.list).setContentDescription(getString(StringIds.app_options_header));
            return view;
        }

        @Override public void onResume() {
            super.onResume();
            // Refreshes on every resume, so installing or removing a translator app while away
            // updates the summary on return.
            updateTranslatorSummary();
        }
    }
}
