/*
 * Builds a vertical layout with a sample TextView above a SeekBar. The bar's progress is an offset
 * from MIN_SIZE, so progress 0 to 30 maps to 10 to 40 sp. Every progress change redraws the sample
 * and reports the new size to the listener, because fromUser is ignored.
 */
package app.reader.settings;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvara.evoicereader.preference.AppPrefs;

/**
 * Font-size tab: a slider from MIN_SIZE to MAX_SIZE (sp) over a sample line drawn at that size.
 * Each size chosen goes to the listener.
 */
public class FontSizePanel {
    static final int MIN_SIZE = 10;
    static final int MAX_SIZE = 40;

    private final Activity activity;
    private final OnFontSizeChangeListener listener;

    public interface OnFontSizeChangeListener {
        void onFontSizeChanged(int fontSize);
    }

    public FontSizePanel(Activity activity, OnFontSizeChangeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public View createView(ViewGroup parent) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView sample = new TextView(activity);
        sample.setGravity(Gravity.CENTER);
        SeekBar slider = new SeekBar(activity);
        slider.setMax(MAX_SIZE - MIN_SIZE);
        // The stored size is clamped into the slider's range before use: 50 becomes 40 (progress
        // 30), and 6 becomes 10 (progress 0).
        int size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, AppPrefs.fontSize));
        slider.setProgress(size - MIN_SIZE);
        showSize(sample, size);
        // The listener is attached after the first setProgress, so building the view does not
        // report the stored size back as a change.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showSize(sample, MIN_SIZE + progress);
                listener.onFontSizeChanged(MIN_SIZE + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        root.addView(sample);
        root.addView(slider);
        parent.addView(root);
        return root;
    }

    /**
     * Draws the sample at the size in sp and labels it with that number, so 18 shows "18 sp" drawn
     * at 18 sp.
     */
    private static void showSize(TextView sample, int size) {
        sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        sample.setText(size + " sp");
    }
}
