/*
 * A request body carrying a client id; isSecure is serialized as true unless the caller sets it.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class GetFeaturesRequest (

    @SerializedName("clientId") var clientId : String,
    @SerializedName("isSecure") var isSecure : Boolean = true
)
