/*
 * Holds one settings object, typically built from JSON by Gson, that combines boolean check
 * toggles, timeouts, identifiers, logos and transaction details. Every constructor parameter has a
 * default, so Kotlin also generates a no-argument constructor, and Gson can use it so that keys
 * missing from the JSON keep the defaults shown here.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The explicit key sdk_platform maps to sdkPlatform, which stays a raw JsonElement. themeConfig is
 * typed Any, so Gson fills it with generic maps, lists or primitives rather than a typed object,
 * and the values in eventLogsParams come out the same way.
 */
data class Config(
    val deviceRooting: Boolean = true,
    val malware: Boolean = false,
    val blockSSandSM: Boolean = false,
    val sendSMSManually: Boolean = false,
    val usbDebugging: Boolean = false,
    val rootedPackageInf: List<String> = listOf("", "", ""),
    val appToggling: Boolean = false,
    val smsUpdateStatus: Boolean = true,
    val flightModeCheck: Boolean = true,
    val consent: Boolean = false,
    val enableAddSecurity: Boolean = true,
    val securityConfigInterval: Long = 120000L,
    val registrationTimeout: Long = 0L,
    val transactionTimeout: Long = 0L,
    val clientId: String? = null,
    val tdyAPIKey: String? = null,
    val binId: String? = null,
    val bankId: String? = null,

    val tdyUrl: String = "",
    val bindingType: String? = null,
    val customerId: String? = null,
    val env: String = "UAT",
    val authType: String? = null,

    @SerializedName("bankLogo")
    val bankLogo: String? = null,
    @SerializedName("cardNetworkLogo")
    val cardNetworkLogo: String? = null,

    val merchantName: String? = null,
    val merchantLogo: String? = null,
    val txnAmount: String? = null,
    val uid: String? = null,

    val themeConfig: Any? = null,
    val acsTxnId: String? = null,
    val txnId: String? = null,
    @SerializedName("sdk_platform")
    val sdkPlatform: JsonElement? = null,

    @SerializedName("mobileNumber")
    val mobileNumber: String? = null,
    val eventLogsParams: Map<String, Any>? = null,
    val isCoBranded: Boolean = false
)
