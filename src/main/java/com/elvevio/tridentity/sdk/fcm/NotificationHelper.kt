/*
 * Turns a push payload map into a Bundle and broadcasts it inside the app's own package. For
 * txnAuth actions it then either posts a system notification or opens RegisteredUserActivity
 * directly. processNotification is the only public entry; it hands the bundle to the private
 * showNotification on the main thread. The shared notificationIdCounter gives each notification
 * posted in this process its own id.
 */
package com.elvevio.tridentity.sdk.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.RegisteredUserActivity
import com.elvevio.tridentity.sdk.utils.AnalyticsLogger
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

abstract class NotificationHelper {
    companion object {
        /**
         * incrementAndGet yields 1, 2, 3 and so on; being atomic, concurrent calls never share an
         * id. The count restarts when the process restarts.
         */
        private val notificationIdCounter = AtomicInteger(0)

        private fun showNotification(
            context: Context,
            bundle: Bundle,
            title: String?,
            detail: String?,
            buildNotification: Boolean
        ) {
            val intent: Intent = Intent(context, RegisteredUserActivity::class.java)

            // Truncating the millis to Int keeps the low 32 bits, which may be negative. A
            // differing request code stops getActivity from returning an earlier PendingIntent
            // that still carries older extras, since extras don't count when intents are matched.
            val requestCode = System.currentTimeMillis().toInt()
            val txnId = NotificationConstants.txnId
            // NEW_TASK is needed because the context may not be an Activity. CLEAR_TOP reuses a
            // running RegisteredUserActivity and closes any activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtras(bundle!!)
            // Android 12 and later require an explicit mutability flag on a PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )

            // This id must match the channel created below; on API 26 and later, a notification
            // posted to an unregistered channel is not shown.
            val channelId = "TDY1"
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.tridentity_app_icon)
                    .setContentTitle(title)
                    .setContentText(detail)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
                    .setContentIntent(pendingIntent)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not reset its importance, so
                // repeating this on every call is harmless.
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        "TDYY",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }

            // When true, the user must tap the notification to open the activity. When false, the
            // activity opens at once with the same extras, and no notification is posted.
            if (buildNotification) {
                notificationManager.notify(
                    notificationIdCounter.incrementAndGet(),
                    notificationBuilder.build()
                )
            } else {
                val intent2Activity: Intent =
                    Intent(context, RegisteredUserActivity::class.java)
                intent2Activity.putExtras(bundle)
                // SINGLE_TOP delivers the intent to onNewIntent if RegisteredUserActivity is
                // already on top, instead of stacking a second copy.
                intent2Activity.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                context.startActivity(intent2Activity)
            }
        }

        @JvmStatic
        fun processNotification(
            context: Context,
            remoteMessage: Map<String, String>,
            buildNotification: Boolean
        ) {
            // Supplies the API key and UID for the analytics event below.
            val util = PrefsUtil(context)
            val dataStr = remoteMessage.toString()

            // A key absent from the payload yields null, and that null is stored in the bundle as
            // it is.
            val action = remoteMessage[NotificationConstants.action]
            val detail = remoteMessage[NotificationConstants.detail]
            val expireTime = remoteMessage[NotificationConstants.expireTime]
            val txnTime = remoteMessage[NotificationConstants.txnTime]
            val txnId = remoteMessage[NotificationConstants.txnId]
            val title = remoteMessage[NotificationConstants.title]
            val authType = remoteMessage[NotificationConstants.authType]
            val amount = remoteMessage[NotificationConstants.amount]
            val merchantName = remoteMessage[NotificationConstants.merchantName]


            val bundle = Bundle()
            val intent: Intent = Intent(NotificationConstants.customNotificationAction)

            bundle.putString(NotificationConstants.txnId, txnId)
            bundle.putString(NotificationConstants.title, title)
            bundle.putString(NotificationConstants.detail, detail)
            // Status is always an empty string, never null, so the receiver's non-null check on it
            // passes.
            bundle.putString(NotificationConstants.status, "")
            bundle.putString(NotificationConstants.merchantName, merchantName)
            bundle.putString(NotificationConstants.amount, amount)
            bundle.putString(NotificationConstants.authType, authType)
            bundle.putString(NotificationConstants.txnTime, txnTime)
            bundle.putString(NotificationConstants.expireTime, expireTime)
            bundle.putString(NotificationConstants.action, action)
            bundle.putBoolean(NotificationConstants.buildNotification, buildNotification)
            // The map is copied into a java.util.HashMap because a Bundle needs a Serializable;
            // the receiver casts it back to Map.
            bundle.putSerializable(NotificationConstants.data, HashMap(remoteMessage))

            intent.putExtras(bundle)
            // Setting the package limits delivery to receivers inside this app.
            intent.setPackage(context.packageName)

            // The broadcast goes out for every message, before the action check and whatever the
            // action is.
            context.sendBroadcast(intent)


            // Kotlin's nullable equals returns false for a null action, so a payload without an
            // action shows nothing.
            if((action.equals(NotificationConstants.txnAuth, true))){
                // Posting to the main looper makes showNotification run on the main thread,
                // whichever thread calls processNotification.
                val handler = Handler(Looper.getMainLooper());
                handler.post(Runnable() {
                    showNotification(context,bundle,title,detail,buildNotification)
                })

                // The event is written as soon as the runnable is queued, before showNotification
                // has run.
                AnalyticsLogger.logEvent(context,"ProcessNotification","Notification rendered successfully",util.getApiKey(),util.getUID(),remoteMessage.toString(),null, Severity.High.name,EventType.Info.name,Status.Success.name,null, null, 5440,)
            }
        }
    }
}
