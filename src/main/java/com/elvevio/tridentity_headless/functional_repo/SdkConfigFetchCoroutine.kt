/*
 * Fetches the SDK configuration from the sdkConfig endpoint for the stored API key. It logs an
 * initiation event, times the call, and then logs either a success or a failure event. When the
 * HTTP status succeeds and the body code is 200 or 201, it saves analyticsURL into prefs and
 * passes the whole body to the optional callback as Gson JSON. Otherwise the callback gets an
 * error string. Being a suspend function, it makes the network call in the caller's context and
 * handles the result on the manager's dispatcher.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.di.SDkConfigCallBack
import com.elvevio.tridentity_headless.model.GetFeaturesRequest
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import java.net.URI

/*Class to fetch SDK config from the client api*/
class SdkConfigFetchCoroutine(
    val manager: DeviceRegistrationRepo,
    val callback: SDkConfigCallBack?
) {
    suspend fun run() {
        // These setup steps run before the try, so a null prefs or urlResolver throws to the
        // caller instead of reaching callback.onError.
        val repository = RepositoryFactory.createSdkRepository(manager.context)
        val request = GetFeaturesRequest(manager.prefs!!.apiKey)

        val urlResolver = NetworkClient(manager.context).urlResolver
        val apiKey = manager.prefs!!.apiKey

        // The resolved URL is used only for logging and for the api_path metric; the request
        // itself goes through getSDKConfig with the key.
        val finalUrl =
            urlResolver!!.resolveUrl(
                "client/v2/sdkConfig/$apiKey",
                null
            )

        try {
            logEvents(
                context = manager.context,
                module = "Config",
                message = "api_init_params",
                clientId = manager.prefs!!.apiKey,
                uid = manager.prefs!!.UID,
                params = LoggingUtils.formatApiInitData(
                    url = finalUrl,
                    headers = LoggingUtils.commonApiHeaders(
                        manager.context
                    ),
                    body = manager.gson!!.toJson(request)
                ),
                timestamp = System.currentTimeMillis().toString(),
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                status = Status.Initiated.name
            )

            // URI.path drops the scheme, host and query string, keeping only the path segments for
            // the metadata.
            val apiPath = URI(finalUrl).path // Get the API path
            val startTime = System.currentTimeMillis()
            val response = repository.getSDKConfig(
                manager.prefs!!.apiKey,
                request
            )
            // duration covers only the getSDKConfig call, in milliseconds, not the logging or URL
            // resolution before it.
            val duration = System.currentTimeMillis() - startTime

            withContext(manager.dispatcher) {
                val bodyResponse = response.body()
                // Both conditions are required. A 2xx response whose body code is 400, or a 2xx
                // with a null body, falls into the error branch.
                if (response.isSuccessful && (bodyResponse?.code == 200 || bodyResponse?.code == 201)) {

                    //parsing required field here(only use in SDK)
                    val responseObject = response.body()
                    manager.prefs!!.analyticsUrl = responseObject!!.analyticsURL.toString()

                    // Passing Json to Client app
                    if (callback != null) {
                        // With no callback, the config is used only to store the analytics URL and
                        // to log.
                        val gson = Gson()
                        val configResponseJson = gson.toJson(responseObject)
                        callback.onSuccess(configResponseJson)
                    }

                    //Log for API SUCCESS
                    logEvents(
                        context = manager.context,
                        module = "Config",
                        message = "api_success",
                        clientId = HeadlessTridentitySDK.getInstance().configParams.clientId,
                        uid = HeadlessTridentitySDK.getInstance().configParams.uid,
                        params = LoggingUtils.formatApiResponseData(response.body()),
                        timestamp = System.currentTimeMillis().toString(),
                        severity = Severity.Low.name,
                        eventType = EventType.Info.name,
                        status = Status.Success.name,
                        metadata = mapOf(
                            "http_code" to response.code(),
                            "time_taken_ms" to duration,
                            "api_path" to apiPath
                        )
                    )

                } else {
                    // The error text prefers the parsed body as JSON, then the raw error body,
                    // then a message built from the status, for example "SDK config failed: HTTP
                    // 503". Reading errorBody().string() consumes that stream.
                    val errorBody = if (bodyResponse != null) {
                        Gson().toJson(bodyResponse)
                    } else {
                        response.errorBody()?.string() ?: "SDK config failed: HTTP ${response.code()}"
                    }

                    //Log for API Failure
                    logEvents(
                        context = manager.context,
                        module = "Config",
                        message = "api_failed",
                        clientId = manager.prefs!!.apiKey,
                        uid = manager.prefs!!.UID,
                        params = LoggingUtils.formatApiResponseData(bodyResponse ?: errorBody),
                        timestamp = System.currentTimeMillis().toString(),
                        severity = Severity.High.name,
                        eventType = EventType.Error.name,
                        status = Status.Failure.name,
                        metadata = mapOf(
                            "http_code" to response.code(),
                            "time_taken_ms" to duration,
                            "api_path" to apiPath
                        )
                    )

                    callback?.onError(errorBody)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // This catch covers logging, URI parsing, the network call and the result handling, so
            // an exception thrown by the callback itself also ends up here.
            logEvents(
                context = manager.context,
                module = "Config",
                message = "api_failed ${e.message}",
                clientId = manager.prefs!!.apiKey,
                uid = manager.prefs!!.UID,
                params = LoggingUtils.formatApiResponseData(e.message),
                timestamp = System.currentTimeMillis().toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                status = Status.Failure.name
            )
            // The callback receives the raw exception message, or a fixed fallback when the
            // message is null.
            callback?.onError(e.message ?: "SDK config failed")
        }
    }
}
