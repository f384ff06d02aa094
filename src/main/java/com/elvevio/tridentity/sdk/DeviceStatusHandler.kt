/*
 * Routes a device-status reply. Codes 200, 204, 206 and 207 count as a finished registration, and
 * any other code restarts registration based on the customer status. Statuses left partway through
 * SIM binding or registration keep the returned customer id. A missing customer, or a failed or
 * deregistered one, starts over with an empty id.
 */
package com.elvevio.tridentity.sdk

import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity_headless.model.DeviceStatus

internal class DeviceStatusHandler(
    private val sdk: BaseTridentSDK,
    private val activity: AppCompatActivity,
) : (DeviceStatus) -> Unit {

    override fun invoke(deviceStatus: DeviceStatus) {
        when (deviceStatus.code) {
            // Any of these codes hands the activity and the status to successfulRegistration.
            200, 206, 207, 204 -> {
                sdk.run {
                    successfulRegistration(activity, deviceStatus)
                }
            }


            else -> {
                sdk.run {
                    // The branches are checked in order. A "Customer not found !!!" message with
                    // status "registration_init" takes the first branch and keeps the id. If no
                    // branch matches, nothing happens and no registration starts.
                    when {
                        // Registration left unfinished: continue with the known customer id
                        deviceStatus.subParam?.customerStatus == "sim_binding_init" ||
                                deviceStatus.subParam?.customerStatus == "registration_init" ||
                                deviceStatus.subParam?.customerStatus == "sim_binding_sms_dlvrd_fail" ||
                                deviceStatus.subParam?.customerStatus == "sim_binding_token_dlvrd_fail" ||
                                deviceStatus.subParam?.customerStatus == "sim_binding_token_eval_fail" ||
                                deviceStatus.subParam?.customerStatus == "sim_binding_token_dlvrd" -> {
                            // subParam is non-null here because one of its status values matched.
                            mViewModel.customerInfo.custId = deviceStatus.subParam?.customerId!!
                            mRegisterUser()
                        }

                        // No usable registration: register again without a customer id
                        deviceStatus.message == "Customer not found !!!" ||
                                deviceStatus.subParam?.customerStatus == "unused" ||
                                deviceStatus.subParam?.customerStatus == "registration_eval_fail" ||
                                deviceStatus.subParam?.customerStatus == "deregistration_comm_success" ||
                                deviceStatus.subParam?.customerStatus == "deregistration_comm_l1_fail" ||
                                deviceStatus.subParam?.customerStatus == "deregistration_comm_l2_fail" -> {
                            // The empty custId makes mRegisterUser run without a known customer.
                            mViewModel.customerInfo.custId = ""
                            mRegisterUser()
                        }
                    }
                }
            }
        }

    }
}
