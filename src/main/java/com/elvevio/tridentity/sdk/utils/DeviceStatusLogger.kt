package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity.sdk.SdkFlags
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.logEvents

/**
 * Callback that receives the [DeviceStatus] of the SIM binding.
 *
 * Forwards the status to [SimBindingCallback] (in overlay mode only while
 * [SdkFlags.isDisabled] is false) and logs an analytics event in all cases.
 *
 * @param simBindingManager Manager instance to delegate status handling and logging to.
 */
class DeviceStatusLogger(private val simBindingManager: SimBindingManager) : (DeviceStatus) -> Unit {

    /**
     * Handles the [deviceStatus] result: forwards it to the manager and logs an analytics event.
     *
     * @param deviceStatus The binding status result from the SDK.
     */
    override fun invoke(deviceStatus: DeviceStatus) {
        // In overlay mode the status is dropped while SdkFlags.isDisabled is true. Every other
        // mode forwards it unconditionally.
        if(SdkConfigHolder.deviceBindingUI=="overlay"){
            if(!SdkFlags.isDisabled) {
                SimBindingCallback(simBindingManager)(deviceStatus)
            }
        }else{
            SimBindingCallback(simBindingManager)(deviceStatus)
        }

        // This is logged even when handling was skipped above. The duration field is the time
        // elapsed since simBindingManager.startTime.
        logEvents(simBindingManager.context,"SIM_Binding","api_success", simBindingManager.preferenceHelper.getApiKey(),simBindingManager.preferenceHelper.getUID(), deviceStatus.toString(),
            (System.currentTimeMillis() - simBindingManager.startTime).toString(),"Low",null, EventType.Info.name,null,"Success",null,null)

    }
}
