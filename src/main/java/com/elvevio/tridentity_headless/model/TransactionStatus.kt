package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to a transaction status update; subParam carries the transaction id.
 */
data class TransactionStatus(
    @SerializedName("code")
    var code: Int,
    @SerializedName("message")
    var message: String,
    @SerializedName("subParam")
    var subParam: SubParam
)
