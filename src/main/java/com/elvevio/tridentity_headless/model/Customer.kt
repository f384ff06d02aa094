/*
 * Without SerializedName, Gson uses the property names themselves as JSON keys.
 */
package com.elvevio.tridentity_headless.model

data class Customer(
    val customerId: String,
    val subscriptionId: Int,
    val banks: List<com.elvevio.tridentity_headless.model.Bank>
)
