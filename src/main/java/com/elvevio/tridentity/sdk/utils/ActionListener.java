/*
 * Callback interface with a single smsStatus method that takes no arguments.
 */
package com.elvevio.tridentity.sdk.utils;

public interface ActionListener {
    void smsStatus();
}
