/*
 * Empty interface; it declares no methods or constants.
 */
package com.elvevio.tridentity.sdk.ui.activity.register;

public interface RegisterListener {
}
