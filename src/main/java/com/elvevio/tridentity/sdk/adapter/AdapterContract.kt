package com.elvevio.tridentity.sdk.adapter

import androidx.appcompat.app.AppCompatActivity

/**
 * Receives the SIM grid's choice: submitConsent starts registration on the chosen SIM.
 */
interface AdapterContract {
    fun submitConsent(context: AppCompatActivity)
}
