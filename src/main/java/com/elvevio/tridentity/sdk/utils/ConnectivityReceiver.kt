package com.elvevio.tridentity.sdk.utils

class ConnectivityReceiver {
    /**
     * Companion-only holder: the listener is exposed statically and nothing is stored per
     * instance.
     */
    companion object {
        // The listener is not retained: reads always give null and writes are ignored
        var connectivityReceiverListener: ConnectivityReceiverListener?
            get() = null
            set(value) {}
    }
}
