/*
 * Gson-mapped token request carrying client id, API key, public key and preferred language as
 * non-null strings.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class TokenRequestObject(
    @SerializedName("clientId")
    var clientId: String,
    @SerializedName("apiKey")
    var apiKey: String,
    @SerializedName("publicKey")
    var publicKey: String,
    @SerializedName("preferredLanguage")
    var preferredLanguage: String
)
