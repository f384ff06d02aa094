/*
 * Empty interface; it declares no methods or constants.
 */
package com.elvevio.tridentity.sdk.di;

public interface ResponseCallbackHolder {
}
