package com.elvevio.tridentity.sdk.utils

import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.AnalyticsIds
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.SIMCard
import com.elvevio.tridentity_headless.util.CODE_311
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.logEvents

/**
 * Callback that receives the list of [SIMCard]s detected on the device.
 *
 * Handles three scenarios based on SIM count and binding type:
 * - **0 SIMs** — shows failure dialog ("Sim Not Found"), notifies error callback.
 * - **1 SIM or bindingType "01"** — selects the first SIM, logs that the SIM selection
 *   screen is skipped, and passes the list to the UI callback of [SimBindingManager].
 * - **otherwise** — passes the list to the UI callback of [SimBindingManager] for SIM selection.
 *
 * Logs an analytics event for every scenario.
 *
 * @param simBindingManager SimBindingManager instance this callback delegates UI and logging to.
 */
class SimCardsFetchedHandler(val simBindingManager: SimBindingManager) : (ArrayList<SIMCard>) -> Unit {
    /**
     * Handles the detected [simCards] list based on its size and the configured binding type.
     *
     * @param simCards List of detected SIM cards.
     */
    override fun invoke(simCards: ArrayList<SIMCard>) {
        // The list is stored on the manager in every branch, including the empty one.
        if (simCards.size == 0) {
            simBindingManager.simCards=simCards
            simBindingManager.logSimSelection("no_sim_on_device", JsonObject().toString())
            val title = "Sim Not Found"
            val message = "We couldn't find Sim. Please insert sim and try again."
            DialogHelper.showFailureDialog(title, message, simBindingManager.activity)
            TridentitySDK.getInstance().registrationStatusCallback?.onError(390, "Please Insert SIM and try again")
            LoggingUtils.logCleverTapEvent(simBindingManager.context, "TDY_MERCHANT_CALLBACK", "api_failed")
        }
        else if (simCards.size == 1 || HeadlessTridentitySDK.getInstance().bindingType.equals("01")) {
            simBindingManager.simCards=simCards
            // The first SIM's subscriptionId becomes the one used for binding.
            simBindingManager.subscriptionId = simCards[0].subscriptionId

            // Unlike the other events, the duration field here holds the absolute current time,
            // not the time elapsed since startTime.
            logEvents(simBindingManager.context,"Registration","sim_selection_screen_skipped", simBindingManager.preferenceHelper.getApiKey(),simBindingManager.preferenceHelper.getUID(), AnalyticsIds.sessionId(),
                System.currentTimeMillis().toString(),"High",null, EventType.Info.name,null,"Success",mapOf("matched_sim_slot" to simCards[0].id,
                    "matched_sim_operator" to (simCards[0].displayName ?: ""),
                    "acs_number_last_4" to ((HeadlessTridentitySDK.getInstance().configParams.acsTxnId)?.takeLast(4)?:""),
                    "matched_phone_number" to simBindingManager.maskPhoneNumber(simCards[0].subscriptionId)),null
            )

            // The spinner is shown only outside overlay mode.
            if(SdkConfigHolder.deviceBindingUI !="overlay"){
                simBindingManager.progress.show()
                }
            try {
                // If the activity is finishing, the UI is skipped and error 311 is reported
                // instead.
                if (!simBindingManager.activity.isFinishing) {
                        // Comparing with true makes a null enableDeviceBinding count as disabled.
                        if(SdkConfigHolder.enableDeviceBinding==true){
                        simBindingManager.bottomSheetCallbacks.showUI(simCards)
                        }
                }
                else {
                    TridentitySDK.getInstance().registrationStatusCallback?.onError(CODE_311.toInt(), "Unable to initialize SDK. Please try again later")
                    LoggingUtils.logCleverTapEvent(simBindingManager.context, "TDY_MERCHANT_CALLBACK", "api_failed")

                }


            } catch (e: Exception) {
                e.message
                // On any exception the activity is finished and 311 is reported with the exception
                // message.
                if (!simBindingManager.activity.isFinishing) {
                    simBindingManager.activity.finish()
                }
               TridentitySDK.getInstance().registrationStatusCallback?.onError(CODE_311.toInt(), e.message.toString())
                LoggingUtils.logCleverTapEvent(simBindingManager.context, "TDY_MERCHANT_CALLBACK", "api_failed")
            }

        } else {
            simBindingManager.simCards=simCards
            // Comparing with true makes a null enableDeviceBinding count as disabled.
            if(SdkConfigHolder.enableDeviceBinding==true) {
                simBindingManager.bottomSheetCallbacks.showUI(simCards)
            }

        }

        // This is logged after every branch, including the no-SIM case.
        logEvents(simBindingManager.context, "SIM_Binding", "SIM_Cards_Fetched", simBindingManager.preferenceHelper.getApiKey(),simBindingManager.preferenceHelper.getUID(), AnalyticsIds.sessionId(),
            (System.currentTimeMillis() - simBindingManager.startTime).toString(), "Low", null, EventType.Info.name,null,"Success",null, null
        )
    }
}
