/*
 * Collects the settings of a single-choice list through chained setters and builds the AlertDialog
 * only when show is called. Values and labels are matched by index: row i shows labels[i], or
 * values[i] when no labels were set, and a tap hands values[i] to the applier. Several setters are
 * aliases that write the same field.
 */
package settings;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * Single-choice list dialog for a preference: values are what is applied, labels what is shown;
 * the current value is checked. Choosing a row applies its value and closes the dialog.
 */
public class ListDialogBuilder {
    private final Context context;
    private int title;
    /**
     * Empty by default, so show without setItems lists no rows and checks none.
     */
    private String[] values = new String[0];
    /**
     * Null means the values themselves are shown; when set, it needs a label at the index of each
     * value.
     */
    private CharSequence[] labels;
    private String selected;
    private ValueApplier applier;
    private int layout = android.R.layout.select_dialog_singlechoice;
    private int neutralText;
    private Runnable neutralAction;
    private View headerView;

    public ListDialogBuilder(Context context) {
        this.context = context;
    }

    public ListDialogBuilder setTitle(int title) {
        this.title = title;
        return this;
    }

    public ListDialogBuilder setItems(String[] values) {
        this.values = values;
        return this;
    }

    public ListDialogBuilder setValues(String[] values) {
        return setItems(values);
    }

    public ListDialogBuilder setEntryValues(String[] values) {
        return setItems(values);
    }

    public ListDialogBuilder setLabels(CharSequence[] labels) {
        this.labels = labels;
        return this;
    }

    public ListDialogBuilder setEntries(CharSequence[] labels) {
        return setLabels(labels);
    }

    public ListDialogBuilder setSelected(String value) {
        this.selected = value;
        return this;
    }

    public ListDialogBuilder setSelectedValue(String value) {
        return setSelected(value);
    }

    public ListDialogBuilder setOnItemSelected(ValueApplier applier) {
        this.applier = applier;
        return this;
    }

    public ListDialogBuilder setOnSelected(ValueApplier applier) {
        return setOnItemSelected(applier);
    }

    public ListDialogBuilder setOnChosen(ValueApplier applier) {
        return setOnItemSelected(applier);
    }

    /** Row layout: a CheckedTextView with the id android.R.id.text1. */
    public ListDialogBuilder setLayout(int layoutId) {
        this.layout = layoutId;
        return this;
    }

    public ListDialogBuilder setNeutralButton(int text, Runnable action) {
        this.neutralText = text;
        this.neutralAction = action;
        return this;
    }

    public ListDialogBuilder setHeaderView(View view) {
        this.headerView = view;
        return this;
    }

    public AlertDialog show() {
        CharSequence[] shown = labels != null ? labels : values;
        int checked = -1;
        // The last value equal to selected is checked, nulls never match, and -1 checks no row;
        // for example, values {a, b, a} with selected a checks row 2.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].equals(selected)) {
                checked = i;
            }
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, layout, android.R.id.text1, shown);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setSingleChoiceItems(adapter, checked, (dialog, which) -> {
                    // Any tap closes the dialog, even on the row already checked, and only then
                    // passes its value on.
                    dialog.dismiss();
                    if (applier != null) {
                        applier.apply(values[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // A title of 0 leaves the dialog without one.
        if (title != 0) {
            builder.setTitle(title);
        }
        if (headerView != null) {
            // The header takes the dialog's custom-view slot and is shown along with the list.
            builder.setView(headerView);
        }
        if (neutralAction != null) {
            // Added only once setNeutralButton has given an action; tapping it runs the action,
            // and like any AlertDialog button it also closes the dialog.
            builder.setNeutralButton(neutralText, (dialog, which) -> neutralAction.run());
        }
        return builder.show();
    }
}
