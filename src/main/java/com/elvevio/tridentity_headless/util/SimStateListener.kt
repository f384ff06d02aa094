/*
 * Exposes a listener slot on the companion object, which simSwapCheck reads during swap detection.
 */
package com.elvevio.tridentity_headless.util

internal class SimStateListener {
    companion object {
        // The listener is not retained: it always reads as null.
        var simReceiverListener: SimReceiverListener?
            get() = null
            set(value) {}
    }
}
