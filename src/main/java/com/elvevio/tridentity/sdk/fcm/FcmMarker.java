/*
 * Empty interface; it declares no methods or constants.
 */
package com.elvevio.tridentity.sdk.fcm;

public interface FcmMarker {
}
