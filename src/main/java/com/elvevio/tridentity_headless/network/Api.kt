/*
 * Declares the Retrofit endpoints the SDK calls: token, config and features, consent eligibility,
 * device registration and status, transaction status and history, user actions, device removal and
 * a partner session token. Every method takes its address through @Url, so the caller picks the
 * full or relative path, and Retrofit resolves a relative one against the builder's base URL. The
 * suspend methods return a Response wrapper, so the caller must check the HTTP status and read any
 * error body. Proxies of this interface are built in NetworkClient, either from its own builder or
 * from DefaultRetrofitFactory's.
 */
package com.elvevio.tridentity_headless.network

import com.elvevio.tridentity_headless.model.CheckRegistrationRequest
import com.elvevio.tridentity_headless.model.ConsentDetails
import com.elvevio.tridentity_headless.model.ConsentEligibility
import com.elvevio.tridentity_headless.model.ConsentEligibilityRequest
import com.elvevio.tridentity_headless.model.ConsentTnCRequest
import com.elvevio.tridentity_headless.model.DeregisterDeviceRequest
import com.elvevio.tridentity_headless.model.DeviceRegistration
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.Features
import com.elvevio.tridentity_headless.model.GetFeaturesRequest
import com.elvevio.tridentity_headless.model.GetTxnHistoryRequest
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.model.ResponseObjectConfig
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import com.elvevio.tridentity_headless.model.SIBTokenResponseObject
import com.elvevio.tridentity_headless.model.TokenRequestObject
import com.elvevio.tridentity_headless.model.TokenResObject
import com.elvevio.tridentity_headless.model.TransactionHistory
import com.elvevio.tridentity_headless.model.TransactionStatus
import com.elvevio.tridentity_headless.model.UpdateStatus
import com.elvevio.tridentity_headless.model.UpdateTxnStatusRequest
import com.elvevio.tridentity_headless.model.UpdateUserActionRequest

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Bodies are sent and parsed as JSON through the Gson converter that both builders register.
 */
interface Api {

    @POST
    suspend fun requestToken(@Url url: String, @Body tokenReqObj: TokenRequestObject): Response<TokenResObject?>

    /**
     * Returns an unexecuted Call that the caller runs with execute or enqueue. Unlike
     * requestToken, it can be used outside a coroutine.
     */
    @POST
    fun requestTokenCall(@Url url: String, @Body request: TokenRequestObject): Call<TokenResObject>

    @POST
    suspend fun fetchConfig(@Url url: String, @Body request: GetFeaturesRequest): Response<ResponseObjectConfig>

    @POST
    suspend fun fetchFeatureConfig(@Url url: String, @Body request: GetFeaturesRequest): Response<ResponseObjectConfig>

    @POST
    suspend fun fetchFeatures(@Url url: String, @Body getFeaturesRequest: GetFeaturesRequest): Response<Features>

    /**
     * It has the same signature as checkConsentEligibility. The two differ only in the URL the
     * caller passes.
     */
    @POST
    suspend fun fetchConsentEligibility(
        @Url url: String,
        @Body consentRequest: ConsentEligibilityRequest
    ): Response<ConsentEligibility>

    @POST
    suspend fun checkConsentEligibility(
        @Url url: String,
        @Body consentReqObj: ConsentEligibilityRequest
    ): Response<ConsentEligibility>

    @POST
    suspend fun recheckConsentEligibility(
        @Url url: String,
        @Body consentReqObj: ConsentEligibilityRequest
    ): Response<ConsentEligibility>

    @POST
    suspend fun submitConsentTnc(
        @Url url: String,
        @Body consentTnCRequest: ConsentTnCRequest
    ): Response<ConsentDetails>

    /**
     * Only this method and registerDevice also ask for a JSON reply through Accept.
     */
    @Headers("Accept:application/json", "Content-Type: application/json; charset=UTF-8")
    @POST
    suspend fun checkRegistration(
        @Url url: String,
        @Body request: CheckRegistrationRequest
    ): Response<DeviceStatus>

    @Headers("Accept:application/json", "Content-Type: application/json; charset=UTF-8")
    @POST
    suspend fun registerDevice(
        @Url url: String,
        @Body deviceInfo: DeviceRegistration
    ): Response<ResponseObjectDevice>

    /**
     * It sends the same DeviceRegistration body as registerDevice, but as a PUT.
     */
    @Headers("Content-Type:application/json; charset=UTF-8")
    @PUT
    suspend fun updateDevice(
        @Url url: String,
        @Body deviceInfo: DeviceRegistration
    ): Response<ResponseObjectDevice>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @PUT
    suspend fun updateDeviceStatus(
        @Url url: String,
        @Body updateStatus: UpdateStatus
    ): Response<ResponseObject>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @PUT
    suspend fun updateTxnStatus(
        @Url url: String,
        @Body updateTxnStatusRequest: UpdateTxnStatusRequest
    ): Response<TransactionStatus>

    /**
     * The reply is left unparsed as a ResponseBody, so the caller owns it and must close it after
     * reading.
     */
    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun updateUserAction(
        @Url url: String,
        @Body body: UpdateUserActionRequest
    ): Response<ResponseBody>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun fetchTxnHistory(
        @Url url: String,
        @Body getTxnHistoryRequest: GetTxnHistoryRequest
    ): Response<TransactionHistory>

    /**
     * It returns the body of any GET address as-is, without converting it.
     */
    @Headers("Content-Type:application/json; charset=UTF-8")
    @GET
    suspend fun fetchRaw(
        @Url url: String
    ): Response<ResponseBody>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun deregisterDevice(
        @Url url: String,
        @Body deregisterDeviceRequest: DeregisterDeviceRequest
    ): Response<ResponseObject>

    /**
     * The deviceId argument goes out as the customerId query parameter, and cid goes out as the
     * clientId request header.
     */
    @Headers("Content-Type:application/json; charset=UTF-8")
    @DELETE
    suspend fun deleteDevice(
        @Url url: String,
        @Header("clientId") cid: String,
        @Query("customerId") deviceId: String
    ): Response<ResponseObject>

    /**
     * It has no body. Both inputs travel as the channel and partner-session-token headers.
     */
    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun fetchSibToken(
        @Url url: String,
        @Header("channel") channelId: String,
        @Header("partner-session-token") token: String
    ): Response<SIBTokenResponseObject>

    /*
     * post, put and get as TridentityRepository and TransactionRepository call them: the body
     * type picks the reply type, and the caller passes the full endpoint.
     */
    @Headers("Accept:application/json", "Content-Type: application/json; charset=UTF-8")
    @POST
    suspend fun post(@Url url: String, @Body request: CheckRegistrationRequest): Response<DeviceStatus>

    @Headers("Accept:application/json", "Content-Type: application/json; charset=UTF-8")
    @POST
    suspend fun post(@Url url: String, @Body deviceInfo: DeviceRegistration): Response<ResponseObjectDevice>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @PUT
    suspend fun put(@Url url: String, @Body deviceInfo: DeviceRegistration): Response<ResponseObjectDevice>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun post(@Url url: String, @Body updateStatus: UpdateStatus): Response<ResponseObject>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun post(@Url url: String, @Body deregisterDeviceRequest: DeregisterDeviceRequest): Response<ResponseObject>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun post(@Url url: String, @Body updateTxnStatusRequest: UpdateTxnStatusRequest): Response<TransactionStatus>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun post(@Url url: String, @Body body: UpdateUserActionRequest): Response<ResponseBody>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun post(@Url url: String, @Body getTxnHistoryRequest: GetTxnHistoryRequest): Response<TransactionHistory>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @GET
    suspend fun get(@Url url: String): Response<ResponseBody>
}
