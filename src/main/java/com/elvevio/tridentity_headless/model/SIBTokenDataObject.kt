package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Model class for token general success response
 */
data class SIBTokenDataObject(
        @SerializedName("requestTime")
        var requestTime: String,
        @SerializedName("referenceNo")
        var referenceNo: String)
