/*
 * Callback that receives one DeviceStatus through its takeAction method.
 */
package com.elvevio.tridentity.sdk.utils;

import com.elvevio.tridentity_headless.model.DeviceStatus;

public interface SdkActionListener {
    void takeAction(DeviceStatus status);
}
