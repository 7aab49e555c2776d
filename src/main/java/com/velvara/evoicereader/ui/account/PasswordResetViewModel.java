/*
 * Adds a minimum length rule to the account checks: null or fewer than six characters counts as
 * too short.
 */
package com.velvara.evoicereader.ui.account;

class PasswordResetViewModel extends AccountViewModel {
    public boolean isPasswordTooShort(String password) {
        return password == null || password.length() < 6;
    }
}
