/*
 * Carries only a clientId, mapped to the JSON key clientId.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class ConsentTnCRequest(
    @SerializedName("clientId")
    var clientId: String
)
