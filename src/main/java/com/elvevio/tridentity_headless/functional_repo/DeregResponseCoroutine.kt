/*
 * Turns a deregistration HTTP response into the repository's shared callbackResponse, then
 * branches on the code stored there. On 200 or 210 it clears the stored customer and location
 * data, marks the device unregistered, notifies callbacks and logs success. Any other code
 * notifies the callbacks of an error and logs a failure. Both the SDK-wide deregister callback and
 * the passed callback are notified. autoDeregId being non-null chooses the "Auto_De-Reg" label
 * over "Deregistration".
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.util.CustomerPreferenceManager
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import retrofit2.Response

class DeregResponseCoroutine(
    private val repository: DeviceRegistrationRepo,
    private val response: Response<*>,
    private val autoDeregId: Long?,
    private val duration: Long,
    private val extractedApiPath: String,
    private val callback: DeregCallback? = null,
    private val clearLocalStorage: Boolean = false,
    private val customerId: String? = null
) {
    suspend fun execute() {
        when {
            // This must come before the >= 400 branch, which would otherwise catch 502. Here the
            // HTTP status, not the body's code, is stored, and only the message comes from the
            // error body.
            response.code() == 502 -> {
            val errorBody = response.errorBody()?.string()
                val errorObject = runCatching { repository.gson.fromJson(errorBody, ResponseObject::class.java) }.getOrNull()
                repository.callbackResponse.code = response.code().toString()
                repository.callbackResponse.message = errorObject?.message.toString()
                val logMessage =
                if (autoDeregId != null) "Auto_De-Reg" else "Deregistration"
                repository.logApiFailure(
                    response.code(),
                    duration,
                    logMessage,
                    extractedApiPath
                )
            }

            response.code() >= 400 -> {
                // For other 4xx/5xx statuses the stored code comes from the error body, and the
                // message falls back to the HTTP reason when the body has none.
                val errorBody = response.errorBody()?.string()
                val errorObject = runCatching { repository.gson.fromJson(errorBody, ResponseObject::class.java) }.getOrNull()
                repository.callbackResponse.code = errorObject?.code?.toString() ?: response.code().toString()
                repository.callbackResponse.message = errorObject?.message ?: response.message()
                val logMessage =
                if (autoDeregId != null) "Auto_De-Reg" else "Deregistration"
                repository.logApiFailure(
                    response.code(),
                    duration,
                    logMessage,
                    extractedApiPath
                )
            }

            response.code() == 200 || response.code() == 210 -> {
                repository.callbackResponse.code = (response.body() as ResponseObject).code.toString()
                repository.callbackResponse.message = (response.body() as ResponseObject).message
                repository.callbackResponse.deRegReason =
                    (response.body() as ResponseObject).deRegReason
            }

            // Statuses outside these branches, such as 3xx or other 2xx, store the HTTP status and
            // reason, so they take the error branch below.
            else -> {
                repository.callbackResponse.code = response.code().toString()
                repository.callbackResponse.message = response.message()
            }
        }

        val callbackResponse = repository.callbackResponse
        val httpcode = response.code()

        // Branches on the stored code rather than the HTTP status. For 4xx this is the body's
        // code, and for 502 it is "502", which takes the error branch.
        when (callbackResponse.code) {
            "200", "210" -> {
            // Clear local data on successful de-registration
                repository.prefs.custId = ""
                repository.prefs.latitude = ""
                repository.prefs.longitude = ""
                repository.prefs.registered = false

                val logMessage =
                if (autoDeregId != null)
                    "Auto_De-Reg"
                        else "Deregistration"


                HeadlessTridentitySDK.instance.deregisterCallBack?.onSuccess(
                    Gson().toJson(repository.callbackResponse).toString()
                )

                // Skips the passed callback when it equals the SDK-wide one, so the same listener
                // is not notified twice.
                if (callback != HeadlessTridentitySDK.instance.deregisterCallBack) {
                callback?.onSuccess(Gson().toJson(repository.callbackResponse).toString())
                }

                repository.logDeregistrationResult(
                autoDeregId,
                httpcode,
                    clearLocalStorage,
                    duration,
                    extractedApiPath
                )

                // The same three extras go into every event, so duration and path can be tracked
                // across success and failure.
                val extras = LinkedHashMap<String, Any>()
                extras["http_code"] = httpcode
                extras["time_taken_ms"] = duration
                extras["api_path"] = extractedApiPath

                logEvents(
                    repository.context,
                    logMessage,
                    "removeBankFromLocalStorage called",
                    repository.prefs.apiKey,
                    repository.prefs.UID,
                    LoggingUtils.formatApiResponseData(repository.callbackResponse),
                    System.currentTimeMillis().toString(),
                    Severity.Medium.name,
                    null,
                    EventType.Info.name,
                    null,
                    Status.Success.name,
                    extras.ifEmpty { null },
                    null
                )

                val cusdata = CustomerPreferenceManager(repository.context)
                val getdata = cusdata.getCustomerData()
            }

            else -> {
                // Error branch: both callbacks get the current shared response as JSON, then a
                // High severity failure event is logged.
                val logMessage =
                if (autoDeregId != null)
                    "Auto_De-Reg"
                        else "Deregistration"

                HeadlessTridentitySDK.instance.deregisterCallBack?.onError(
                    Gson().toJson(repository.callbackResponse).toString()
                )

                if (callback != HeadlessTridentitySDK.instance.deregisterCallBack) {
                callback?.onError(Gson().toJson(repository.callbackResponse).toString())
                }

                val extras = LinkedHashMap<String, Any>()
                extras["http_code"] = httpcode
                extras["time_taken_ms"] = duration
                extras["api_path"] = extractedApiPath

                logEvents(
                    repository.context,
                    logMessage,
                    "api_failed",
                    repository.prefs.apiKey,
                    repository.prefs.UID,
                    LoggingUtils.formatApiResponseData(repository.callbackResponse),
                    System.currentTimeMillis().toString(),
                    Severity.High.name,
                    null,
                    EventType.Error.name,
                    null,
                    Status.Failure.name,
                    extras.ifEmpty { null },
                    null
                )
            }

        }
    }
}
