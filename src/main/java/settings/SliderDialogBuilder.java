/*
 * Maps an integer range onto a SeekBar whose progress counts steps from min, so progress p stands
 * for min + p * step, and every value shown or returned goes through that mapping. show builds the
 * label and the bar, seeds the bar from the clamped value and updates the label on every move. On
 * OK it passes the current value to the applier, and a default value adds a reset button.
 */
package settings;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.res.StringIds;

/**
 * Dialog with a slider from min to max in steps, the value shown with its unit (plus the offset),
 * and a button that sets the default value. OK hands the value (an Integer) to the listener.
 */
public class SliderDialogBuilder {
    private final Context context;
    private int title;
    private int value;
    /**
     * Null until setDefaultValue is called; while it is null, neither the reset button nor the
     * default label appears.
     */
    private Integer defaultValue;
    private String defaultLabel;
    private int min = 0;
    private int max = 100;
    private int offset = 0;
    private int step = 1;
    private String unit = "";
    private ValueApplier applier;

    public SliderDialogBuilder(Context context) {
        this.context = context;
    }

    public SliderDialogBuilder setTitle(int title) {
        this.title = title;
        return this;
    }

    public SliderDialogBuilder setValue(int value) {
        this.value = value;
        return this;
    }

    public SliderDialogBuilder setDefaultValue(int value) {
        this.defaultValue = value;
        return this;
    }

    /** Shown in place of the number when the slider is at the default value. */
    public SliderDialogBuilder setDefaultLabel(String label) {
        this.defaultLabel = label;
        return this;
    }

    public SliderDialogBuilder setMin(int min) {
        this.min = min;
        return this;
    }

    public SliderDialogBuilder setMinValue(int min) {
        return setMin(min);
    }

    public SliderDialogBuilder setMax(int max) {
        this.max = max;
        return this;
    }

    public SliderDialogBuilder setMaxValue(int max) {
        return setMax(max);
    }

    /** Added to the value when it is shown. */
    public SliderDialogBuilder setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public SliderDialogBuilder setStep(int step) {
        // Steps below 1 become 1, which keeps the divisions in show from dividing by zero.
        this.step = Math.max(1, step);
        return this;
    }

    public SliderDialogBuilder setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    public SliderDialogBuilder setOnValueSet(ValueApplier applier) {
        this.applier = applier;
        return this;
    }

    public SliderDialogBuilder setOnValueChangedListener(ValueApplier applier) {
        return setOnValueSet(applier);
    }

    private int valueAt(int progress) {
        return min + progress * step;
    }

    private String format(int v) {
        // Compares the unshifted value: with an offset of 1 and a default of 4, the label replaces
        // what would read 5.
        if (defaultLabel != null && defaultValue != null && v == defaultValue) {
            return defaultLabel;
        }
        // The unit always follows a space, so an empty unit leaves a trailing space.
        return (v + offset) + " " + unit;
    }

    public AlertDialog show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        SeekBar seekBar = new SeekBar(context);
        // Integer division drops a partial last step: min 0, max 95 and step 10 give 9 steps, so
        // the top value is 90. A max below min gives 0 steps.
        seekBar.setMax(Math.max(0, (max - min) / step));
        // The start value is clamped into range and then rounded down to a step: min 50, step 10
        // and value 123 give progress 7, which is value 120.
        int start = Math.min(Math.max(value, min), max);
        seekBar.setProgress((start - min) / step);
        // Set by hand because the listener is attached only afterwards, so the setProgress above
        // does not update the label.
        label.setText(format(valueAt(seekBar.getProgress())));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                label.setText(format(valueAt(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(label);
        layout.addView(seekBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (applier != null) {
                        // Passes the Integer from valueAt, not the shown text: neither the offset
                        // nor the default label reaches the applier.
                        applier.apply(valueAt(seekBar.getProgress()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (title != 0) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        if (defaultValue != null) {
            // Set in onShow so that the button keeps the dialog open.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(StringIds.reset_default), (d, w) -> { });
            // getButton returns the button only after the dialog is shown. The default is clamped
            // and rounded like the start value, so a default of 75 with min 50 and step 10 gives
            // progress 2, which is value 70.
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    v -> seekBar.setProgress((Math.min(Math.max(defaultValue, min), max) - min) / step)));
        }
        dialog.show();
        return dialog;
    }
}
