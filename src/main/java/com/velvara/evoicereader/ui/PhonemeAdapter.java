/*
 * Displays Bookmark entries in the phoneme list of PhonemesActivity, each row showing the word
 * with a small superscript label when enabled, its pronunciation, and edit, enable/disable and
 * delete buttons. Clicking or long-clicking a row selects it, which reveals its action panel and
 * hides the panel of the previously selected row; getView reapplies that visibility as rows are
 * recycled. Editing, saving and deleting are delegated to the activity, and toggle or delete
 * failures are logged and shown in an error dialog, with a failed toggle reverted.
 */
package com.velvara.evoicereader.ui;

import logging.Log;

import app.dialog.DialogHelper;

import app.speech.Bookmark;

import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collection;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

class PhonemeAdapter extends ArrayAdapter<Bookmark> {
    private final PhonemesActivity activity;
    /**
     * The row view last shown as selected, kept so its panel can be hidden when the selection
     * moves; getView refreshes it when the selected position is rebound.
     */
    private View selectedView = null;
    /**
     * Index of the row whose action panel is visible; as an int it starts at 0, so the first row
     * shows its actions until another row is picked.
     */
    private int selectedPosition;

    public PhonemeAdapter(PhonemesActivity ctx, Collection<Bookmark> items) {
        // The collection is copied into an array, so later changes to the collection do not reach
        // the adapter.
        super(ctx, LayoutIds.phoneme_item, IdRes.phoneme_text, items.toArray(new Bookmark[0]));
        activity = ctx;

        // Select an item on click and on long click
        ListView list = ctx.findViewById(IdRes.phoneme_list);

        // The adapter installs the list's click listeners itself, so it must be created after the
        // activity's layout containing the phoneme list exists.
        list.setOnItemClickListener(
                (AdapterView<?> adapterView, View view, int i, long l) -> onItemClick(adapterView, view, i, l));
        list.setOnItemLongClickListener(
                (AdapterView<?> adapterView, View view, int i, long l) -> onItemLongClick(adapterView, view, i, l));
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        selectItem(adapterView, view, i);
    }

    private boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        selectItem(adapterView, view, i);
        // Returning true consumes the long click, so no normal click follows it.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView handles view reuse; everything below rebinds text, listeners and panel
        // visibility for this position, since a recycled view may still hold another item's state.
        View v = super.getView(position, convertView, parent);
        Bookmark p = getItem(position);
        if (p == null) return v;
        TextView phoneme = v.findViewById(IdRes.phoneme_text);
        SpannableStringBuilder spannableName = buildPhonemeLabel(p);
        phoneme.setText(spannableName);
        ((TextView) v.findViewById(IdRes.phoneme_replacement)).setText(p.getPronunciation());
        v.findViewById(IdRes.edit_button).setOnClickListener((view) -> onEditClicked(p, view));
        Button btnEnableDisable = v.findViewById(IdRes.toggle_button);
        btnEnableDisable.setOnClickListener((view) -> onToggleClicked(btnEnableDisable, p, view));
        btnEnableDisable.setText(
                activity.getString((p.isEnabled() ? StringIds.phoneme_enabled_button : StringIds.phoneme_disabled_button)));
        v.findViewById(IdRes.delete_button).setOnClickListener((view) -> onDeleteClicked(p, view));
        View selectView = v.findViewById(IdRes.item_actions);
        // Selection is matched by position, so whichever recycled view is bound to the selected
        // position becomes selectedView again.
        if (position == selectedPosition) {
            selectView.setVisibility(View.VISIBLE);
            selectedView = v;
        } else {
            selectView.setVisibility(View.GONE);
        }
        return v;
    }

    private void onEditClicked(Bookmark p, View view) {
        editPhoneme(p);
    }

    private void onToggleClicked(Button btnEnableDisable, Bookmark p, View view) {
        togglePhoneme(btnEnableDisable, p);
    }

    private void onDeleteClicked(Bookmark p, View view) {
        deletePhoneme(p);
    }

    private SpannableStringBuilder buildPhonemeLabel(Bookmark p) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (p.isEnabled()) {
            // The label is padded with a space on each side and followed by one more space before
            // the word; the spans cover only the padded label, so a two-character label gives four
            // styled characters.
            String valText = " " + activity.getString(StringIds.phoneme_enabled_label) + " ";
            builder.append(valText);
            builder.append(" ").append(p.getWord());
            int color = activity.getColor(ColorRes.phoneme_label);
            builder.setSpan(new ForegroundColorSpan(color), 0, valText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The styled label is drawn in the phoneme label color at 70% size and raised as
            // superscript.
            builder.setSpan(new RelativeSizeSpan(0.7f), 0, valText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new SuperscriptSpan(), 0, valText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            builder.append(p.getWord());
        }
        return builder;
    }

    private void selectItem(AdapterView<?> adapterView, View view, int i) {
        try {
            // Panels are toggled directly on the clicked view instead of redrawing the list;
            // errors are ignored so a click never crashes the screen.
            selectedPosition = i;
            clearSelection();
            showSelection(view);
            // Scrolling is posted so it runs after layout has accounted for the newly visible
            // panel.
            adapterView.post(() -> scrollIntoView(view, adapterView));
        } catch (Exception de) {
            // Ignore
        }
    }

    private static void scrollIntoView(View view, AdapterView<?> adapterView) {
        try {
            // The requested rectangle is twice the row's current height, so space below the row is
            // brought on screen along with it.
            Rect rect = new Rect(0, 0,
                    view.getWidth(), view.getHeight() * 2);
            adapterView.requestChildRectangleOnScreen(view, rect, false);
        } catch (Exception e) {
        }
    }

    private void clearSelection() {
        if (selectedView != null) {
            selectedView.findViewById(IdRes.item_actions).setVisibility(View.GONE);
        }
    }

    private void showSelection(View view) {
        selectedView = view;
        view.findViewById(IdRes.item_actions).setVisibility(View.VISIBLE);
    }

    private void editPhoneme(Bookmark p) {
        activity.openEditor(p);
    }

    private void togglePhoneme(Button btn, Bookmark p) {
        // The new state is applied to the bookmark before saving; if saving throws, the old state
        // is restored and the button text is left unchanged.
        boolean enable = !p.isEnabled();
        try {
            // Set new active state
            p.setEnabled(enable);
            // Save the change
            activity.savePhoneme(p);
            // Change button text
            btn.setText(activity.getString(
                    (enable ? StringIds.phoneme_enabled_button : StringIds.phoneme_disabled_button)));
        } catch (Exception de) {
            // Restore the previous state
            p.setEnabled(!enable);
            if (Log.isLoggable("PHONEME", android.util.Log.ERROR))
                Log.error("PHONEME", "Can't enable/disable phoneme.", de);
            DialogHelper.showError(activity,
                    StringIds.phoneme_error_title, StringIds.phoneme_error_message);
        }
    }

    private void deletePhoneme(Bookmark p) {
        try {
            // The activity performs the deletion; on failure the adapter is left unchanged and an
            // error dialog is shown.
            activity.deletePhoneme(p);
        } catch (Exception de) {
            if (Log.isLoggable("PHONEME", android.util.Log.ERROR))
                Log.error("PHONEME", "Can't delete phoneme.", de);
            DialogHelper.showError(activity,
                    StringIds.phoneme_error_title, StringIds.phoneme_error_message);
        }
    }

}
