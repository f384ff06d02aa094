/*
 * Holds one Boolean, which stays false when Gson finds no consentUpdated key.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class ConsentEligibilitysubParam(
    @SerializedName("consentUpdated")
    var consentUpdated: Boolean
)
