package com.elvevio.tridentity.sdk.utils;

import java.util.ArrayList;

public interface DeviceStatusListener {
    void showUI(ArrayList statusOfDevice);
}
