/*
 * Lets the user edit one RGB color with three seek bars, one per channel, or by typing hex digits,
 * and reports each accepted color to a callback. The color field is the shared state. The seek bar
 * listener rebuilds it from the moved channel plus the other two. Hex input replaces it and then
 * pushes its channels back into the bars and the field. createView must run before any handler,
 * because it finds the widgets the other methods use.
 */
package app.reader.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

public class ColorPickerPanel {
    private final Context context;
    /**
     * Current color, seeded by the constructor and rewritten by both the hex handler and the seek
     * bar listener, so each input starts from the other's last value.
     */
    private int color;
    private AppCompatSeekBar seekBarR = null;
    private AppCompatSeekBar seekBarG = null;
    private AppCompatSeekBar seekBarB = null;
    private AppCompatEditText editHex = null;
    private final OnColorChangedListener listener;

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    public ColorPickerPanel(Context context, int color, OnColorChangedListener listener) {
        this.context = context;
        this.color = color;
        this.listener = listener;
    }

    /**
     * Shared by the Done action and by focus loss. A '#' is put in front of the typed text before
     * parsing, so the user types e.g. FF8000. If parsing fails, color keeps its old value and only
     * an error is shown on the field.
     */
    private void applyHexInput(TextView v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editHex.getWindowToken(), 0);
        }

        try {
            color = Color.parseColor("#" + v.getText().toString());
            updateSeekBars();
            listener.onColorChanged(color);
        } catch (IllegalArgumentException e) {
            editHex.setError(context.getResources().getText(StringIds.invalidColor));
        }
    }

    private String toHex(int r, int g, int b) {
        // Two uppercase, zero-padded hex digits per channel: (255, 128, 0) gives FF8000 and (5, 0,
        // 10) gives 05000A.
        return String.format("%02X%02X%02X", r, g, b);
    }

    private boolean onHexEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyHexInput(v);
        }
        // Returning false leaves the event unconsumed, so the keyboard's default Done handling
        // still runs after the color is applied.
        return false;
    }

    private void onHexFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            applyHexInput((TextView) v);
        }
    }

    /**
     * Pushes color into all three bars and into the hex field, whose text has no alpha digits.
     * Once the listener is attached, any bar whose progress actually changes fires
     * onProgressChanged. That rebuilds color with Color.rgb and calls the callback again.
     */
    private void updateSeekBars() {
        int sampleR = Color.red(color);
        int sampleG = Color.green(color);
        int sampleB = Color.blue(color);
        seekBarR.setProgress(sampleR);
        seekBarG.setProgress(sampleG);
        seekBarB.setProgress(sampleB);
        editHex.setText(toHex(sampleR, sampleG, sampleB));
    }

    public View createView(ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.colorPickerPanel, parent, false);
        parent.addView(root);

        editHex = root.findViewById(IdRes.colorHexInput);
        seekBarR = root.findViewById(IdRes.redSeekBar);
        seekBarG = root.findViewById(IdRes.greenSeekBar);
        seekBarB = root.findViewById(IdRes.blueSeekBar);

        editHex.setOnEditorActionListener(this::onHexEditorAction);

        editHex.setOnFocusChangeListener(this::onHexFocusChanged);

        // Runs before the listeners are attached, so filling the widgets with the starting color
        // reports no change.
        updateSeekBars();

        class RgbSeekBarListener implements SeekBar.OnSeekBarChangeListener {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int sampleR = Color.red(color);
                int sampleG = Color.green(color);
                int sampleB = Color.blue(color);
                if (seekBar.getId() == IdRes.redSeekBar) {
                    sampleR = progress;
                } else if (seekBar.getId() == IdRes.greenSeekBar) {
                    sampleG = progress;
                } else if (seekBar.getId() == IdRes.blueSeekBar) {
                    sampleB = progress;
                }
                editHex.setText(toHex(sampleR, sampleG, sampleB));
                color = Color.rgb(sampleR, sampleG, sampleB);
                listener.onColorChanged(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // no-op
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // no-op
            }
        }
        RgbSeekBarListener l = new RgbSeekBarListener();
        seekBarR.setOnSeekBarChangeListener(l);
        seekBarG.setOnSeekBarChangeListener(l);
        seekBarB.setOnSeekBarChangeListener(l);
        return root;
    }
}
