package com.elvevio.tridentity.sdk.theme;

/**
 * Helper that appends a string and a character to a builder and returns the result.
 */
public abstract class TextUtils2 {

    public static String append2(final StringBuilder builder, final String string, final char c) {
        return builder.append(string).append(c).toString();
    }

}
