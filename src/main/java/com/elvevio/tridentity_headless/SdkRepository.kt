/*
 * Wraps the SDK's backend calls as suspend functions that return raw Retrofit responses, so
 * callers inspect status codes and bodies themselves. Each call builds its endpoint URL from the
 * token-source BaseUrlBuilder, using bankId as the base when one is given. It then creates a fresh
 * NetworkClient and API instance and invokes one endpoint. Nothing is cached between calls, and
 * the repository keeps only the context.
 */
package com.elvevio.tridentity_headless

import android.content.Context
import com.elvevio.tridentity_headless.model.CheckRegistrationRequest
import com.elvevio.tridentity_headless.model.ConsentDetails
import com.elvevio.tridentity_headless.model.ConsentEligibility
import com.elvevio.tridentity_headless.model.ConsentEligibilityRequest
import com.elvevio.tridentity_headless.model.ConsentTnCRequest
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.Features
import com.elvevio.tridentity_headless.model.GetFeaturesRequest
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.model.ResponseObjectConfig
import com.elvevio.tridentity_headless.model.SIBTokenResponseObject
import com.elvevio.tridentity_headless.model.TokenRequestObject
import com.elvevio.tridentity_headless.model.TokenResObject
import com.elvevio.tridentity_headless.network.BaseUrlBuilder
import com.elvevio.tridentity_headless.network.NetworkClient
import retrofit2.Response

class SdkRepository(val context: Context) {
    /**
     * A new NetworkClient is built on every call just to read tokenSourceConfig; the request
     * itself then goes through another new client.
     */
    private fun getNetworkConfig(): BaseUrlBuilder {
        return NetworkClient(context).tokenSourceConfig
    }
    /**
     * The token URL is always built with a null networkBaseUrl, so it does not follow bankId, and
     * the request goes through the API created for the "TOKEN_API" key.
     */
    suspend fun getClientToken(tokenRequestObject: TokenRequestObject, bankId:String? = null): Response<TokenResObject?> {
        val networkConfig = getNetworkConfig()
        val baseUrl = networkConfig.buildUrl(
            "clientToken/generate/token",
            networkBaseUrl = null
        )
        return NetworkClient(context)
            .createApi("TOKEN_API")
            .requestToken(url = baseUrl, tokenReqObj = tokenRequestObject)
    }
    /**
     * Sends the same request to the same URL through the same API as getClientToken, so a retry is
     * simply a second identical call.
     */
    suspend fun getClientTokenRetry(tokenRequestObject: TokenRequestObject, bankId:String? = null): Response<TokenResObject?> {
        val networkConfig = getNetworkConfig()
        val baseUrl = networkConfig.buildUrl(
            "clientToken/generate/token",
            networkBaseUrl = null
        )
        return NetworkClient(context)
            .createApi("TOKEN_API")
            .requestToken(url = baseUrl, tokenReqObj = tokenRequestObject)
    }

    /**
     * Unlike the token calls, the registration status request goes to the base chosen by bankId.
     */
    suspend fun getCustomerStatus(request: CheckRegistrationRequest, bankId:String? = null): Response<DeviceStatus> {
        val networkConfig = getNetworkConfig()
        val baseUrl = networkConfig.buildUrl(
            "customer/v2/checkRegistrationStatus",
            networkBaseUrl = bankId
        )
        return NetworkClient(context).createApi("").checkRegistration(baseUrl,request)
    }

    suspend fun deRegister(clientId: String, customerId: String, bankId:String? = null): Response<ResponseObject> {
        val networkConfig = getNetworkConfig()
        // The positional arguments map to the path and networkBaseUrl, as in the other calls; the
        // device and customer ids are handed to deleteDevice instead of being built into the path.
        val baseUrl = networkConfig.buildUrl("customer/v1",bankId)
        return NetworkClient(context).createApi("").deleteDevice(
            url= baseUrl,
            deviceId = clientId,
            cid = customerId
        )
    }

    suspend fun getFeaturesV2(getFeaturesRequest: GetFeaturesRequest, bankId:String? = null): Response<Features> {
        val networkConfig = getNetworkConfig()
        val baseUrl = networkConfig.buildUrl(
            "client/v2/getFeatures",
            networkBaseUrl = bankId
        )
        return NetworkClient(context).createApi("").fetchFeatures(baseUrl,getFeaturesRequest)
    }

    suspend fun getConsentV2(consentTnCRequest: ConsentTnCRequest, bankId:String? = null): Response<ConsentDetails> {
        val networkConfig = getNetworkConfig()
        val baseUrl = networkConfig.buildUrl(
            "customer/v2/consent-tnc",
            networkBaseUrl = bankId
        )
        return NetworkClient(context).createApi("").submitConsentTnc(baseUrl,consentTnCRequest)
    }

    suspend fun consentEligibilityV2(consentRequest: ConsentEligibilityRequest, consent: Boolean, bankId:String? = null): Response<ConsentEligibility> {
        val networkConfig = getNetworkConfig()
        // When consent is true, the non-SIB eligibility endpoint is paired with
        // checkConsentEligibility; when false, the update-eligibility endpoint is paired with
        // recheckConsentEligibility. The URL and the API method must follow the same flag, so both
        // branches test it.
        val baseUrl = if (consent) {
            networkConfig.buildUrl("customer/v2/non-sib-consent-tnc-update-eligibility", networkBaseUrl = bankId)
        } else
            networkConfig.buildUrl("customer/v2/consent-tnc-update-eligibility", networkBaseUrl = bankId)
        return if (consent)
            NetworkClient(context).createApi("")
                .checkConsentEligibility(url = baseUrl, consentReqObj = consentRequest)
        else
            NetworkClient(context).createApi("")
                .recheckConsentEligibility(url = baseUrl, consentReqObj = consentRequest)
    }

    suspend fun validateToken(
        token: String,
        url: String,
        channelID: String,
    ): Response<SIBTokenResponseObject> {
        // Uses the caller's URL as given instead of building one, and sends it through the
        // client's separate validate-token interface.
        val apiClient = NetworkClient(context).apiInterfaceValidateToken
        return apiClient.fetchSibToken(url, channelID, token)
    }
    suspend fun getSDKConfig(
        clientId: String,
        request: GetFeaturesRequest,
    ): Response<ResponseObjectConfig> {
        // clientId is placed into the path, so an id such as "abc" yields client/v2/sdkConfig/abc
        // under the default base.
        val baseUrl = getNetworkConfig()
            .buildUrl("client/v2/sdkConfig/$clientId", null)
        return NetworkClient(context).createApi("")
            .fetchFeatureConfig(baseUrl, request)
    }

}
