/*
 * Fetches the SDK configuration for the stored API key and reports the outcome to an optional
 * callback. It logs an initiated event, calls the repository's suspending getSDKConfig, then moves
 * onto the repository's dispatcher to check the response, save the analytics URL and call
 * onSuccess or onError with the Gson-serialized body. Any exception other than cancellation is
 * logged and passed to onError on the same dispatcher, so the callback is always invoked on that
 * dispatcher.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.di.SDkConfigCallBack
import com.elvevio.tridentity_headless.model.GetFeaturesRequest
import com.elvevio.tridentity_headless.model.ResponseObjectConfig
import com.elvevio.tridentity_headless.network.BaseUrlBuilder
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

suspend fun fetchSdkConfigCoroutine(repository: FunctionalRepository, callback: SDkConfigCallBack?) {

    val headlessClientRepo=RepositoryFactory.createSdkRepository(repository.context)
    // The same API key is sent twice, as the path argument of getSDKConfig and inside this request
    // body.
    val features=GetFeaturesRequest(repository.prefs.apiKey)
    val baseUrlBuilder = NetworkClient(repository.context).tokenSourceLazy.value as BaseUrlBuilder
    // This URL only feeds the init log entry below; the real request is made by getSDKConfig.
    val baseUrl =
        baseUrlBuilder.buildUrl("client/v2/sdkConfig/" + repository.prefs.apiKey, null)
    try {
        val headerMap = LoggingUtils.commonApiHeaders(repository.context)
        logEvents(
            repository.context, "ThemeConfiguration",
            "init_params",
            repository.prefs.apiKey,
            repository.prefs.UID, LoggingUtils.formatApiInitData(
                baseUrl,
                headerMap,
                repository.gson.toJson(features)
            ),
            System.currentTimeMillis().toString(), Severity.Low.name,
            null, EventType.Info.name,
            null,
            Status.Initiated.name,
            null, null
        )

        // The network call runs in the caller's context; only the response handling below switches
        // to repository.dispatcher.
        val featuresResponse= headlessClientRepo.getSDKConfig(repository.prefs.apiKey,features)
        withContext(repository.dispatcher) {
            // Retrofit leaves body() null for unsuccessful responses, so this cast throws then.
            // The catch below logs it and reports the message to callback.onError.
            val bodyObj : ResponseObjectConfig=featuresResponse.body() as ResponseObjectConfig
            val responseDataInJson=featuresResponse.body().toString()
            // Both checks must pass: an HTTP 200 whose body carries code 400 still goes to the
            // failure branch and onError.
            if (featuresResponse.isSuccessful && (bodyObj.code == 200 || bodyObj.code == 201)) {
                // The analytics URL is written to prefs before onSuccess runs, so callback code
                // reading prefs sees the new value.
                repository.prefs.analyticsUrl=bodyObj.analyticsURL.toString()

                callback?.onSuccess(Gson().toJson(bodyObj))
                // The success log takes client id and uid from the SDK singleton's configParams,
                // while the other logs use prefs.apiKey and prefs.UID.
                logEvents(
                    repository.context,
                    "ThemeConfiguration",
                    "api_success",
                    HeadlessTridentitySDK.getInstance().configParams.clientId,
                    HeadlessTridentitySDK.getInstance().configParams.uid, LoggingUtils.formatApiResponseData(bodyObj),
                    System.currentTimeMillis().toString(), Severity.Low.name,
                    null, EventType.Info.name,
                    null,
                    Status.Success.name,
                    null, null
                )

            } else {
                logEvents(
                    repository.context, "ThemeConfiguration",
                    "api_failed",
                    repository.prefs.apiKey,
                    repository.prefs.UID,
                    LoggingUtils.formatApiResponseData(bodyObj),
                    System.currentTimeMillis().toString(), Severity.High.name,
                    null, EventType.Error.name,
                    null,
                    Status.Failure.name,
                    null, null
                )
                callback?.onError(Gson().toJson(bodyObj))
            }
        }
    }catch (e:CancellationException){
        // CancellationException is an Exception, so without this rethrow the next catch would
        // report a cancelled fetch as an error.
        throw e
    }catch (e:Exception){
        logEvents(repository.context, "ThemeConfiguration",
            "api_failed " + e.message,
            repository.prefs.apiKey,
            repository.prefs.UID, LoggingUtils.formatApiResponseData(e.message),
            System.currentTimeMillis().toString(),
            Severity.High.name, null, EventType.Error.name,
            null, Status.Failure.name, null, null)
        e.message
        // A null exception message falls back to "SDK config failed", so onError always gets a
        // non-null string.
        withContext(repository.dispatcher) { callback?.onError(e.message ?: "SDK config failed") }
    }
}
