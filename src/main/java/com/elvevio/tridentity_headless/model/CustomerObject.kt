/*
 * Every field carries Expose, so all five survive a Gson built to skip unexposed fields.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * uId is keyed deviceIdentificationId, bcId is keyed bcid; default Gson omits the null optionals.
 */
data class CustomerObject(
    /**
     * "bcId", "uId" and "reason" are optional parameters.
     *
     * */

    @Expose
    @SerializedName("customerStatus")
    val customerStatus: String,

    @Expose
    @SerializedName("customerId")
    val customerId: String,

    @Expose
    @SerializedName("bcid")
    val bcId: String?=null,

    @Expose
    @SerializedName("deviceIdentificationId")
    val uId: String?=null,

    @Expose
    @SerializedName("reason")
    val reason: String?=null
)
