package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to the transaction history request, with the page of transactions nested in subParam.
 */
data class TransactionHistory(
    @SerializedName("code")
    var code: Int,
    @SerializedName("message")
    var message: String,
    @SerializedName("status")
    var status: String,
    @SerializedName("subParam")
    var subParam: SubParamTransactionHistory
)
