/*
 * Gson-mapped body of a device deregistration request; clientId, deviceId, deregReason and
 * differentDevice have no defaults and must always be passed.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * deregTimestamp is written under the JSON key deregistrationTimestamp, and deviceIdentificationId
 * defaults to an empty array rather than null.
 */
data class DeregisterDeviceRequest (
    @SerializedName("clientId")
    var clientId: String,

    @SerializedName("deviceId")
    var deviceId: String,

    @SerializedName("deregReason")
    var deregReason: String,


    /*Optional elements*/
    @SerializedName("customerId")
    var customerId: String? = null,

    @SerializedName("deregistrationTimestamp")
    var deregTimestamp: Long? = null,

    @SerializedName("deviceIdentificationId")
    var deviceIdentificationId: Array<String> = arrayOf(),

    @SerializedName("differentDevice")
    var differentDevice : Boolean,

    @SerializedName("additionalValues")
    var additionalValues: AdditionalValues? = null

)
