package com.elvevio.tridentity_headless.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Gives each thread its own SimpleDateFormat, since one instance must not be shared across
 * threads.
 */
public final class ThreadLocalDateFormat extends ThreadLocal {

    @Override  // java.lang.ThreadLocal
    public final Object initialValue() {
        // Locale.US keeps digits and formatting fixed whatever the device locale; get() returns
        // Object, so callers cast.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
}
