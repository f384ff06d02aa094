/*
 * Holds a coordinate pair as strings that Gson maps to the latitude and longitude fields; equality
 * and hashing both use exactly these two fields, so they agree.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

public data class LatLong (
    @field:SerializedName("latitude") var latitude : String,
    @field:SerializedName("longitude") var longitude : String
){
    override fun hashCode(): Int {
        var result = latitude.hashCode()
        // Weighting the first hash by 31 makes swapped latitude and longitude usually hash
        // differently.
        result = 31 * result + longitude.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LatLong) return false
        val that = other as LatLong
        return when {
            latitude != that.latitude -> false
            longitude != that.longitude -> false
            else -> true
        }
    }

    override fun toString(): String {
        return "LatLong(latitude=$latitude, longitude=$longitude)"
    }

}
