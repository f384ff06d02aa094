/*
 * The SDK entry points that other parts reach through the interface: the transaction call of
 * TransactionProcessor and the full form of the registration status check.
 */
package com.elvevio.tridentity.sdk.di

import android.content.Context
import com.elvevio.tridentity_headless.di.RegistrationStatusCallBack
import org.json.JSONObject

interface TridentSDKApi : TransactionProcessor {
    fun checkRegistrationStatus(
        context: Context,
        jsonObject: JSONObject,
        isLocalCheck: Boolean,
        canAutoDeregister: Boolean,
        responseCallback: RegistrationStatusCallBack
    )
}
