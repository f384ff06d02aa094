package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Model class for general success response
 */
data class ResponseObjectDevice(
        @SerializedName("code")
        var code: Int,
        @SerializedName("customerId")
        var customerId: String,
        @SerializedName("status")
        var status: String,
        @SerializedName("message")
        var message: String,
        @SerializedName("keyToken")
        val keyTokenToken: String,
        @SerializedName("maxRetries")
        val maxRetries: Int,
        @SerializedName("smsKeyWord")
        val smsKeyWord: String,
        @SerializedName("vendorNumber")
        val vendorNumber: String)
