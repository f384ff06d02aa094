/*
 * Holds a token response read by Gson, which maps the JSON keys data, error, status and message
 * onto four fields.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class SIBTokenResponseObject(
    @SerializedName("data")
    var data: SIBTokenDataObject,

    @SerializedName("error")
    var error: SIBTokenErrorObject,

    @SerializedName("status")
    var status: String,

    @SerializedName("message")
    var message: String
)
