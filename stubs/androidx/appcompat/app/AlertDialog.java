// Stand-in for androidx.appcompat.app.AlertDialog and its Builder (AppCompat, not served as a
// jar). The dialog is a platform android.app.AlertDialog; the Builder collects what the callers
// set (under the real names and the obfuscated ones they also use) and applies it to the dialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * AppCompat's AlertDialog extends AppCompatDialog; this one is a platform android.app.AlertDialog,
 * so every dialog method callers reach is the platform's.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private boolean cancelable = true;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private ListAdapter items;
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        /**
         * A list with one checked row (checkedItem, or none when -1). A tap calls listener with
         * the row's position; the dialog stays open.
         */
        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
                DialogInterface.OnClickListener listener) {
            this.items = adapter;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        private Builder button(int slot, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[slot] = text;
            buttonListeners[slot] = listener;
            return this;
        }

        /**
         * Private here, while AppCompat's Builder.create() is public. Callers can get a dialog
         * only through show() or u(), which also show it.
         */
        private AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context, themeResId);
            dialog.setTitle(title);
            if (message != null) {
                dialog.setMessage(message);
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) {
                    dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
                }
            }
            if (items != null) {
                ListView list = new ListView(dialog.getContext());
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setAdapter(items);
                if (checkedItem >= 0) {
                    list.setItemChecked(checkedItem, true);
                    list.setSelection(checkedItem);
                }
                final DialogInterface.OnClickListener listener = itemListener;
                list.setOnItemClickListener((parent, v, position, id) -> {
                    if (listener != null) {
                        listener.onClick(dialog, position);
                    }
                });
                dialog.setView(list);
            } else if (view != null) {
                dialog.setView(view);
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        // The obfuscated names some callers use for the same members.

        /** setCancelable. */
        public Builder d(boolean cancelable) {
            return setCancelable(cancelable);
        }

        /** setMessage(CharSequence). */
        public Builder h(CharSequence message) {
            return setMessage(message);
        }

        /** setNegativeButton(CharSequence, listener). */
        public Builder j(CharSequence text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text, listener);
        }

        /** setNeutralButton(CharSequence, listener). */
        public Builder l(CharSequence text, DialogInterface.OnClickListener listener) {
            return setNeutralButton(text, listener);
        }

        /** setPositiveButton(CharSequence, listener). */
        public Builder p(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        /** setTitle(int). */
        public Builder r(int titleId) {
            return setTitle(titleId);
        }

        /** setTitle(CharSequence). */
        public Builder s(CharSequence title) {
            return setTitle(title);
        }

        /** setView. */
        public Builder t(View view) {
            this.view = view;
            return this;
        }

        /** show. */
        public AlertDialog u() {
            return show();
        }
    }
}
