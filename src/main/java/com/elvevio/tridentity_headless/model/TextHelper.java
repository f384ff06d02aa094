package com.elvevio.tridentity_headless.model;

import com.elvevio.tridentity.sdk.theme.TextUtils2;

public abstract class TextHelper {
    public static String appendAndBuild(StringBuilder builder, String text, char suffix) {
        // Forwards unchanged to TextUtils2.appendAndBuild; this class adds no checks.
        return TextUtils2.appendAndBuild(builder, text, suffix);
    }
}
