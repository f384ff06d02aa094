/*
 * Holds one Gson instance with default settings, created when the class loads and shared by
 * callers.
 */
package com.elvevio.tridentity_headless.util;

import com.google.gson.Gson;

public abstract class GsonHolder {
    public static final Gson gson;

    static {
        gson = new Gson();
    }
}
