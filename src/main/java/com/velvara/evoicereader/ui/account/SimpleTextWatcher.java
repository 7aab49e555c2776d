package com.velvara.evoicereader.ui.account;

import android.text.TextWatcher;

/**
 * A TextWatcher for forms that only care about the text after a change: subclasses override
 * afterTextChanged.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
