/*
 * Callback that receives the devices' SIMCard statuses as a list through showUI.
 */
package com.elvevio.tridentity.sdk.utils;

import com.elvevio.tridentity_headless.model.SIMCard;

import java.util.ArrayList;

public interface DeviceStatusListener {
    void showUI(ArrayList<SIMCard> statusOfDevice);
}
