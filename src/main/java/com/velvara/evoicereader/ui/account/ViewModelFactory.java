/*
 * Creates the account ViewModels by matching the requested class. For example, asking for
 * ViewModel.class takes the first branch and yields an AccountViewModel. Asking for
 * MinLengthViewModel.class fails the first test and takes the second. Unmatched classes throw
 * IllegalArgumentException.
 */
package com.velvara.evoicereader.ui.account;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

class ViewModelFactory implements ViewModelProvider.Factory {
    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(AccountViewModel.class)) {
            return (T) new AccountViewModel();
        } else if (modelClass.isAssignableFrom(MinLengthViewModel.class)) {
            return (T) new MinLengthViewModel();
        } else if (modelClass.isAssignableFrom(PasswordResetViewModel.class)) {
            return (T) new PasswordResetViewModel();
        } else {
            throw new IllegalArgumentException(
                    "Unknown ViewModel class. Add it to ViewModelFactory.");
        }
    }
}
