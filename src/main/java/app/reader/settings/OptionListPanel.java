/*
 * Builds the theme page: a single-choice list for night mode on or off, and a text row that opens
 * a slider for the floating button's opacity. savedValue is read from AppPrefs once, in the
 * constructor. Both the list's preselected row and the opacity handler use it. Picking a row and
 * changing the opacity both report a night mode value to the same callback.
 */
package app.reader.settings;

import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.evoicereader.preference.AppPrefs;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import settings.SliderDialogBuilder;

public class OptionListPanel {
    private final Context context;
    private final OnOptionSelectedListener listener;
    /**
     * Night mode as stored when the panel was built; it is not refreshed afterwards.
     */
    private final int savedValue;

    public interface OnOptionSelectedListener {
        void onSelected(int newValue);
    }

    public OptionListPanel(Context context, OnOptionSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        savedValue = AppPrefs.getNightMode();
    }

    /**
     * values is in row order, so row 0 maps to MODE_NIGHT_YES and row 1 to MODE_NIGHT_NO.
     */
    private void onItemClicked(final int[] values, AdapterView<?> parent, View view, int pos, long id) {
        listener.onSelected(values[pos]);
    }

    private void onZoomChanged(TextView tv, Object newValue) {
        // The slider shows 100 minus the stored opacity in percent, and this converts it back:
        // slider 70 gives 30, stored as opacity 0.30. It then reports savedValue, the night mode
        // read at construction, rather than a new choice.
        int zoom = 100 - ((Integer) newValue);
        AppPrefs.setFabOpacity(zoom / 100.0f);
        updateZoomText(tv);
        listener.onSelected(savedValue);
    }

    private void onZoomClicked(TextView tv, View v) {
        // A slider range of 50 to 90 corresponds to stored opacities from 0.50 down to 0.10.
        int currentValue = 100 - (int) (AppPrefs.getFabOpacity() * 100);
        new SliderDialogBuilder(context)
                .setTitle(StringIds.fabOpacityTitle)
                .setValue(currentValue)
                .setMinValue(50)
                .setOffset(0)
                .setMaxValue(90)
                .setStep(1)
                .setUnit("%")
                .setOnValueChangedListener(newValue -> onZoomChanged(tv, newValue))
                .show();
    }

    private void updateZoomText(TextView tv) {
        // The number put into the label is the same 100 minus opacity percent that the slider
        // shows; flag 0 lets fromHtml render markup in the string.
        tv.setText(Html.fromHtml(context.getString(StringIds.fabOpacityLabel,
                100 - (int) (AppPrefs.getFabOpacity() * 100)), 0));
    }

    public Object createView(ViewGroup parent) {
        final int[] mValues = { MODE_NIGHT_YES, MODE_NIGHT_NO };
        View root = LayoutInflater.from(context)
                .inflate(LayoutIds.nightModePanel, parent, false);
        // With a null parent the view is inflated but not attached anywhere.
        if (parent != null) {
            parent.addView(root);
        }

        // Falls back to row 0 when the saved mode matches neither value in mValues.
        int selectedItem = 0;
        for (int i = 0; i < 2; i++) {
            if (mValues[i] == savedValue) {
                selectedItem = i;
                break;
            }
        }
        final ListView list = root.findViewById(IdRes.nightModeList);
        list.setContentDescription(context.getString(StringIds.nightModeListDescription));
        final String[] mItemList = new String[] {
            context.getString(StringIds.nightModeOn),
            context.getString(StringIds.nightModeOff),
        };

        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_single_choice, mItemList);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setAdapter(mAdapter);
        list.setItemChecked(selectedItem, true);
        list.setSelection(selectedItem);
        list.setOnItemClickListener((adapterView, view, position, id) ->
                onItemClicked(mValues, adapterView, view, position, id));

        TextView zoomText = root.findViewById(IdRes.fabOpacityText);
        zoomText.setVisibility(View.VISIBLE);
        updateZoomText(zoomText);

        zoomText.setOnClickListener(v -> onZoomClicked(zoomText, v));
        return root;
    }
}
