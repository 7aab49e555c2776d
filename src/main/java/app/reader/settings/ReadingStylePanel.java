/*
 * Builds the text layout page: alignment toggles, three line spacing toggles and a switch for
 * elegant paragraphs. The panel keeps its own copy of all three settings, loaded from AppPrefs in
 * the constructor. Each handler changes one of them and redraws its toggle group, so the group
 * behaves like a radio group. It then reports the full triple to the listener. Nothing here writes
 * AppPrefs; the receiver of the callback decides what to store.
 */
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

public class ReadingStylePanel {
    // 1 when justified text is selected, 0 otherwise
    private int justify;
    /**
     * Line spacing multiplier; the toggles recognise only 1.0, 1.15 and 1.3.
     */
    private float lineSpacing;
    private boolean elegantParagraphs;

    public interface OnStyleChangeListener {
        void onStyleChanged(int justifyMode, float lineSpacing, boolean elegantParagraphs);
    }
    private final OnStyleChangeListener listener;

    public ReadingStylePanel(OnStyleChangeListener theListener) {
        listener = theListener;
        // Below Android 8.0, justification starts as off whatever the preference holds.
        justify = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                (AppPrefs.isJustifyText() ? 1 : 0) : 0;
        lineSpacing = AppPrefs.lineSpacing;
        elegantParagraphs = AppPrefs.elegantParagraphs;
    }

    /**
     * A toggle button checks itself when clicked, so both buttons are reset from justify to keep
     * exactly one of the pair checked.
     */
    private void updateModeButtons(AppCompatToggleButton startButton, AppCompatToggleButton justifyButton) {
        startButton.setChecked(this.justify == 0);
        justifyButton.setChecked(this.justify == 1);
    }

    private void updateScaleButtons(AppCompatToggleButton sm, AppCompatToggleButton med,
            AppCompatToggleButton lg) {
        // Exact float comparison works for values set by the handlers here, which use these same
        // literals. A stored value outside the three leaves no toggle checked.
        sm.setChecked(lineSpacing == 1.0f);
        med.setChecked(lineSpacing == 1.15f);
        lg.setChecked(lineSpacing == 1.3f);
    }

    private void onAlignStartClicked(AppCompatToggleButton startButton,
            AppCompatToggleButton justifyButton, View v) {
        this.justify = 0;
        updateModeButtons(startButton, justifyButton);
        listener.onStyleChanged(this.justify, lineSpacing, elegantParagraphs);
    }

    private void onJustifyClicked(AppCompatToggleButton startButton,
            AppCompatToggleButton justifyButton, View v) {
        // On older systems the justify click is undone: justify goes back to 0 and a message is
        // shown. The listener still receives the unchanged mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.justify = 0;
            DialogHelper.showMessage(StringIds.justifyUnsupported);
        } else {
            this.justify = 1;
        }
        updateModeButtons(startButton, justifyButton);
        listener.onStyleChanged(this.justify, lineSpacing, elegantParagraphs);
    }

    private void onSmallScaleClicked(AppCompatToggleButton sm, AppCompatToggleButton med,
            AppCompatToggleButton lg, View v) {
        lineSpacing = 1.0f;
        updateScaleButtons(sm, med, lg);
        listener.onStyleChanged(justify, lineSpacing, elegantParagraphs);
    }

    private void onMediumScaleClicked(AppCompatToggleButton sm, AppCompatToggleButton med,
            AppCompatToggleButton lg, View v) {
        lineSpacing = 1.15f;
        updateScaleButtons(sm, med, lg);
        listener.onStyleChanged(justify, lineSpacing, elegantParagraphs);
    }

    private void onLargeScaleClicked(AppCompatToggleButton sm, AppCompatToggleButton med,
            AppCompatToggleButton lg, View v) {
        lineSpacing = 1.3f;
        updateScaleButtons(sm, med, lg);
        listener.onStyleChanged(justify, lineSpacing, elegantParagraphs);
    }

    /**
     * The switch keeps its own checked state, so only the field needs updating before reporting.
     */
    private void onElegantParagraphsChanged(CompoundButton b, boolean isChecked) {
        elegantParagraphs = isChecked;
        listener.onStyleChanged(justify, lineSpacing, elegantParagraphs);
    }

    public View createView(ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.readingStylePanel, parent, false);
        parent.addView(root);

        AppCompatToggleButton startButton = root.findViewById(IdRes.alignStartButton);
        AppCompatToggleButton justifyButton = root.findViewById(IdRes.justifyButton);
        updateModeButtons(startButton, justifyButton);
        startButton.setOnClickListener(v -> onAlignStartClicked(startButton, justifyButton, v));
        justifyButton.setOnClickListener(v -> onJustifyClicked(startButton, justifyButton, v));

        AppCompatToggleButton sm = root.findViewById(IdRes.lineSpacingSmallButton);
        AppCompatToggleButton med = root.findViewById(IdRes.lineSpacingMediumButton);
        AppCompatToggleButton lg = root.findViewById(IdRes.lineSpacingLargeButton);
        updateScaleButtons(sm, med, lg);
        sm.setOnClickListener(v -> onSmallScaleClicked(sm, med, lg, v));
        med.setOnClickListener(v -> onMediumScaleClicked(sm, med, lg, v));
        lg.setOnClickListener(v -> onLargeScaleClicked(sm, med, lg, v));

        SwitchCompat checkbox = root.findViewById(IdRes.elegantParagraphsSwitch);
        checkbox.setChecked(elegantParagraphs);
        checkbox.setOnCheckedChangeListener(this::onElegantParagraphsChanged);
        return root;
    }
}
