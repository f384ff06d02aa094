package com.elvevio.tridentity_headless.model;

import com.elvevio.tridentity.sdk.theme.TextUtils2;

public abstract class TextHelper {
    public static String appendAndBuild(StringBuilder builder, String text, char suffix) {
        // Forwards unchanged to TextUtils2.append2; this class adds no checks.
        return TextUtils2.append2(builder, text, suffix);
    }
}
