/*
 * Carries a registration-check request whose properties Gson maps to the annotated JSON keys.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * deviceIdentificationId defaults to an empty array rather than null, the only property that does.
 */
data class CheckRegistrationRequest(
    @SerializedName("clientId")
    var clientId: String? = null,

    @SerializedName("deviceId")
    var deviceId: String? = null,

    @SerializedName("customerId")
    var customerId: String? = null,

    @SerializedName("phoneNumber")
    var phoneNumber: String? = null,

    @SerializedName("deviceIdentificationId")
    var deviceIdentificationId: Array<String> = emptyArray()

)
