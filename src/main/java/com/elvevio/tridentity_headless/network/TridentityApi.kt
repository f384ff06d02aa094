/*
 * Declares the Retrofit endpoints the SDK calls, each taking its target through @Url, so an
 * absolute URL replaces the Retrofit base and a relative one resolves against it.
 * ApiServiceFactory turns the interface into a proxy that maps each method to one HTTP request.
 * Suspend methods return Response, so a non-2xx status does not throw. Callers check isSuccessful
 * and read errorBody, since body() is null on errors; transport failures still throw.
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

interface TridentityApi {

    /**
     * @param url The full endpoint URL
     */
    @POST
    suspend fun requestToken(
        @Url url: String,
        @Body request: TokenRequestObject
    ): Response<TokenResObject>

    /**
     * Non-suspending twin of requestToken. Nothing is sent until the caller runs execute() or
     * enqueue(), and a Call runs only once, so a retry needs clone().
     */
    @POST
    fun requestTokenCall(@Url url: String, @Body request: TokenRequestObject): Call<TokenResObject>

    @POST
    suspend fun fetchFeatureConfig(
        @Url url: String,
        @Body request: GetFeaturesRequest
    ): Response<ResponseObjectConfig>

    /**
     * Sends the same GetFeaturesRequest as fetchFeatureConfig but parses the reply as Features;
     * only the passed url selects which endpoint answers.
     */
    @POST
    suspend fun fetchFeatures(
        @Url url: String,
        @Body getFeaturesRequest: GetFeaturesRequest
    ): Response<Features>

    @POST
    suspend fun submitConsentTnc(
        @Url url: String,
        @Body consentTnCRequest: ConsentTnCRequest
    ): Response<ConsentDetails>

    @POST
    suspend fun checkConsentEligibility(
        @Url url: String,
        @Body consentRequest: ConsentEligibilityRequest
    ): Response<ConsentEligibility>

    /**
     * Same signature as checkConsentEligibility; the two differ only by the url the caller
     * supplies.
     */
    @POST
    suspend fun recheckConsentEligibility(
        @Url url: String,
        @Body consentRequest: ConsentEligibilityRequest
    ): Response<ConsentEligibility>

    /**
     * A Content-Type declared here overrides the media type the converter gives the body, so the
     * JSON goes out with charset=UTF-8.
     */
    @Headers("Accept:application/json", "Content-Type: application/json; charset=UTF-8")
    @POST
    suspend fun checkRegistration(
        @Url url: String,
        @Body request: CheckRegistrationRequest
    ): Response<DeviceStatus>

    /**
     * The body type is nullable, so body() can be null even on success, for example on a 204
     * reply.
     */
    @Headers("Accept:application/json", "Content-Type: application/json; charset=UTF-8")
    @POST
    suspend fun registerDevice(
        @Url url: String,
        @Body deviceInfo: DeviceRegistration
    ): Response<ResponseObjectDevice?>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @PUT
    suspend fun updateDevice(
        @Url url: String,
        @Body deviceInfo: DeviceRegistration
    ): Response<ResponseObjectDevice?>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @PUT
    suspend fun updateStatus(
        @Url url: String,
        @Body updateStatus: UpdateStatus
    ): Response<ResponseObject?>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @PUT
    suspend fun updateTxnStatus(
        @Url url: String,
        @Body updateTxnStatusRequest: UpdateTxnStatusRequest
    ): Response<TransactionStatus?>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun postUserAction(
        @Url url: String,
        @Body body: UpdateUserActionRequest
    ): Response<ResponseBody>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun fetchTxnHistory(
        @Url url: String,
        @Body getTxnHistoryRequest: GetTxnHistoryRequest
    ): Response<TransactionHistory?>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @GET
    suspend fun downloadResource(@Url url: String): Response<ResponseBody>

    /**
     * Deregistration is a POST with a JSON body, unlike deleteDevice, which uses DELETE with a
     * header and a query value.
     */
    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun deregisterDevice(
        @Url url: String,
        @Body deregisterDeviceRequest: DeregisterDeviceRequest
    ): Response<ResponseObject?>

    /**
     * The third argument is appended to url as the query parameter customerId, and clientId goes
     * as a request header; no body is sent.
     */
    @Headers("Content-Type:application/json; charset=UTF-8")
    @DELETE
    suspend fun deleteDevice(
        @Url url: String,
        @Header("clientId") clientId: String,
        @Query("customerId") deviceId: String // Query Param
    ): Response<ResponseObject?>

    @Headers("Content-Type:application/json; charset=UTF-8")
    @POST
    suspend fun fetchSibToken(
        @Url url: String, // Pass full dynamic path here
        @Header("channel") channelId: String,
        @Header("partner-session-token") token: String
    ): Response<SIBTokenResponseObject>
}
