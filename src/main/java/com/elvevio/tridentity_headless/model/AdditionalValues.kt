/*
 * Carries one optional field, acsTxnId, which Gson maps under that key.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class AdditionalValues(
    @SerializedName("acsTxnId") var acsTxnId: String? = null
)
