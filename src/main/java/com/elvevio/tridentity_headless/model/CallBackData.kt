/*
 * Gson-mapped callback payload with ten nullable fields, each defaulting to null. Since every
 * constructor parameter has a default, a JSON key that is absent leaves its field null, so readers
 * must null-check whatever they use.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class CallBackData(
    @SerializedName("features")
    var features: ArrayList<Feature>? = null,

    @SerializedName("consentDetails")
    var consentDetails: ConsentDetails? = null,

    @SerializedName("updateConsentResponse")
    var updateConsentResponse: ResponseObjectDevice? = null,

    @SerializedName("deviceStatus")
    var deviceStatus: DeviceStatus? = null,

    @SerializedName("responseObject")
    var responseObject: ResponseObject? = null,

    @SerializedName("consentEligibility")
    var consentEligibility: ConsentEligibility? = null,

    @SerializedName("bindingTokenResponse")
    var bindingTokenResponse: ResponseObjectDevice? = null,

    @SerializedName("transactionData")
    var transactionData: TransactionHistory? = null,

    @SerializedName("txnUpdateStatus")
    var txnUpdateStatus: TransactionStatus? = null,

    @SerializedName("simCard")
    var simCard: ArrayList<SIMCard>? = null
)
