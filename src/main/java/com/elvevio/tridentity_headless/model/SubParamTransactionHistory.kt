/*
 * Gson-mapped history with a total count, an offset and a Transactions list whose reference is
 * fixed but whose contents can change.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class SubParamTransactionHistory(
    @SerializedName("totalCount") var totalCount: Int,
    @SerializedName("offset") var offset: Int,
    @SerializedName("txnHistory") val txnHistory: ArrayList<Transactions>
)
