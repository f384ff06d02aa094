package com.elvevio.tridentity.sdk.utils

/**
 * What the SIM-binding flow reports back to the sheet that shows it: the SIMs found, an SMS status
 * change and the final device status.
 */
interface BottomSheetCallbacks : DeviceStatusListener, ActionListener, SdkActionListener
