/*
 * Receives the in-app broadcast from NotificationHelper and checks that all ten string fields are
 * present. It then passes the raw payload map to the SDK's transaction callback. getInstance
 * stores the FcmMarker in a companion field, and every receiver instance shares that field.
 */
package com.elvevio.tridentity.sdk.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.model.Notifications

class NotificationReceiver : BroadcastReceiver() {

    companion object {

        /**
         * Kept in the companion, so it outlives any single receiver, and each getInstance call
         * overwrites it.
         */
        var receiveRequest: FcmMarker? = null

        fun getInstance(receiveRequest: FcmMarker): NotificationReceiver {
            this.receiveRequest = receiveRequest
            return NotificationReceiver()
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val bundle = intent?.extras

        // Intents with another action, or with no extras, are ignored without logging.
        if (intent?.action == NotificationConstants.customNotificationAction && bundle != null) {
            val txnId: String? = bundle.getString(NotificationConstants.txnId)
            val title: String? = bundle.getString(NotificationConstants.title)
            val detail: String? = bundle.getString(NotificationConstants.detail)
            val status: String? = bundle.getString(NotificationConstants.status)
            val merchantName: String? = bundle.getString(NotificationConstants.merchantName)
            val amount: String? = bundle.getString(NotificationConstants.amount)
            val authType: String? = bundle.getString(NotificationConstants.authType)
            val txnTime: String? = bundle.getString(NotificationConstants.txnTime)
            val expireTime: String? = bundle.getString(NotificationConstants.expireTime)
            val action: String? = bundle.getString(NotificationConstants.action)

            // Any absent key makes !! throw. The catch logs the exception, so the receiver
            // never crashes on a partial message and hands on only a complete one: its data map
            // goes to the transaction callback.
            try{
                Notifications(txnId!!, title!!, detail!!, status!!, merchantName!!, amount!!, authType!!, txnTime!!, expireTime!!, action!!)
                @Suppress("UNCHECKED_CAST")
                TridentitySDK.getInstance().updateTransactionCallback?.onNotificationClick(
                    bundle.getSerializable(NotificationConstants.data) as Map<String, String>)
            } catch (e: Exception){
                Log.w("NotificationReceiver", "Notification click handling failed", e)
            }
        }
    }
}
