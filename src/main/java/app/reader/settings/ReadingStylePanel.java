package app.reader.settings;

import app.dialog.DialogHelper;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.appcompat.widget.SwitchCompat;

import com.velvara.evoicereader.preference.AppPrefs;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

/**
 * Panel for text alignment, line spacing and paragraph style. Every change sends all three current
 * values to the listener, not only the one that changed.
 */
public class ReadingStylePanel {
    // 1 when justified text is selected, 0 otherwise
    private int darkMode;
    private float fontScale;
    private boolean enabled;

    public interface OnStyleChangeListener {
        void onStyleChanged(int darkMode, float fontScale, boolean elegantParagraphs);
    }
    private final OnStyleChangeListener listener;

    public ReadingStylePanel(OnStyleChangeListener theListener) {
        listener = theListener;
        // Justified text needs Android O (API 26). On older versions the stored preference is
        // ignored and alignment starts at 0.
        darkMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                (AppPrefs.isJustifyText() ? 1 : 0) : 0;
        fontScale = AppPrefs.lineSpacing;
        enabled = AppPrefs.elegantParagraphs;
    }

    private void updateModeButtons(AppCompatToggleButton lightMode, AppCompatToggleButton darkMode) {
        lightMode.setChecked(this.darkMode == 0);
        darkMode.setChecked(this.darkMode == 1);
    }

    private void updateScaleButtons(AppCompatToggleButton sm, AppCompatToggleButton med,
            AppCompatToggleButton lg) {
        // These are exact float comparisons, so a stored lineSpacing other than these three
        // literals leaves every button unchecked.
        sm.setChecked(fontScale == 1.0f);
        med.setChecked(fontScale == 1.15f);
        lg.setChecked(fontScale == 1.3f);
    }

    private void onLightModeClicked(AppCompatToggleButton lightMode,
            AppCompatToggleButton darkMode, View v) {
        this.darkMode = 0;
        updateModeButtons(lightMode, darkMode);
        listener.onStyleChanged(this.darkMode, fontScale, enabled);
    }

    private void onDarkModeClicked(AppCompatToggleButton lightMode,
            AppCompatToggleButton darkMode, View v) {
        // Below API 26 a justify click is refused. The value is forced back to 0, a message is
        // shown, and the listener is still called with 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.darkMode = 0;
            DialogHelper.showMessage(StringIds.justifyUnsupported);
        } else {
            this.darkMode = 1;
        }
        // A toggle button flips its own checked state on click. Re-syncing both here unchecks the
        // justify button after a refused click.
        updateModeButtons(lightMode, darkMode);
        listener.onStyleChanged(this.darkMode, fontScale, enabled);
    }

    private void onSmallScaleClicked(AppCompatToggleButton sm, AppCompatToggleButton med,
            AppCompatToggleButton lg, View v) {
        fontScale = 1.0f;
        updateScaleButtons(sm, med, lg);
        listener.onStyleChanged(darkMode, fontScale, enabled);
    }

    private void onMediumScaleClicked(AppCompatToggleButton sm, AppCompatToggleButton med,
            AppCompatToggleButton lg, View v) {
        fontScale = 1.15f;
        updateScaleButtons(sm, med, lg);
        listener.onStyleChanged(darkMode, fontScale, enabled);
    }

    private void onLargeScaleClicked(AppCompatToggleButton sm, AppCompatToggleButton med,
            AppCompatToggleButton lg, View v) {
        fontScale = 1.3f;
        updateScaleButtons(sm, med, lg);
        listener.onStyleChanged(darkMode, fontScale, enabled);
    }

    private void onEnabledChanged(CompoundButton b, boolean isChecked) {
        enabled = isChecked;
        listener.onStyleChanged(darkMode, fontScale, enabled);
    }

    public View createView(ViewGroup parent) {
        // Inflated without attaching and then added by hand, so the panel's own root is returned
        // for the pager to keep.
        View root = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.readingStylePanel, parent, false);
        parent.addView(root);

        AppCompatToggleButton lightMode = root.findViewById(IdRes.alignStartButton);
        AppCompatToggleButton darkMode = root.findViewById(IdRes.justifyButton);
        updateModeButtons(lightMode, darkMode);
        lightMode.setOnClickListener(v -> onLightModeClicked(lightMode, darkMode, v));
        darkMode.setOnClickListener(v -> onDarkModeClicked(lightMode, darkMode, v));

        AppCompatToggleButton sm = root.findViewById(IdRes.lineSpacingSmallButton);
        AppCompatToggleButton med = root.findViewById(IdRes.lineSpacingMediumButton);
        AppCompatToggleButton lg = root.findViewById(IdRes.lineSpacingLargeButton);
        updateScaleButtons(sm, med, lg);
        sm.setOnClickListener(v -> onSmallScaleClicked(sm, med, lg, v));
        med.setOnClickListener(v -> onMediumScaleClicked(sm, med, lg, v));
        lg.setOnClickListener(v -> onLargeScaleClicked(sm, med, lg, v));

        SwitchCompat checkbox = root.findViewById(IdRes.elegantParagraphsSwitch);
        checkbox.setChecked(enabled);
        checkbox.setOnCheckedChangeListener(this::onEnabledChanged);
        return root;
    }
}
