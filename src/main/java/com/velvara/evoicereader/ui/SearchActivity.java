/*
 * Runs a small search bar pinned to the top of the screen that sends find requests to whichever
 * component supplied a Messenger in the SEARCH_HANDLER extra. Typing only updates the static
 * lastQuery; a message carrying that query goes out on Enter, on D-pad center, on either find
 * button, and once on opening when a previous query exists. Destroying the activity sends
 * SEARCH_DISMISSED. Because lastQuery is static, it outlives each window, so reopening search
 * refills the text and repeats the last find.
 */
package com.velvara.evoicereader.ui;

import logging.Log;

import app.dialog.ThemedActivity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutIds;

/// The Search window.
///
public class SearchActivity extends ThemedActivity {

    /**
     * These message codes must match the cases in the receiving Handler's switch; FIND_NEXT and
     * FIND_PREV carry the query string in msg.obj.
     */
    public static final String SEARCH_HANDLER = "SEARCH_HANDLER";
    public static final int FIND_PREV = 3;
    public static final int FIND_NEXT = 2;
    public static final int SEARCH_DISMISSED = 4;

    private Messenger messenger;
    /**
     * Static, so it is shared by every instance in the process and stays null until the first text
     * change.
     */
    private static String lastQuery;

    /// Remembers the last query.
    static void setLastQuery(final String query) {
        lastQuery = query;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messenger != null) {
            try {
                // SEARCH_DISMISSED lets the receiver reset its match position; a failed send is
                // ignored because the activity is already closing.
                messenger.send(Message.obtain(null, SEARCH_DISMISSED));
            } catch (final Exception any) {
                // At least we tried. We are shutting down.
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = getIntent().getParcelableExtra(SEARCH_HANDLER);
        // Without a Messenger there is nowhere to send finds, so the window closes before any
        // layout is set up.
        if (messenger == null) {
            // We need the callback.
            finish();
            return;
        }
        // The window feature must be requested before setContentView, or the request has no
        // effect.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_search);

        // Configure the search window so it stays on top.
        final Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.TOP);
        final EditText editText = findViewById(IdRes.search_text);
        try {
            if (lastQuery != null) {
                editText.setText(lastQuery);
                // The receiver resets its position on every dismissal, so this find on reopening
                // starts again from the top.
                messenger.send(Message.obtain(null, FIND_NEXT, lastQuery));
            }
        } catch (Exception any) {
            if (Log.isLoggable("SEARCH", android.util.Log.ERROR)) {
                Log.error("SEARCH", "Failed to send the FIND_NEXT message", any);
            }
        }
        editText.requestFocus();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Each keystroke only stores the text; nothing is sent until the user confirms
                // with Enter, D-pad center or a button.
                SearchActivity.setLastQuery(editText.getText().toString());
            }
        });
        // Returning false leaves the editor's default action handling in place after the key
        // check.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            onEditorAction(v, actionId, event);
            return false;
        });
        ((ImageButton)findViewById(IdRes.find_next_button)).setOnClickListener(this::onFindNextClicked);
        ((ImageButton)findViewById(IdRes.find_prev_button)).setOnClickListener(this::onFindPrevClicked);
    }

    private boolean onEditorAction(TextView ignored, int actionId, KeyEvent event) {
        if (event != null) {
            // Only the key-down of Enter or D-pad center triggers a find; editor actions that
            // arrive with a null event do nothing here.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
                try {
                    if (lastQuery != null) {
                        messenger.send(Message.obtain(null, FIND_NEXT, lastQuery));
                    }
                    hideKeyboard();
                    findViewById(IdRes.find_next_button).requestFocus(); // Move the focus to the find-next button.
                } catch (Exception any) {
                    if (Log.isLoggable("SEARCH", android.util.Log.ERROR)) {
                        Log.error("SEARCH", "Failed to send the FIND_NEXT message", any);
                    }
                }
            }
        }
        return false;
    }

    /// Send the new query and hide the keyboard.
    private void onFindNextClicked(final View view) {
        try {
            if (lastQuery != null) {
                messenger.send(Message.obtain(null, FIND_NEXT, lastQuery));
            }
            hideKeyboard();
        } catch (Exception any) {
            if (Log.isLoggable("SEARCH", android.util.Log.ERROR)) {
                Log.error("SEARCH", "Failed to send the FIND_NEXT message", any);
            }
        }
    }

    /// Send the new query and hide the keyboard.
    private void onFindPrevClicked(final View view) {
        try {
            // A null lastQuery means nothing has been typed yet, so no message is sent, but the
            // keyboard is still hidden.
            if (lastQuery != null) {
                messenger.send(Message.obtain(null, FIND_PREV, lastQuery));
            }
            hideKeyboard();
        } catch (Exception any) {
            if (Log.isLoggable("SEARCH", android.util.Log.ERROR)) {
                Log.error("SEARCH", "Failed to send the FIND_PREV message", any);
            }
        }
    }

    /// Hides the on-screen-keyboard.
    private void hideKeyboard() {
        try {
            // The keyboard is hidden through the focused view's window token; with no focused view
            // it stays up.
            View view = getCurrentFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null && imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (final Exception any) {
            // We can't hide it. The user issued a find, this is not critical.
        }
    }
}
