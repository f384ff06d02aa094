/*
 * Pairs consent data with terms data, read from the consentData and tncData JSON keys.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class Consent(
    @SerializedName("consentData")
    var consentData: ConsentData,

    @SerializedName("tncData")
    var termsAndCondition: TncData
)
