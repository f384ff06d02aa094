/*
 * Gson-mapped registration payload for a device: client and customer ids, public key with binding
 * type and signing algorithm, offline OTP secret, phone number, device details, location, and the
 * accepted consent and terms versions.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers must pass every field lacking a default; signingAlgo is "ML-DSA" unless set, and
 * all properties are var.
 */
data class DeviceRegistration(
    @SerializedName("customerId") var customerId: String? = null,
    @SerializedName("clientId") var clientId: String,
    @SerializedName("publicKey") var publicKey: String? = null,
    @SerializedName("bindingType") var bindingType: String? = null,
    @SerializedName("traceId") var traceId: String,
    @SerializedName("offlineOtpSecretKey") var offlineOtpSecretKey: String,
    @SerializedName("regionCode") var regionCode: String,
    @SerializedName("phoneNumber") var phoneNumber: String,
    @SerializedName("deviceInfo") var deviceInfo: DeviceInfo,
    @SerializedName("consent") var consent: String,
    @SerializedName("location") var location: LatLong,
    @SerializedName("tncVersion") var tncVersion: String,
    @SerializedName("consentVersion") var consentVersion: String,
    @SerializedName("bin") var bin: String? = null,
    // Serialized as the temporary card id
    @SerializedName("tempCardId") var uid: String? = null,
    @SerializedName("signingAlgo") var signingAlgo: String ?= "ML-DSA",
    @SerializedName("additionalValues") var additionalValues: AdditionalValues? = null
)
