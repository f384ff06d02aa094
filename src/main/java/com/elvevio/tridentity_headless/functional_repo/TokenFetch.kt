/*
 * Requests a client token by building a TokenRequestObject from the stored API key and a public
 * key from EcKeyProvider. It logs the request's URL, headers and body before sending it with the
 * configured bank id. The response, or any exception, is handed to the owning RegistrationRepo on
 * that repo's dispatcher. Either way the same TokenCallback is passed on, so the owner answers the
 * caller.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.encryption.EcKeyProvider
import com.elvevio.tridentity_headless.model.TokenRequestObject
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.util.LoggingUtils
import kotlinx.coroutines.withContext

/** Requests a client token and hands the response, or the failure, to the owner's dispatcher. */
internal class TokenFetch(
    private val owner: RegistrationRepo,
    private val callback: TokenCallback,
) {

    suspend operator fun invoke() {
        try {
            val encPublicKey = EcKeyProvider.getPublicKey(2)
            val repository = RepositoryFactory.createSdkRepository(owner.context)
            val tokenRequestObject = TokenRequestObject(
                owner.prefs.apiKey, "TRIDENTITY-APP", encPublicKey, "en"
            )
            val mid = HeadlessTridentitySDK.getInstance().configParams.bankId

            val networkClient = NetworkClient(owner.context)
            // Reading `value` initialises the lazy token source on first use; the URL is only
            // logged here, not passed to the request.
            val clientTokenUrl = networkClient.tokenSourceLazy.value.buildUrl("clientToken/generate/token", null)
            owner.logClientTokenEvent(
                "init_params",
                LoggingUtils.formatApiInitData(
                    clientTokenUrl,
                    LoggingUtils.commonApiHeaders(owner.context),
                    owner.gson.toJson(tokenRequestObject)
                )
            )

            // A non-2xx status does not throw here; the Response is forwarded as-is and the owner
            // decides how to treat it.
            val response = repository.getClientToken(tokenRequestObject, mid)
            // Response handling runs on the owner's dispatcher rather than the caller's context.
            withContext(owner.dispatcher) {
                owner.processTokenResponse(response, callback)
            }
        } catch (e: Exception) {
            withContext(owner.dispatcher) {
                owner.processTokenFailure(e, callback)
            }
        }
    }
}
