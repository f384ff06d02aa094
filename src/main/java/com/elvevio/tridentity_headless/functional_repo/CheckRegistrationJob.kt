/*
 * Queries the server for a customer's registration status and updates the stored preferences from
 * the reply. It reports the result through the SDK's bindingStatusCallBack, which is nullable, so
 * no callback runs if none is set. A successful HTTP reply is handled in one of three ways,
 * depending on subParam.customerStatus. Every failure is logged with logIntactCheckFailure,
 * together with the caller's tag and the request duration. Exceptions from creating the repository
 * or making the request are not caught here and reach the caller.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.CheckRegistrationRequest
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.util.CODE_311
import com.elvevio.tridentity_headless.util.CustomerPreferenceManager
import com.elvevio.tridentity_headless.util.LoggingUtils
import kotlinx.coroutines.withContext

class CheckRegistrationJob(
    private val service: DeviceRegistrationRepo,
    private val request: CheckRegistrationRequest,
    private val customerId: String?,
    private val tag: String
) {

    suspend fun run() {
        val startTime = System.currentTimeMillis()
        val repository = RepositoryFactory.createTridentRepository(service.context)
        val response = repository.getCustomerStatus(request, customerId)
        val initatedDate = System.currentTimeMillis() - startTime

        withContext(service.dispatcher) {
            if (response.isSuccessful) {

                try {


                    // A null body, or one of another type, makes this cast throw. The catch below
                    // then reports code "311" with the exception message.
                    val customerStatus = response.body() as DeviceStatus
                    // Callbacks receive only the DeviceStatus fields marked with Gson's @Expose,
                    // because fields without the annotation are excluded.
                    val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

                    // This flag is cleared for every successful HTTP reply, before the status is
                    // checked, so all three branches leave it false.
                    service.prefs.tokenValidated = false


                    // On "registration_comm_success", the customer id and both flags are saved and
                    // the binding is stored. All of this happens before onSuccess, so the callback
                    // sees the stored state.
                    if (customerStatus.subParam.customerStatus == "registration_comm_success") {
                        service.prefs.custId = customerStatus.subParam.customerId.toString()
                        service.prefs.bindingStatus = true
                        service.prefs.registered = true


                        service.saveRegisteredDevice(customerStatus)
                        val callback = HeadlessTridentitySDK.getInstance().bindingStatusCallBack
                        callback?.onSuccess(gson.toJson(customerStatus).toString())

                        val data = CustomerPreferenceManager(service.context)
                        data.getCustomerData()
                        service.logIntactCheckSuccess(response, initatedDate, tag)
                    } else if (customerStatus.subParam.customerStatus == "registration_comm_l1_fail"
                        || customerStatus.subParam.customerStatus == "registration_comm_l2_fail") {


                        // Either fail status clears both the binding and registration flags before
                        // onError is called.
                        service.prefs.bindingStatus = false
                        service.prefs.registered = false


                        service.logIntactCheckFailure(
                            LoggingUtils.formatApiResponseData(customerStatus),
                            customerStatus.code,
                            response.code(),
                            initatedDate,
                            tag
                        )

                        val callback = HeadlessTridentitySDK.getInstance().bindingStatusCallBack
                        callback?.onError(gson.toJson(customerStatus).toString())
                    }else{

                        // Any other status leaves bindingStatus and registered as they were, but
                        // it is still logged and reported through onError.
                        service.logIntactCheckFailure(
                            LoggingUtils.formatApiResponseData(customerStatus),
                            customerStatus.code,
                            response.code(),
                            initatedDate,
                            tag
                        )

                        val callback = HeadlessTridentitySDK.getInstance().bindingStatusCallBack
                        callback?.onError(gson.toJson(customerStatus).toString())

                    }

                } catch (e: Exception) {
                    // The plain Gson used for this error response serializes every
                    // CallbackResponse field, without the @Expose filter.
                    val errorResponse = CallbackResponse().apply {
                        code = "311"
                        message = e.message
                    }
                    service.logIntactCheckFailure(LoggingUtils.formatApiResponseData(errorResponse),
                        CODE_311.toInt(), response.code(), initatedDate, tag)
                    val callback = HeadlessTridentitySDK.getInstance().bindingStatusCallBack
                    callback?.onError(Gson().toJson(errorResponse).toString())
                }
            } else {
                // The raw error body is used when present. When the body is missing or cannot be
                // read, the text is built from the status, for example "HTTP 404: Not Found".
                val errorResponse = try {
                    response.errorBody()?.string() ?: "HTTP ${response.code()}: ${response.message()}"
                } catch (e: Exception) {
                    "HTTP ${response.code()}: ${response.message()}"
                }

                // A body that Gson cannot parse leaves errorObj null, and the raw text is used
                // instead.
                val errorObj = try {
                    service.gson.fromJson(errorResponse, ResponseObject::class.java)
                } catch (e: Exception) {
                    null
                }
                // Prefer the code from the parsed error body over the HTTP status
                val errorCode = errorObj?.code ?: response.code()


                service.logIntactCheckFailure(
                    errorResponse.toString(),
                    errorCode,
                    response.code(),
                    initatedDate,
                    tag
                )

                val callback = HeadlessTridentitySDK.getInstance().bindingStatusCallBack
                // The callback receives the parsed object re-serialized when parsing worked, and
                // the raw error text otherwise.
                callback?.onError(errorObj?.let { Gson().toJson(it).toString() } ?: errorResponse.toString())
            }
        }
    }
}
