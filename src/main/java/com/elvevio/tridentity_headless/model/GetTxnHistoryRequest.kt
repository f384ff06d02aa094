/*
 * Serializes client id, customer id, offset and limit under matching JSON keys; offset and limit
 * have no defaults or checks.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class GetTxnHistoryRequest(
    @SerializedName("clientId") var clientId: String,
    @SerializedName("customerId") var customerId: String,
    @SerializedName("offset") var offset: Int,
    @SerializedName("limit") var limit: Int
)
