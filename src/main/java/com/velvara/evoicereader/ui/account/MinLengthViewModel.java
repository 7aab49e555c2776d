/*
 * Adds a six-character minimum password check; a null password never passes.
 */
package com.velvara.evoicereader.ui.account;

class MinLengthViewModel extends AccountViewModel {
    boolean isLongEnough(String password) {
        return (password != null) && (password.length() >= 6);
    }
}
