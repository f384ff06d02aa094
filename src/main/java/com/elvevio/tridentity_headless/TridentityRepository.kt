/*
 * Wraps the device and customer registration endpoints. Each suspend method turns a path plus an
 * optional bankId into a URL with NetworkClient's base URL builder, sends the given body, and
 * returns the unparsed Retrofit Response for the caller to check. Registration, status check,
 * status update and deregistration use POST; only updateDeviceDTO uses PUT.
 */
package com.elvevio.tridentity_headless

import android.content.Context
import com.elvevio.tridentity_headless.model.CheckRegistrationRequest
import com.elvevio.tridentity_headless.model.DeregisterDeviceRequest
import com.elvevio.tridentity_headless.model.DeviceRegistration
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import com.elvevio.tridentity_headless.model.UpdateStatus
import com.elvevio.tridentity_headless.network.NetworkClient
import retrofit2.Response

class TridentityRepository(val context: Context) {

    suspend fun getCustomerStatus(
        request: CheckRegistrationRequest,
        bankId: String? = null
    ): Response<DeviceStatus> {
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("customer/v2/checkRegistrationStatus",bankId)
        // createApi receives an empty string in every method of this class.
        return NetworkClient(context).createApi("").post(url, request)
    }

    suspend fun mRegister(
        deviceInfo: DeviceRegistration,bankId: String? = null
    ): Response<ResponseObjectDevice> {
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("device/v2/registerCustomer",bankId)
        return NetworkClient(context).createApi("").post(url, deviceInfo)
    }

    suspend fun updateDeviceDTO(
        deviceInfo: DeviceRegistration,
        bankId: String? = null
    ): Response<ResponseObjectDevice> {
        // updateDeviceDTO and updateDeviceStatus use the same path, device/v2/updateCustomer. They
        // differ by HTTP method and body: PUT with a DeviceRegistration here, POST with an
        // UpdateStatus below.
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("device/v2/updateCustomer",bankId)
        return NetworkClient(context).createApi("").put(url, deviceInfo)
    }

    suspend fun updateDeviceStatus(
        updateStatus: UpdateStatus,
        bankId: String? = null
    ): Response<ResponseObject> {
        // Uses the same path as updateDeviceDTO but with POST, and returns ResponseObject instead
        // of ResponseObjectDevice.
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("device/v2/updateCustomer",bankId)
        return NetworkClient(context).createApi("").post(url, updateStatus)
    }

    suspend fun deRegisterDevice(
        deregisterDeviceRequest: DeregisterDeviceRequest,bankId: String? = null
    ): Response<ResponseObject> {
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("device/v2/deregisterCustomer",bankId)

        return NetworkClient(context).createApi("").post(url, deregisterDeviceRequest)
    }
}
