/*
 * Holds the key names shared by the push payload map, the broadcast bundle and the broadcast
 * action. This lets NotificationHelper write the same keys that NotificationReceiver reads.
 */
package com.elvevio.tridentity.sdk.fcm

class NotificationConstants {

    companion object {

        val action: String = "action"
        val detail: String = "detail"
        val expireTime: String = "expireTime"
        val txnTime: String = "txnTime"
        val txnId: String = "txnId"
        val title: String = "title"
        val authType: String = "authType"
        val amount: String = "amount"
        val merchantName: String = "merchantName"
        /**
         * Broadcast action; NotificationReceiver ignores intents that carry any other action.
         */
        val customNotificationAction: String = "tridentity.CUSTOM_NOTIFICATION_ACTION"
        val status: String = "status"
        /**
         * The action value is compared with this case-insensitively to decide whether a
         * notification is shown.
         */
        val txnAuth: String = "txnAuth"
        val buildNotification: String = "buildNotification"
        val data: String = "data"
    }
}
