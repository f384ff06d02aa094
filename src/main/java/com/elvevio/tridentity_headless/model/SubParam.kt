/*
 * Wraps one optional Gson-mapped transaction id that defaults to null.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class SubParam(@SerializedName("txnId") var txnId: String? = null)
