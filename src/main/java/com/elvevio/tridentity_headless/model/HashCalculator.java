/*
 * Combines a string's hash with two ints as (i + hashCode) * i2, wrapping on int overflow.
 */
package com.elvevio.tridentity_headless.model;

public abstract class HashCalculator {
    /**
     * A null string throws NullPointerException; for example i = 1, i2 = 31 gives (1 + h) * 31.
     */
    public static int calculateHash(String string, int i, int i2) {
        return (i + string.hashCode()) * i2;
    }
}
