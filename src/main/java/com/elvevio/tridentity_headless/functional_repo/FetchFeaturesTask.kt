/*
 * Runs as a TimerTask that, on each run, starts an IO coroutine to request the feature list using
 * the stored API key. It then switches to the manager's dispatcher to build a CallbackResponse and
 * reset the OFFLINE, BIOMETRIC and PUSH flags in prefs. Success goes through
 * DeviceRegistrationRepo.handleFeatureResponse. HTTP failures and thrown exceptions reach the
 * SDK's onError callbacks as Gson JSON. The response object is the manager's shared
 * callbackResponse, so every run overwrites its fields in place.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.FetchFeaturesCallBack
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.CallBackData
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.Features
import com.elvevio.tridentity_headless.model.GetFeaturesRequest
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.TimerTask

class FetchFeaturesTask(val manager: DeviceRegistrationRepo) :
    TimerTask() {
    override fun run() {
        val fetchFeaturesCallBack: FetchFeaturesCallBack? =
            HeadlessTridentitySDK.getInstance().fetchFeaturesCallBack
        // The launched job is stored on the manager and replaces any earlier one. Exceptions that
        // escape the coroutine go to UpdateExceptionHandler, together with the callback read at
        // the start of run.
        manager.job = CoroutineScope(
            Dispatchers.IO + UpdateExceptionHandler(
                CoroutineExceptionHandler.Key, manager, fetchFeaturesCallBack
            )
        ).launch {
            // With callType 0, results go to handleFeatureResponse or to fetchFeaturesCallBack
            // rather than to configStatusCallback.
            val callType = 0
            try {
                val repository =
                    RepositoryFactory.createSdkRepository(manager.context)
                // prefs must be set before run. If it is null, the !! throws, and that exception
                // lands in the catch below.
                val request = GetFeaturesRequest(manager.prefs!!.apiKey)
                val response = repository.getFeaturesV2(request)
                withContext(manager.dispatcher) {
                    var callbackResponse: CallbackResponse
                    if (response.isSuccessful) {
                        val bodyResponse: Features = response.body()!!
                        val featuresCallBackData = CallBackData()
                        // Because this object is shared, any field not assigned here keeps its
                        // value from an earlier run; an empty feature list replaces data as well.
                        callbackResponse = manager.callbackResponse

                        if (bodyResponse.subParam.featuresList.isNotEmpty()) {
                            featuresCallBackData.features = bodyResponse.subParam.featuresList
                            callbackResponse.code = "200"
                            callbackResponse.message =
                                bodyResponse.message ?: "Features fetched successfully"
                            callbackResponse.data = featuresCallBackData
                        } else {
                            featuresCallBackData.features = bodyResponse.subParam.featuresList
                            callbackResponse.code = bodyResponse.code.toString()
                            callbackResponse.message = bodyResponse.message
                            callbackResponse.data = featuresCallBackData
                        }
                    } else {
                        // mapErrorResponse builds the response for an unsuccessful HTTP result,
                        // and the fallback message applies only when it returned none.
                        callbackResponse = manager.mapErrorResponse(response)
                        callbackResponse.message = callbackResponse.message ?: "Unable to fetch features"
                    }

                    val callbackData = callbackResponse.data
                    val features = callbackData?.features

                    // The flags change only when data holds a feature list. All three are cleared
                    // first, so any feature missing from the list ends up disabled. For example,
                    // ["PUSH"] leaves OFFLINE and BIOMETRIC false and sets PUSH true; unknown
                    // values are ignored.
                    if (callbackData != null && features != null) {
                        val prefs = manager.prefs

                        //Setting for all feature false
                        prefs!!.OFFLINEEnabled = false
                        prefs.pushEnabled = false
                        prefs.biometricEnabled = false

                        for (feature in features) {
                            when (feature.value) {
                                "OFFLINE" -> prefs.OFFLINEEnabled = true
                                "BIOMETRIC" -> prefs.biometricEnabled = true
                                "PUSH" -> prefs.pushEnabled = true
                            }
                        }
                    }

                    if (response.isSuccessful) {
                        DeviceRegistrationRepo.handleFeatureResponse(
                            callType, manager, callbackResponse
                        )
                    } else {
                        val json = manager.gson!!.toJson(callbackResponse)
                        if (callType == 2) {
                            HeadlessTridentitySDK.getInstance().configStatusCallback?.onError(json)
                        } else {
                            HeadlessTridentitySDK.getInstance().fetchFeaturesCallBack?.onError(json)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from creating the repository, the request, or a null body hitting
                // !! ends here. The error is written into the shared response, which is then sent
                // as JSON.
                withContext(manager.dispatcher) {
                    val errorMessage =
                        e.message ?: "Something went wrong. Please try again later."
                    val errorResponse = manager.callbackResponse
                    errorResponse.code = "368"
                    errorResponse.message = errorMessage
                    fetchFeaturesCallBack?.onError(manager.gson!!.toJson(manager.callbackResponse))
                }
            }
        }
    }

}
