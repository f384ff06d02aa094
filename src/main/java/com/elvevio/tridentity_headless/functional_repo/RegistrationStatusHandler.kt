/*
 * Interprets the registration-status response, updates the stored registration and binding flags,
 * and reports the outcome through the SDK's binding-status callback. A 2xx body is read as
 * DeviceStatus and sorted by its customer status into success, a known L1/L2 failure or any other
 * outcome. Any exception in that path becomes a code 311 error. A non-2xx response is reported
 * from its error body, parsed when possible and otherwise passed as text.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elvevio.tridentity_headless.CleverTapLoggingUtils
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.util.CODE_311
import com.elvevio.tridentity_headless.util.CustomerPreferenceManager
import com.elvevio.tridentity_headless.util.LoggingUtils
import retrofit2.Response

/**
 * Handles the registration status response: updates the stored binding state
 * and notifies the binding status callback.
 */
internal class RegistrationStatusHandler(
    private val response: Response<*>,
    private val owner: RegistrationRepo,
) {
    operator fun invoke() {
        // `isSuccessful` covers HTTP 200–299 only.
        if (response.isSuccessful) {
            try {
                val deviceStatus = response.body() as DeviceStatus
                // This Gson writes only fields marked @Expose, so callbacks receive only those
                // fields of DeviceStatus.
                val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                // Cleared before any branch runs, so every 2xx outcome resets token validation,
                // including the ones that end in the catch below.
                owner.prefs.tokenValidated = false
                if (deviceStatus.subParam.customerStatus == "registration_comm_success") {
                    CleverTapLoggingUtils.logAnalytics(owner.context, "OOB_REGISTRATION_STATUS", "api_success")
                    owner.prefs.custId = deviceStatus.subParam?.customerId.toString()
                    // Preferences are updated before the callback runs, so a listener that reads
                    // them sees the new state.
                    owner.prefs.bindingStatus = true
                    owner.prefs.registered = true
                    // Comparing with `== true` treats a null flag the same as false.
                    if (HeadlessTridentitySDK.getInstance().featureConfig.enableMultiBank == true) {
                        owner.storeCustomerStatus(deviceStatus)
                    }
                    HeadlessTridentitySDK.getInstance().bindingStatusCallBack
                        ?.onSuccess(gson.toJson(deviceStatus).toString())
                    CustomerPreferenceManager(owner.context).getCustomerData()
                    owner.logIntactCheckSuccess()
                } else if (deviceStatus.subParam.customerStatus == "registration_comm_l1_fail"
                    || deviceStatus.subParam.customerStatus == "registration_comm_l2_fail"
                ) {
                    CleverTapLoggingUtils.logAnalytics(owner.context, "OOB_REGISTRATION_STATUS", "api_failed")
                    // Only the L1 and L2 failures clear the binding and registration flags; the
                    // final else branch leaves them as they were.
                    owner.prefs.bindingStatus = false
                    owner.prefs.registered = false
                    owner.logIntactCheckFailure(
                        LoggingUtils.formatApiResponseData(deviceStatus),
                        deviceStatus.code,
                    )
                    HeadlessTridentitySDK.getInstance().bindingStatusCallBack
                        ?.onError(gson.toJson(deviceStatus).toString())
                } else {
                    CleverTapLoggingUtils.logAnalytics(owner.context, "OOB_REGISTRATION_STATUS", "api_failed")
                    owner.logIntactCheckFailure(
                        LoggingUtils.formatApiResponseData(deviceStatus),
                        deviceStatus.code,
                    )
                    HeadlessTridentitySDK.getInstance().bindingStatusCallBack
                        ?.onError(gson.toJson(deviceStatus).toString())
                }
            } catch (e: Exception) {
                CleverTapLoggingUtils.logAnalytics(owner.context, "OOB_REGISTRATION_STATUS", "api_failed")
                val callbackResponse = CallbackResponse().apply {
                    code = "311"
                    message = e.message
                }
                owner.logIntactCheckFailure(
                    LoggingUtils.formatApiResponseData(callbackResponse),
                    CODE_311.toInt(),
                )
                HeadlessTridentitySDK.getInstance().bindingStatusCallBack
                    ?.onError(Gson().toJson(callbackResponse).toString())
            }
        } else {
            CleverTapLoggingUtils.logAnalytics(owner.context, "OOB_REGISTRATION_STATUS", "api_failed")
            // The error body is read once and kept, because its stream is consumed by `string()`.
            // A missing or unreadable body is replaced by text such as "HTTP 500: Internal Server
            // Error".
            val errorBodyString = try {
                response.errorBody()?.string() ?: "HTTP ${response.code()}: ${response.message()}"
            } catch (e: Exception) {
                "HTTP ${response.code()}: ${response.message()}"
            }
            var errorResponse: ResponseObject? = null
            // Parsing may fail, for example on the fallback text. The exception is swallowed and
            // `errorResponse` stays null.
            try {
                errorResponse = owner.gson.fromJson(errorBodyString, ResponseObject::class.java)
            } catch (e: Exception) { /* error body could not be parsed */ }
            // Prefers the code from the server's body and falls back to the HTTP status.
            val statusCode = errorResponse?.code ?: response.code()
            owner.logIntactCheckFailure(errorBodyString, statusCode)
            HeadlessTridentitySDK.getInstance().bindingStatusCallBack?.onError(
                errorResponse?.let { Gson().toJson(it).toString() } ?: errorBodyString
            )
        }
    }
}
