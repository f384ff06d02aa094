/*
 * Empty interface with no methods; implementing it only tags a type.
 */
package com.elvevio.tridentity_headless.util;

public interface Marker {
}
