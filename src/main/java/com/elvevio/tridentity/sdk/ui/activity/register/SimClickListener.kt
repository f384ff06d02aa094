package com.elvevio.tridentity.sdk.ui.activity.register

import androidx.appcompat.app.AppCompatActivity

/**
 * Receives the register screen's SIM choice: submitConsent starts registration on the chosen SIM.
 */
interface SimClickListener {
    fun submitConsent(context: AppCompatActivity)
}

/**
 * Holds the SIM click listener the register screen and SimAdapter share.
 */
object RegisterActivityHolder {
    var clickListener: SimClickListener? = null

    @JvmName("updateClickListener")
    fun setClickListener(listener: SimClickListener?) {
        clickListener = listener
    }
}
