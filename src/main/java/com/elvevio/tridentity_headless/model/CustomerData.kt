package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Stored under the capitalised key "Customer"; keep that spelling.
 */
data class CustomerData(
    @SerializedName("Customer")
    val customer: List<com.elvevio.tridentity_headless.model.Customer>
)
