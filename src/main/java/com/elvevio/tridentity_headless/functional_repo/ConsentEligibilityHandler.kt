/*
 * Turns the consent-eligibility HTTP response into the shared callback object on the owning
 * RegistrationRepo, calls the SDK's consent-eligibility callback and records an analytics event.
 * Each status branch fills `owner.callbackResponse` in its own way. One test on the resulting
 * `code` then picks success or error. That test alone sets `resultState` to a failure value, and
 * the event's severity, type and status all come from whether that value contains "fail".
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallBackData
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.ConsentEligibility
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import kotlin.jvm.internal.Ref
import retrofit2.Response

internal class ConsentEligibilityHandler(
    private val owner: RegistrationRepo,
    private val response: Response<*>,
    private val resultState: Ref.ObjectRef<String>,
) {
    suspend operator fun invoke() {
        // Fresh container for the payload; only the 200 branch attaches it, as the callback
        // object's `data`.
        val data = CallBackData()

        when (response.code()) {
            200 -> {
                val responseData = response.body() as ConsentEligibility
                owner.callbackResponse.apply {
                    code = "200"
                    status = "pass"
                    message = response.message()
                    // Inside `apply`, `this.data` is the callback object's field while the bare
                    // `data` is the local container created above.
                    this.data = data.apply { this.consentEligibility = responseData }
                }
            }
            // Only `code` and `message` are written here, so `status` keeps whatever the shared
            // object already held.
            502 -> {
                val responseObject =
                    owner.gson.fromJson(response.errorBody()?.string(), ResponseObject::class.java)
                owner.callbackResponse.apply {
                    code = response.code().toString()
                    message = responseObject.message.toString()
                }
            }
            400 -> {
                val responseObject =
                    owner.gson.fromJson(response.errorBody()?.string(), ResponseObject::class.java)
                owner.callbackResponse.apply {
                    // The code comes from the parsed error body, not the HTTP status, so the
                    // success test below follows whatever code the server put in the body.
                    code = responseObject.code.toString()
                    status = "failure"
                    message = responseObject.message
                }
            }
            else -> {
                // For any other status the HTTP code and reason phrase are used, e.g. 404 Not
                // Found gives code "404" and message "Not Found".
                owner.callbackResponse.apply {
                    code = response.code().toString()
                    message = response.message()
                }
            }
        }

        with(owner.callbackResponse) {
            // Compares the string code, so a 400 whose body carries code 200 would also take the
            // success path.
            if (this.code == "200") {
                HeadlessTridentitySDK.getInstance().checkConsentEligibilityCallBack
                    ?.onSuccess(Gson().toJson(this).toString())
            } else {
                HeadlessTridentitySDK.getInstance().checkConsentEligibilityCallBack
                    ?.onError(Gson().toJson(this).toString())
                // Only failures overwrite `resultState`; on success it keeps the caller's value,
                // which decides the log fields below. For the 404 example it becomes "fail_Not
                // Found".
                resultState.element = "fail_$message"
            }
        }

        // A "fail" substring in `resultState` maps to High, Error and Failure; anything else maps
        // to Low, Info and Success.
        logEvents(
            owner.context,
            "FetchIsTnCUpdated",
            resultState.element,
            owner.prefs.apiKey,
            owner.prefs.uid,
            Gson().toJson(owner.callbackResponse).toString(),
            System.currentTimeMillis().toString(),
            if (resultState.element.contains("fail")) Severity.High.name else Severity.Low.name,
            null,
            if (resultState.element.contains("fail")) EventType.Error.name else EventType.Info.name,
            null,
            if (resultState.element.contains("fail")) Status.Failure.name else Status.Success.name,
            null,
            null
        )
    }
}
