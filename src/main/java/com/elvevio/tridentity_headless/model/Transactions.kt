package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of the transaction history, under the keys a transaction carries in the push data.
 * Keys missing from the JSON stay null.
 */
data class Transactions(
    @SerializedName("txnId") var txnId: String? = null,
    @SerializedName("merchantName") var merchantName: String? = null,
    @SerializedName("amount") var amount: String? = null,
    @SerializedName("status") var status: String? = null,
    @SerializedName("authType") var authType: String? = null,
    @SerializedName("txnTime") var txnTime: String? = null
)
