/*
 * Builds and signs transaction-status update requests, and reports failed update responses to a
 * callback and to event logging. buildUpdateRequest serializes the request to a mutable JSON
 * object, takes reasonCode out, and adds a hash and signature of the sorted payload when the
 * txnSecurity feature is on. It then puts reasonCode back and converts the result into a request
 * model. handleUpdateError turns an HTTP failure into a code/message JSON for the callback and
 * passes the same details to logApiEvent. logApiEvent picks severity, event type and status from
 * keywords in its details text.
 */
package com.elvevio.tridentity_headless.functional_repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.TransactionRepository
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import com.elvevio.tridentity_headless.encryption.MlDsaTxnPayloadSecurity
import com.elvevio.tridentity_headless.encryption.PayloadHasher
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.UpdateTxnStatusRequest
import com.elvevio.tridentity_headless.util.JsonSorter
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.event_time
import com.elvevio.tridentity_headless.util.logEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import retrofit2.Response

class TransactionApiRepository(val context:Context,val dispatcher: MainCoroutineDispatcher) {

    private val TAG = TransactionApiRepository::class.java.simpleName

    /**
     * Gson is shared through GsonProvider and is only created on first use, when an error response
     * is serialized.
     */
    val gson: Lazy<Gson> = lazy { GsonProvider.instance() }

    /**
     * One response object that lives as long as the repository.
     */
    private val callbackResponse = CallbackResponse()

    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope or its other
     * children, and work runs on the IO dispatcher.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val prefsUtil = PrefsUtil(context)


    /**
     * Lazy, so the network repository is only built from the context on first use.
     */
    val apiService: Lazy<TransactionRepository> = lazy {
       TransactionRepositoryProvider(this)()
    }

    // Reports a failed update response to the callback and logs it
    fun handleUpdateError(
        response: Response<*>,
        callback: UpdateTransactionCallback?,
        requestStartTime: Long?,
        extractedApiPath: String
    ) {
        // This fixed label becomes the logged event message, while the HTTP reason goes into the
        // details.
        val errorCodeString = "Transaction_Update_API_Error"

        val errorResponse = CallbackResponse()
        errorResponse.code = response.code().toString()
        errorResponse.message = response.message() ?: "Unable to process request"

        // The callback gets only the code and message as JSON, and it is called before logging, so
        // a logging failure cannot keep the error from reaching the caller.
        callback?.onError(gson.value.toJson(errorResponse))

        logApiEvent(
            message = errorCodeString,
            details = "Request failed: ${errorResponse.message}",
            responseData = "HTTP ${response.code()}",
            httpCode = response.code(),
            responseTimeMs = requestStartTime,
            apiEndpoint = extractedApiPath
        )
    }

    // Severity, event type and status are derived from keywords in the details text
    fun logApiEvent(
        message: String,
        details: String,
        responseData: String = "",
        sessionId: String? = null,
        errorCode: Int? = null,
        httpCode: Int? = null,
        responseTimeMs: Long? = null,
        apiEndpoint: String? = null
    ) {
        try {
            // An error keyword outranks an initiated keyword. For example, "Request failed: Not
            // Found" contains "fail" and is logged as High/Error/Failure, "Login started" gives
            // Medium/Info/Initiated, and text with no keyword gives Low/Info/Success.
            val isError = details.contains("error", true) ||
                    details.contains("fail", true) ||
                    details.contains("exception", true)
            val isInitiated = details.contains("init", true) ||
                    details.contains("started", true) ||
                    details.contains("attempt", true)

            // LinkedHashMap keeps insertion order, so extras are written as http_code,
            // time_taken_ms, api_path, and the map is sent as null when none were given.
            val extras = LinkedHashMap<String, Any>()
            if (httpCode != null) {
                extras["http_code"] = httpCode
            }
            if (responseTimeMs != null) {
                extras["time_taken_ms"] = responseTimeMs
            }
            if (apiEndpoint != null) {
                extras["api_path"] = apiEndpoint
            }

            logEvents(
                context,
                message,
                details,
                prefsUtil.apiKey,
                prefsUtil.UID,
                responseData,
                event_time.toString(),
                if (isError) "High" else if (isInitiated) "Medium" else "Low",
                null,
                if (isError) "Error" else "Info",
                null,
                if (isError) "Failure" else if (isInitiated) "Initiated" else "Success",
                extras.ifEmpty { null },
                errorCode
            )
        } catch (e: Exception) {
            // Any exception from logging is caught here, so logging never throws to its caller.
            e.message
        }
    }

    /**
     * True only when both code and message are present and non-empty.
     */
    fun hasCodeAndMessage(jsonObject: JsonObject): Boolean {
        return jsonObject.has("code") && !jsonObject.get("code").isJsonNull &&
                !jsonObject.get("code").asString.isNullOrEmpty() &&
                jsonObject.has("message") && !jsonObject.get("message").isJsonNull &&
                !jsonObject.get("message").asString.isNullOrEmpty()
    }

    companion object {

        fun buildUpdateRequest(
            repo: TransactionApiRepository,
            basePayload: UpdateTxnStatusRequest,
            deviceType: String
        ): UpdateTxnStatusRequest {

            // Serializes without HTML escaping; the string is then parsed into an org.json object
            // that can be edited.
            val gson = GsonBuilder()
                .disableHtmlEscaping()
                .create()
            val payloadObj = gson.toJson(basePayload).toString()

            val payloadString = gson.toJson(basePayload)
            val payloadJsonObj = JSONObject(payloadObj)

            var reasonCode: String? = null

            // reasonCode is kept out of the hashed and signed payload and added back afterwards
            if (payloadJsonObj.has("reasonCode")) {
                // Gson leaves out null fields by default, so the key exists only when reasonCode
                // was set.
                reasonCode = payloadJsonObj["reasonCode"] as String
                payloadJsonObj.remove("reasonCode")
            }

            // Runs only when the flag is exactly true; null or false sends the payload without
            // payloadHash or payloadSignature.
            if (HeadlessTridentitySDK.instance.featureConfig.txnSecurity == true){
                // Keys are sorted first so the hash does not depend on field order.
                val sorted = JsonSorter.sortJsonKeys(payloadJsonObj)
                val hash = PayloadHasher.generateHash(sorted, deviceType)

                val mlDsaTxnPayloadSecurity = MlDsaTxnPayloadSecurity(repo.context)
                val signature = mlDsaTxnPayloadSecurity.signPayload(hash)

                // The hash is always added once this branch runs, but the signature only when
                // signing returned one.
                payloadJsonObj.put("payloadHash", hash)
                if (signature != null) {
                    payloadJsonObj.put("payloadSignature", signature)
                    // Sign Verification
                    mlDsaTxnPayloadSecurity.verifySignature(hash, signature)
                }
            }

            // org.json's put with a null value removes the key, so a request with no reasonCode
            // stays without one.
            payloadJsonObj.put("reasonCode", reasonCode)
            // A default Gson maps the JSON back to the model, and keys the model does not declare
            // are dropped.
            return com.google.gson.Gson().fromJson(payloadJsonObj.toString(), UpdateTxnStatusRequest::class.java)
        }

        /**
         * Returns null for a missing key, a JSON null, a value that cannot be read as a string, or
         * a blank string. For example, "  abc " gives "abc" and "   " gives null.
         */
        private fun trimmedString(obj: JsonObject, repo: TransactionApiRepository, key: String): String? {
            if (!obj.has(key)) return null
            val element: JsonElement = obj.get(key) ?: return null
            if (element.isJsonNull) return null
            return try {
                element.asString.trim().takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                null
            }
        }

    }
}

typealias UpdateTransactionRepo = TransactionApiRepository
