package com.velvara.evoicereader.ui.account;

import android.util.Patterns;

import androidx.lifecycle.ViewModel;

/**
 * The base class for the ViewModels of the account forms.
 */
public class AccountViewModel extends ViewModel {
    public boolean isPasswordInvalid(String password) {
        // String.matches needs the whole string to match. So null, fewer than 8 characters, or any
        // whitespace makes it invalid, as with "abcd efgh".
        return (password == null) || (! password.matches("\\S{8,}"));
    }

    public boolean doesNotMatchPattern(String email) {
        // null counts as not matching, and the whole string must match.
        return (email == null) || (! Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }
}
