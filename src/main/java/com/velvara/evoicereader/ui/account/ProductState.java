/*
 * Four product states: not owned, downloadable, ready or updatable.
 */
package com.velvara.evoicereader.ui.account;

public enum ProductState {
    NOT_OWNED,
    DOWNLOADABLE,
    READY,
    UPDATABLE
}
