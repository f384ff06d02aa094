/*
 * Converts a transform name to its code with exact, case-sensitive matching: "UPPER_CASE" gives 3,
 * while "upper_case" or any other unknown string throws IllegalArgumentException and null throws
 * NullPointerException.
 */
package com.elvevio.tridentity.sdk.utils;

/**
 * Maps ButtonTextTransformType names to their numeric codes.
 */
public abstract class TextTransforms {

    public static int parseType(String name) {
        if (name != null) {
            if (name.equals("DEFAULT")) {
                return 1;
            } else if (name.equals("LOWER_CASE")) {
                return 2;
            } else if (name.equals("UPPER_CASE")) {
                return 3;
            }

            throw new IllegalArgumentException("No enum constant com.elvevio.tridentity.sdk.utils.ButtonTextTransformType." + name);
        } else {
            throw new NullPointerException("Name is null");
        }
    }
}
