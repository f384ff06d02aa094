/*
 * Gson reads the response's "features" JSON array into featuresList.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class FeaturesSubParam(
    @SerializedName("features")
    var featuresList: ArrayList<Feature>
)
