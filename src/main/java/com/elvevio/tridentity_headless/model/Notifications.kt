package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * A transaction push notification, under the keys of its data map.
 */
data class Notifications(
    @SerializedName("txnId") var txnId: String,
    @SerializedName("title") var title: String,
    @SerializedName("detail") var detail: String,
    @SerializedName("status") var status: String,
    @SerializedName("merchantName") var merchantName: String,
    @SerializedName("amount") var amount: String,
    @SerializedName("authType") var authType: String,
    @SerializedName("txnTime") var txnTime: String,
    @SerializedName("expireTime") var expireTime: String,
    @SerializedName("action") var action: String
)
