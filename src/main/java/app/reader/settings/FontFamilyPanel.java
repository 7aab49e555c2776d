/*
 * Builds the font tab as a single-choice ListView over FAMILIES, drawing each row in the typeface
 * it names so the list previews itself. The row that matches the stored family is checked and
 * scrolled to when the view is made. A tap only reports the chosen family name to the listener,
 * which saves and applies it.
 */
package app.reader.settings;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.evoicereader.preference.AppPrefs;

/**
 * Font tab: a single-choice list of the system font families, each shown in its own face. The
 * current one is AppPrefs.getFontFamily().
 */
public class FontFamilyPanel {
    /**
     * Each name goes straight to Typeface.create, and a row's position is its index here, so
     * getView and the click handler both look names up by position.
     */
    static final String[] FAMILIES = {
            "sans-serif", "serif", "monospace", "sans-serif-condensed", "sans-serif-light", "casual", "cursive"
    };

    private final Activity activity;
    private final OnFontFamilyChangeListener listener;

    public interface OnFontFamilyChangeListener {
        void onFontFamilyChanged(String fontFamily);
    }

    public FontFamilyPanel(Activity activity, OnFontFamilyChangeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public View createView(ViewGroup parent) {
        ListView list = new ListView(activity);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, FAMILIES) {
            @Override
            public View getView(int position, View convertView, ViewGroup group) {
                TextView row = (TextView) super.getView(position, convertView, group);
                row.setTypeface(Typeface.create(FAMILIES[position], Typeface.NORMAL));
                return row;
            }
        });
        // When the stored family is none of these names, no row is checked and the list starts at
        // the top.
        String current = AppPrefs.getFontFamily();
        for (int i = 0; i < FAMILIES.length; i++) {
            if (FAMILIES[i].equals(current)) {
                list.setItemChecked(i, true);
                list.setSelection(i);
            }
        }
        list.setOnItemClickListener((adapterView, view, position, id) ->
                listener.onFontFamilyChanged(FAMILIES[position]));
        parent.addView(list);
        return list;
    }
}
