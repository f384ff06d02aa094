/*
 * Deregisters the device with the backend and reports the outcome. invoke sends the request
 * through the service built by RepositoryFactory, then, on repository.dispatcher, maps the HTTP
 * response into the shared repository.callbackResponse. The stored code alone then decides success
 * or failure. On success it clears the stored customer and location preferences, notifies the
 * SDK-wide and caller callbacks, and logs. On failure it notifies both callbacks, logs, and
 * records an analytics event chosen by reason.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.elvevio.tridentity_headless.CleverTapLoggingUtils
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.DeregisterDeviceRequest
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.util.CustomerPreferenceManager
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents

import kotlinx.coroutines.withContext

/**
 * One-shot action holding the request inputs; reason only picks the analytics event name on
 * failure, and callback is notified in addition to the SDK-wide deregistration callback.
 */
internal class DeregisterDeviceAction(
    private val repository: RegistrationRepo,
    private val request: DeregisterDeviceRequest,
    private val deviceToken: String?,
    private val callback: DeregCallback?,
    private val timestamp: Long?,
    private val reason: String,
) {
    suspend operator fun invoke() {
        val headlessService = RepositoryFactory.createTridentRepository(repository.context)
        val response = headlessService.deRegisterDevice(request, deviceToken)

        // The network call above runs in the caller's coroutine context, while the response
        // mapping and all callbacks below run on repository.dispatcher.
        withContext(repository.dispatcher) {
            when {
                // 502 is tested before the general >= 400 branch, and it keeps the HTTP status as
                // the code, taking only the message from the body; if the body does not parse, the
                // message becomes the text "null".
                response.code() == 502 -> {
                    val errorObj = runCatching { repository.gson.fromJson(response.errorBody()?.string(), ResponseObject::class.java) }.getOrNull()
                    repository.callbackResponse.code = response.code().toString()
                    repository.callbackResponse.message = errorObj?.message.toString()
                }
                // Other 4xx and 5xx responses prefer the body's code and message, falling back to
                // the HTTP status and reason phrase when the body is missing or unparsable.
                response.code() >= 400 -> {
                    val errorObj = runCatching { repository.gson.fromJson(response.errorBody()?.string(), ResponseObject::class.java) }.getOrNull()
                    repository.callbackResponse.code = errorObj?.code?.toString() ?: response.code().toString()
                    repository.callbackResponse.message = errorObj?.message ?: response.message()
                }
                // Both 200 and 210 are treated as success statuses, but the stored code comes from
                // the body, so the check below can still take the error branch.
                response.code() == 200 || response.code() == 210 -> {
                    val successObj = response.body() as ResponseObject
                    repository.callbackResponse.code = successObj.code.toString()
                    repository.callbackResponse.message = successObj.message
                    repository.callbackResponse.deRegReason = successObj.deRegReason
                }
                // Any other status, such as 3xx or 201, stores the HTTP status and reason, so the
                // check below takes the error branch.
                else -> {
                    repository.callbackResponse.code = response.code().toString()
                    repository.callbackResponse.message = response.message()
                }
            }

            // Success is judged from the stored code string, not the HTTP status; for example,
            // HTTP 200 with a body code of 401 stores "401" and runs the error block.
            val isSuccess = repository.callbackResponse.code == "200" || repository.callbackResponse.code == "210"

            if (isSuccess) {
                // === SUCCESS BLOCK ===
                repository.prefs.custId = ""
                repository.prefs.latitude = ""
                repository.prefs.longitude = ""
                repository.prefs.registered = false

                // The consent flag is reset only when enableMultiBank is false.
                if (HeadlessTridentitySDK.getInstance().featureConfig.enableMultiBank == false) {
                    repository.prefs.consetUpdated = false
                }

                // Global callback
                HeadlessTridentitySDK.getInstance().deregisterCallBack?.onSuccess(
                    Gson().toJson(repository.callbackResponse).toString()
                )

                // Caller's own callback, if it differs from the global one
                if (callback != HeadlessTridentitySDK.getInstance().deregisterCallBack) {
                    callback?.onSuccess(Gson().toJson(repository.callbackResponse).toString())
                }

                repository.logDeregistrationResult(timestamp)

                // physicalStore is filled with the current epoch milliseconds as a string.
                logEvents(
                    context = repository.context,
                    requestName = "Deregistration",
                    requestNameFlag = "api_success",
                    apiKey = repository.prefs.apiKey,
                    uid = repository.prefs.uid,
                    responseData = LoggingUtils.formatApiResponseData(repository.callbackResponse),
                    physicalStore = System.currentTimeMillis().toString(),
                    severityLevel = Severity.Medium.name,
                    eventType = EventType.Info.name,
                    status = Status.Success.name
                )

                CustomerPreferenceManager(repository.context).getCustomerData()
            } else {
                // === ERROR BLOCK ===
                // Global error callback
                HeadlessTridentitySDK.getInstance().deregisterCallBack?.onError(
                    Gson().toJson(repository.callbackResponse).toString()
                )

                // Caller's own error callback, if it differs from the global one
                if (callback != HeadlessTridentitySDK.getInstance().deregisterCallBack) {
                    callback?.onError(Gson().toJson(repository.callbackResponse).toString())
                }

                logEvents(
                    context = repository.context,
                    requestName = "Deregistration",
                    requestNameFlag = "api_failed",
                    apiKey = repository.prefs.apiKey,
                    uid = repository.prefs.uid,
                    responseData = LoggingUtils.formatApiResponseData(repository.callbackResponse),
                    physicalStore = System.currentTimeMillis().toString(),
                    severityLevel = Severity.High.name,
                    eventType = EventType.Error.name,
                    status = Status.Failure.name
                )

                // This is an exact string match: only "User de-registered" is logged as a user
                // deregistration, and any other reason is logged as automatic.
                if (reason == "User de-registered") {
                    CleverTapLoggingUtils.logAnalytics(repository.context, "OOB_DEREGISTRATION", "api_failed")
                } else {
                    CleverTapLoggingUtils.logAnalytics(repository.context, "OOB_AUTO_DEREGISTRATION", "api_failed")
                }
            }
        }
    }
}
