/*
 * Shows the settings of the currently loaded web page book in a full-width window. onCreate
 * installs an empty preference fragment and binds to the Verbaliser service. The fragment is
 * filled only when the connection arrives and the service's book reports isHtml; otherwise the
 * activity closes. The fragment edits one clean_up switch that writes straight back to the
 * WebBook, and on its own destruction it marks the book's preferences as closed.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;
import app.book.WebBook;

import app.dialog.ThemedActivity;

import android.content.ComponentName;
import android.content.Context;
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
import android.widget.Button;

import logging.Log;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.PluralIds;
import app.res.StringIds;
import app.res.StyleIds;

import com.velvara.evoicereader.verbaliser.Verbaliser;
import com.velvara.evoicereader.verbaliser.VerbaliserBinder;

public class WebPagePreferenceActivity extends ThemedActivity {
    /**
     * The same connection instance must be passed to both bindService and unbindService.
     */
    private final ServiceConnection connection = new VerbaliserConnection();
    private SettingsFragment settingsFragment;
    /**
     * Set once in onSaveInstanceState and never cleared for this instance.
     */
    private boolean stateSaved = false;

    /**
     * Fills the preference fragment from the current web page book once the service is connected.
     */
    private class VerbaliserConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // A connection can arrive after the activity saved its state or began finishing.
                // In that case the fragment stays empty and the binding remains until onDestroy.
                if (stateSaved || isDestroyed() || isFinishing()) {
                    return;
                }
                Verbaliser verbaliser = (Verbaliser) ((VerbaliserBinder) service).getService();
                Book2 book = verbaliser.getBook();
                if (book != null && book.isHtml()) {
                    // Preferences are inflated before setSettings and refreshPreferences because
                    // setupCleanUpPreference looks up the clean_up switch and does nothing when it
                    // is absent.
                    settingsFragment.addPreferencesFromResource(PluralIds.web_page_preferences);
                    try {
                        getWindow().getContext().setTheme(StyleIds.preference_theme);
                    } catch (Exception e) {
                        // keep the existing theme
                    }
                    // The cast relies on isHtml books being WebBook instances. Any exception here,
                    // including a failed cast, is caught below and only logged, and the activity
                    // stays open.
                    WebBook webPageBook = (WebBook) book;
                    settingsFragment.setSettings(webPageBook);
                    settingsFragment.refreshPreferences();
                } else {
                    finish();
                }
            } catch (Exception e) {
                if (Log.isLoggable("WEB_PREF", android.util.Log.ERROR)) {
                    Log.error("WEB_PREF", "Service connection failed.", e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Log.isLoggable("WEB_PREF", android.util.Log.DEBUG)) {
                Log.debug("WEB_PREF", "The service disconnected unexpectedly");
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(1);
        setContentView(LayoutIds.activity_web_page_preference);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((Button) findViewById(IdRes.back_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackClicked(v);
            }
        });
        settingsFragment = new SettingsFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(IdRes.preference_container, settingsFragment)
                .commit();
        bindService(new Intent(this, Verbaliser.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unbinding can throw when no binding is held; the exception is swallowed so
            // destruction completes.
            unbindService(connection);
        } catch (Exception e) {
            // ignore
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Writes the new state to the book when one is set and picks the summary text. Returning
         * true lets the preference keep the new checked value.
         */
        private boolean onCleanUpChanged(SwitchPreference switchPreference, Preference dynamic, Object newValue) {
            boolean value = (Boolean) newValue;
            if (settings != null) {
                settings.setCleanUp((Boolean) newValue);
            }
            switchPreference.setSummary(getString(value ? StringIds.clean_up_on_summary : StringIds.clean_up_off_summary));
            return true;
        }

        private void setupCleanUpPreference() {
            SwitchPreference sp = (SwitchPreference) findPreference("clean_up");
            if (sp == null) {
                return;
            }
            Preference.OnPreferenceChangeListener listener = (dynamic, newValue) -> {
                return onCleanUpChanged(sp, dynamic, newValue);
            };
            sp.setOnPreferenceChangeListener(listener);

            boolean isEnabled = false;
            WebBook settings = this.settings;
            if (settings != null) {
                // A null book, or a getCleanUp value other than TRUE, gives false; for example, a
                // null getCleanUp leaves the switch off.
                isEnabled = Boolean.TRUE.equals(settings.getCleanUp());
            }
            sp.setChecked(isEnabled);
            // Calling the listener directly sets the matching summary. It also writes isEnabled
            // back through setCleanUp, so a null value on the book becomes false.
            listener.onPreferenceChange(sp, isEnabled);
        }

        /**
         * Sets the book whose web page settings this fragment edits.
         */
        public void setSettings(WebBook set) {
            this.settings = set;
        }

        /**
         * Set through setSettings from the activity's service connection and null until then;
         * every use below checks for null.
         */
        public WebBook settings;

        /**
         * Update UI components to show current settings values
         */
        public void refreshPreferences() {
            setupCleanUpPreference();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                View list = view.findViewById(android.R.id.list);
                list.setContentDescription(getString(StringIds.preference_list_description));
            }
            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            WebBook settings = this.settings;
            if (settings != null) {
                // Marks the book's preferences as no longer open when the fragment goes away;
                // nothing happens if no book was set.
                settings.setPreferencesOpen(false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is set before the superclass saves state, so any service connection arriving
        // afterwards returns early.
        this.stateSaved = true;
        super.onSaveInstanceState(outState);
    }
}
