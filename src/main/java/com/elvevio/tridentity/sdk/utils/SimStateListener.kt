/*
 * Watches SIM state broadcasts and, once the SIM reports LOADED, compares the active subscriptions
 * with the subscription id and slot saved in preferences. A single active SIM is matched by id
 * alone; with several, any entry that matches both id and slot keeps the binding. On a mismatch
 * the code clears the binding and registered flags and asks the headless SDK to deregister. On the
 * multi-SIM path it also drops all banks for the customer through deregisterOnSimMove.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.util.CustomerPreferenceManager
import com.elvevio.tridentity_headless.util.IPreferenceHelper
import com.elvevio.tridentity_headless.util.NoOpDeregCallback
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.SimReceiverListener

class SimStateListener:BroadcastReceiver() {

    private val tag = "SimStateListener"
    /**
     * Set only in the multi-SIM mismatch branch and held per instance, so it stops repeat
     * deregistration only for broadcasts to the same receiver object; the single-SIM branch never
     * checks it.
     */
    var deregistered :Boolean = false


    companion object{
        // The listener is not retained; setting it has no effect
        fun setSimReceiverListener(simReceiverListener0: SimReceiverListener?) {
        }

        fun getSimReceiverListener(): SimReceiverListener? = null

        /**
         * Reads the customer and bank ids from the SDK config, marks every bank of that customer
         * deregistered with the given code and reason, then removes the configured bank from the
         * customer.
         */
        fun deregisterOnSimMove(context: Context) {
            val customerId=HeadlessTridentitySDK.instance.configParams.customerId.toString()
            val bankId=HeadlessTridentitySDK.instance.configParams.bankId.toString()
            val iPreferenceHelper = CustomerPreferenceManager(context)
            iPreferenceHelper.deregisterAllBanks(customerId,"12","Device deregistered due to sim movement detection")
            iPreferenceHelper.removeBankFromCustomer(bankId)
        }
    }

    private val extraKey = "ss"
    private val extraValueLoaded = "LOADED"
    override
    fun onReceive(context: Context, intent: Intent) {
        val preferencesHelper: IPreferenceHelper = PrefsUtil(context)
        // The intent must carry extras, or this throws a NullPointerException.
        val extras = intent.extras!!
        val mState = extras.getString(extraKey)
        Log.i(tag, "SIM_STATE" + mState)

        // Any other state, or a missing extra, leaves everything unchanged.
        if (mState == extraValueLoaded) {
            val activeSubscriptions= SimUtils.getActiveSubscriptionInfoList(context)
            // A null or empty subscription list also ends here without deregistering.
            if(activeSubscriptions!=null && activeSubscriptions.size>=1){
                if (activeSubscriptions?.size==1) {
                    //currently only one sim, to check its with same sim or other
                   if (activeSubscriptions[0].subscriptionId==preferencesHelper.getSubscriptionId()){
                       Log.i(tag,activeSubscriptions[0].subscriptionId.toString()+"SIM_ID: " + preferencesHelper.getSubscriptionId())
                   }else{
                       //its other sim, hence deregister
                       Log.i(tag,activeSubscriptions[0].subscriptionId.toString()+"SIM_ID: " + preferencesHelper.getSubscriptionId())
                       // Flags are cleared before the SDK call, whose result goes to a no-op
                       // callback.
                       preferencesHelper.setBindingStatus(false)
                       preferencesHelper.setRegistered(false)
                       var sdk = HeadlessTridentitySDK.instance
                       sdk?.deRegistration(context,"Device deregistered due to sim movement detection", responseCallback = NoOpDeregCallback())
                   }
                }else{
                    // Every entry is checked, and one needs both id and slot to
                    // match. Example: saved id 5, slot 1, list [(3,0),(5,1)] matches the second
                    // entry, so nothing happens.
                    if (activeSubscriptions[0].subscriptionId==preferencesHelper.getSubscriptionId() && activeSubscriptions[0].simSlotIndex==preferencesHelper.getSIMIndex()) {
                        Log.i(tag,"subscriptionInfo"+activeSubscriptions[0].subscriptionId.toString()+"SIM_ID: " + preferencesHelper.getSubscriptionId()+
                            " slotIndex: "+ activeSubscriptions[0].simSlotIndex+ "  savedIdex: "+preferencesHelper.getSIMIndex())
                    }else if(activeSubscriptions.drop(1).any { it.subscriptionId==preferencesHelper.getSubscriptionId() && it.simSlotIndex==preferencesHelper.getSIMIndex() }) {
                        Log.i(tag,activeSubscriptions[1].subscriptionId.toString()+"SIM_ID: " + preferencesHelper.getSubscriptionId()+
                                " slotIndex: "+ activeSubscriptions[1].simSlotIndex+ " savedIdex:  "+preferencesHelper.getSIMIndex())
                    }else{
                        Log.i(tag,"SIM_ID: " + preferencesHelper.getSubscriptionId()+" savedIdex:  " +preferencesHelper.getSIMIndex())
                        if(!deregistered) {
                            preferencesHelper.setBindingStatus(false)
                            preferencesHelper.setRegistered(false)
                            deregistered = true
                            var sdk = HeadlessTridentitySDK.instance
                            sdk?.deRegistration(context,"Device deregistered due to sim movement detection", responseCallback = NoOpDeregCallback())
                            // Runs after the SDK call, adding the bank cleanup that the single-SIM
                            // branch skips.
                            deregisterOnSimMove(context)
                        }
                    }
                }
            }
        }
    }
}
