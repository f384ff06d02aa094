/*
 * Declares operations for configuration, features, push-token registration, SIM selection and
 * binding, consent, registration status, deregistration and transactions. Every method returns
 * Unit, and every method but updateUserAction reports its outcome through a callback argument.
 * Inputs arrive mostly as Gson JsonObject. Default argument values declared here apply to every
 * implementation, and Kotlin forbids overrides from redeclaring them.
 */
package com.elvevio.tridentity_headless.di

import android.content.Context
import com.google.gson.JsonObject
import org.json.JSONObject

interface HeadlessITridentity {

    fun configSdk(
        context: Context,
        jsonObject: JsonObject,
        configStatusCallback: ConfigStatusCallback
    )

    fun getFeatures(
        context: Context,
        trident: FetchFeaturesCallBack?
    )


    fun registerFCM(
        context: Context,
        fcmToken: String,
        fcmRegistrationCallback: FCMRegistrationCallback?
    )

    fun setUpSimSelector(
        context: Context,
        responseCallback: SimSelectorCallBack
    )

    fun setSimInfo(
        context: Context,
        jsonObject: JsonObject,
        simInfoCallBack: SimInfoCallBack?
    )

    fun consentEligibility(
        responseCallback: CheckConsentEligibilityCallBack
    )

    fun getConsent(context: Context, responseCallback: ConsentCallBack)

    fun updateConsent(
        context: Context,
        jsonObject: JsonObject,
        responseCallback: UpdateDevice
    )

    fun getSMSToken(context: Context, responseCallback: BindingTokenCallBack)


    /**
     * mBindingResponse is an org.json JSONObject while customerObject is a Gson JsonObject, so
     * callers must build each with its own library.
     */
    fun initiateSIMBindingProcess(
        context: Context,
        subsId: Int,
        mBindingResponse: JSONObject,
        customerObject: JsonObject,
        responseCallback: SMSCallBack
    )

    /**
     * Overload with the callback second and no isLocalCheck flag.
     */
    fun checkRegistrationStatus(
        context: Context,
        responseCallback: RegistrationStatusCallBack,
        jsonObject: JsonObject
    )

    /**
     * isLocalCheck defaults to false; to skip it and still pass the trailing callback, name
     * responseCallback.
     */
    fun checkRegistrationStatus(
        context: Context,
        jsonObject: JsonObject,
        isLocalCheck: Boolean = false,
        responseCallback: RegistrationStatusCallBack
    )

    /**
     * reason and differentDevice both have defaults, so a call may give only context and a named
     * responseCallback.
     */
    fun deRegistration(
        context: Context,
        reason: String = "User de-registered",
        differentDevice: Boolean? = null,
        responseCallback: DeregCallback
    )

    fun getTransactionHistory(
        context: Context,
        jsonObject: JsonObject,
        transactionHistoryCallback: TransactionHistoryCallback
    )



    fun getOfflineOTP(
        context: Context,
        jsonObject: JsonObject,
        trident: OfflineTransactionCallback?
    )

    /**
     * Both flags default to false; passing the callback after skipped defaults needs a named
     * argument.
     */
    fun processTransaction(
        context: Context,
        jsonObject: JsonObject,
        checkAndProcess: Boolean = false,
        directProcessAndUpdateTxn: Boolean = false,
        trident: UpdateTransactionCallback
    )
    /**
     * The only method here with no callback, so the caller gets no outcome through this interface.
     */
    fun updateUserAction(
        context: Context,
        jsonObject: JsonObject
    )

}
