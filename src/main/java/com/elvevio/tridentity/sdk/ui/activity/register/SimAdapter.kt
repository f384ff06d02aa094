/*
 * Exposes a shared SIM click listener whose value is stored in and read from
 * RegisterActivityHolder.
 */
package com.elvevio.tridentity.sdk.ui.activity.register

public class SimAdapter {

    companion object {
        var clickListener: SimClickListener?
            get() = RegisterActivityHolder.clickListener
            set(value) {
                RegisterActivityHolder.clickListener = value
            }
    }
}
