/*
 * Two states, AVAILABLE (ordinal 0) and TOTAL (ordinal 1).
 */
package com.elvevio.tridentity_headless.util;

public enum Availability {
    AVAILABLE,
    TOTAL;
}
