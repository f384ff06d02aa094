package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to the client token request. expiry is in epoch milliseconds, and serverPublicKey is the
 * server's Base64 EC JWK from which the shared secret is derived.
 */
data class TokenResObject(
    @SerializedName("code")
    var code: String? = null,
    @SerializedName("status")
    var status: String? = null,
    @SerializedName("token")
    var token: String? = null,
    @SerializedName("expiry")
    var expiry: Long? = null,
    @SerializedName("serverPublicKey")
    var serverPublicKey: String? = null
)
