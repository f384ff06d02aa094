/*
 * Holds one static, mutable long counter named sequence, starting at 1.
 */
package com.elvevio.tridentity_headless;

public abstract class EventClock {
    public static long sequence = 1L;
}
