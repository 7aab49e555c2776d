package com.velvara.evoicereader.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that only needs to know that the text changed.
 */
public abstract class TextChangeListener implements TextWatcher {
    public abstract void onTextChanged();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged();
    }
}
