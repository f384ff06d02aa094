/*
 * A token callback that retries deregistration. Once a token is obtained, it sends deregistration
 * for bankId through a new FunctionalRepository on the main dispatcher, passing the retry flag
 * through. A token failure goes to the SDK's security-error path.
 */
package com.elvevio.tridentity_headless

import android.content.Context
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.functional_repo.FunctionalRepository
import com.elvevio.tridentity_headless.model.CallbackResponse
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class TokenRetryCallback(
    private  val context: Context,
    private val bankId: String,
    private val retry: Boolean,
    private val sdk: HeadlessTridentitySDK
) : TokenCallback {

    override fun onSuccess(event: String) {
        val repo = FunctionalRepository(context, Dispatchers.Main)
        repo.sendDeregistration(bankId, false, null, retry, null)
    }

    override fun onError(error: String) {
        val errorObj = JSONObject(error)
        // Builds a new response object here rather than reusing one passed in.
        val response = CallbackResponse()
        response.code = errorObj.getString("code")
        response.message = errorObj.getString("message")
        sdk.throwErrorOnSecurityIssue(0, response)
    }
}
