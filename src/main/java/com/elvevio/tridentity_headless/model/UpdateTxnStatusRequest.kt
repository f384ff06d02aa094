package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

// Payload class for Update Txn Status Request Body
data class UpdateTxnStatusRequest(
    @SerializedName("clientId")
    var clientId: String,
    @SerializedName("customerId")
    var customerId: String,
    @SerializedName("acsTransId")
    var acsTransId: String? = null,
    @SerializedName("traceId")
    var traceId: String? = null,
    @SerializedName("status")
    var status: String,
    @SerializedName("deviceIdentificationId")
    var uid: String,
    @SerializedName("verificationToken")
    var verificationToken: String = "",
    @SerializedName("deviceId")
    var deviceId: String? = null,
    @SerializedName("payloadHash")
    var payloadHash: String? = null,
    @SerializedName("payloadSignature")
    var payloadSignature: String? = null,
    @SerializedName("reasonCode")
    var reasonCode: String? = null
)
