/*
 * Callback interface with one no-argument dismissDialog method.
 */
package com.elvevio.tridentity.sdk.utils;

public interface SimCardListener {
    void dismissDialog();
}
