/*
 * Gson-mapped SIM details in which id and slot are strings, registration is a boolean, and every
 * field can be reassigned.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class Siminfo(
    @SerializedName("id")
    var id: String,
    @SerializedName("simType")
    var simType: String,
    @SerializedName("operator")
    var operator: String,
    @SerializedName("isRegistered")
    var isRegistered: Boolean,
    @SerializedName("simSlot")
    var simSlot: String
)
