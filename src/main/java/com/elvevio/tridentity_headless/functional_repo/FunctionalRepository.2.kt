package com.elvevio.tridentity_headless.functional_repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.TransactionRepository
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import com.elvevio.tridentity_headless.encryption.HmacSigner
import com.elvevio.tridentity_headless.encryption.MlDsaTxnPayloadSecurity
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.UpdateTxnStatusRequest
import com.elvevio.tridentity_headless.util.Constants
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.event_time
import com.elvevio.tridentity_headless.util.logEvents
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import retrofit2.Response

/**
 * Shared helpers for transaction calls: error reporting to SDK callbacks, request signing and
 * event logging.
 */
class FunctionalRepository (
     val context: Context, dispatcher: MainCoroutineDispatcher
) {

    /**
     * Result handlers switch to this dispatcher to deliver callbacks; the constructor takes a
     * main-thread dispatcher.
     */
    val dispatcher: CoroutineDispatcher = dispatcher

    private val tag: String = FunctionalRepository::class.java.simpleName
    val gsonProvider: Lazy<Gson> = lazy { Gson() }
    private val callbackResponse = CallbackResponse()

    val prefs = PrefsUtil(context)

    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    //Call transaction api
     val transactionRepository: Lazy<TransactionRepository> = lazy {
        RepositoryFactory.createTransactionRepository(context)
    }


    /**
     * Turns a non-success HTTP response into a CallbackResponse carrying the HTTP status code;
     * with a null callback only the event is logged.
     */
    fun handleApiError(
        response: Response<*>,
        callback: UpdateTransactionCallback?
    ) {
        val functionName: String = "Transaction_Update_API_Error"
        val responseCallback = CallbackResponse().apply {
            code = response.code().toString()
            message = response.message() ?: "Unable to process request"
        }

        callback?.onError(gsonProvider.value.toJson(responseCallback))

        logEvent(
            functionName,
            "Request failed: ${responseCallback.message}",
            "HTTP ${response.code()}"
        )
    }

    companion object {
        /**
         * Every exception is reported with the fixed code "311" and its message, or a generic text
         * when the message is null.
         */
        fun reportException(
            functionalRepository: FunctionalRepository,
            exception: Exception,
            functionName: String,
            callback: BaseCallback?,
        ) {
            val response = CallbackResponse().apply {
                code = "311"
                message = exception.message ?: "An unexpected error occurred"
            }

            callback?.onError(functionalRepository.gsonProvider.value.toJson(response))

            functionalRepository.logEvent(
                functionName,
                "Exception: ${exception::class.java.simpleName}",
                exception.message ?: "Unknown error"
            )
        }


        /**
         * Returns a rebuilt request; when txnSecurity is on it adds payloadHash and, only if
         * signing yields a value, payloadSignature.
         */
        fun signRequest(functionalRepository: FunctionalRepository, request: UpdateTxnStatusRequest, secretHash: String): UpdateTxnStatusRequest{
            // HTML escaping is off so characters such as '<' or '=' stay literal in the JSON that
            // gets hashed.
            val gson = GsonBuilder().disableHtmlEscaping().create()
            val jsonString = gson.toJson(request).toString()
            val signedRequest = JSONObject(jsonString)

            if(HeadlessTridentitySDK.getInstance().getFeatureConfig().txnSecurity == true){
                // Keys are sorted so the HMAC does not depend on the field order Gson produced.
                val payloadToSign = Constants.sorter.sortJsonKeys(signedRequest)
                val payloadHashBase64 = HmacSigner.computeHmacSha256Base64(payloadToSign, secretHash) // Use the secret hash as key for signing

                val payloadSecurity = MlDsaTxnPayloadSecurity(functionalRepository.context)
                val payloadSignature = payloadSecurity.signPayloadHashBase64(payloadHashBase64)
                signedRequest.put("payloadHash", payloadHashBase64) // Attach updated TX Payload hash to the object
                if (payloadSignature != null) {
                    signedRequest.put("payloadSignature", payloadSignature)
                }
                // The local check runs only when a signature was produced.
                if(payloadSignature!=null)
                    payloadSecurity.verifyPayloadHashLocally(payloadHashBase64, payloadSignature)
            }
            // Gson maps the JSON back onto UpdateTxnStatusRequest, so only keys that match one of
            // its properties survive.
            val signedRequestObject: UpdateTxnStatusRequest = Gson().fromJson(signedRequest.toString(), UpdateTxnStatusRequest::class.java)
            return signedRequestObject
        }


        /**
         * Returns null for a missing key, a JSON null, a value blank after trimming, or one that
         * cannot be read as a string.
         */
        fun getTrimmedField(
            jsonObject: JsonObject,
            functionalRepository: FunctionalRepository,
            key: String
        ): String? {
            if (!jsonObject.has(key)) return null

            val element = jsonObject.get(key)
            if (element == null || element.isJsonNull) return null

            return try {
                element.asString.trim().takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * True only when both "code" and "message" exist and read as non-empty strings.
         */
        fun hasCodeAndMessage(jsonObject: JsonObject): Boolean {
            return jsonObject.has("code")
                    && !jsonObject.get("code").asString.isNullOrEmpty()
                    && jsonObject.has("message")
                    && !jsonObject.get("message").asString.isNullOrEmpty()
        }
    }

    /**
     * Severity, type and status come from words in the event text. "error", "fail" or "exception"
     * mark a failure and win over "init", "started" or "attempt". For example, "init_failed" logs
     * as High/Error/Failure. Logging errors never reach the caller.
     */
    fun logEvent(category: String, event: String, details: String = "",errorCode: Int? = null) {
        try {
            val isError = event.contains("error", ignoreCase = true)
                    || event.contains("fail", ignoreCase = true)
                    || event.contains("exception", ignoreCase = true)
            val isStart = event.contains("init", ignoreCase = true)
                    || event.contains("started", ignoreCase = true)
                    || event.contains("attempt", ignoreCase = true)
            logEvents(
                context = context,
                category = category,
                event = event,
                apiKey = prefs.getApiKey(),
                uid = prefs.getUID(),
                payload = details,
                timestamp = event_time.toString(),
                severity = when {
                    isError -> Severity.High.name
                    isStart -> Severity.Medium.name
                    else -> Severity.Low.name
                },
                eventType = when {
                    isError -> EventType.Error.name
                    else -> EventType.Info.name
                },
                status = when {
                    isError -> Status.Failure.name
                    isStart -> Status.Initiated.name
                    else -> Status.Success.name
                },
                statusCode = errorCode,
            )
        } catch (e: Exception) {
            // Event logging failures are ignored
        }
    }
}
