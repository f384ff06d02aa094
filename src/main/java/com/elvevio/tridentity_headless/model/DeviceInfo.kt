/*
 * Groups one device's hardware and OS identifiers, cloud token, list of Siminfo entries and an
 * Access value into one Gson-mapped object for JSON exchange.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class DeviceInfo(
    @SerializedName("deviceId")
    var deviceId: String,
    @SerializedName("model")
    var model: String,
    @SerializedName("buildNumber")
    var buildNumber: String,
    @SerializedName("serialNumber")
    var serialNumber: String,
    @SerializedName("basebandVersion")
    var basebandVersion: String,
    @SerializedName("kernelVersion")
    var kernelVersion: String,
    @SerializedName("osType")
    var osType: String,
    @SerializedName("osVersion")
    var osVersion: String,
    @SerializedName("deviceMake")
    var deviceMake: String,
    @SerializedName("deviceType")
    var deviceType: String,
    @SerializedName("deviceCloudToken")
    var deviceCloudToken: String,
    @SerializedName("siminfo")
    var siminfo: List<Siminfo>,
    @SerializedName("access")
    var access: Access
)
