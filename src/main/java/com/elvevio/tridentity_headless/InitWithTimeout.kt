/*
 * Runs SDK initialisation within a 30-second limit. It waits for any pending configuration, logs
 * the start, then runs checkSecurity on Dispatchers.Default alongside awaitTokenValidation.
 * performPostSecurityAction runs only when both return true. A timeout becomes a "310" response
 * passed to throwErrorOnSecurityIssue, coroutine cancellation is rethrown, and any other exception
 * goes to configStatusCallback.
 */
package com.elvevio.tridentity_headless

import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout

suspend fun HeadlessTridentitySDK.initWithTimeout(checkType: Int, jsonObject: JsonObject) {
    try {
        // Waiting for the config and both async jobs all count against the same 30000 ms. Going
        // over it cancels them and ends in the TimeoutCancellationException branch.
        withTimeout(30000L) {
            // A null configDeferred means there is no config load to wait for, so this step is
            // skipped.
            configDeferred?.await()
            logEvents(
                context,
                "Config", "init_params", preferenceHelper.apiKey, preferenceHelper.uid, jsonObject.toString(),
                System.currentTimeMillis().toString(), Severity.Low.name, null, EventType.Info.name, null,
                Status.Initiated.name, null, null
            )
            // coroutineScope makes sure both child jobs have finished or been cancelled before
            // withTimeout returns.
            coroutineScope {
                val deviceRegistered = async(Dispatchers.Default) {
                    checkSecurity(checkType)
                }
                val tokenValidated = async {
                    awaitTokenValidation(checkType, jsonObject)
                }
                // A failed security check stops here: token validation is cancelled and no action
                // runs, with nothing reported from this function.
                if (!deviceRegistered.await()) {
                    tokenValidated.cancel()
                    return@coroutineScope
                }
                // This is reached only after the security check passed. A false validation result
                // ends the call without any further action.
                if (tokenValidated.await()) {
                    performPostSecurityAction(checkType, jsonObject)
                }
            }
        }
    } catch (e: TimeoutCancellationException) {
        val callbackResponse = CallbackResponse()
        callbackResponse.code = "310"
        callbackResponse.message = "Please try again later"
        throwErrorOnSecurityIssue(checkType, callbackResponse)
    } catch (ce: CancellationException) {
        // TimeoutCancellationException is a subclass of CancellationException, so its catch must
        // come first. Other cancellations are rethrown so they propagate instead of reaching the
        // generic handler.
        throw ce
    } catch (e: Exception) {
        e.message
        notifyCallbackException(configStatusCallback, e)
    }
}
