package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Model class for token general failed response
 */
data class SIBTokenErrorObject(
        @SerializedName("errorMessage")
        var errorMessage: String? = null,
        @SerializedName("errorCode")
        var errorCode: String? = null)
