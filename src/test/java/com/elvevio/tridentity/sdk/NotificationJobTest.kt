/*
 * Checks that a txnAuth push handed to NotificationHelper.processNotification posts exactly one
 * notification, whose title and tap intent come from the push, and that the same push also reaches
 * the UpdateTransactionCallback registered on TridentitySDK. The callback is registered before the
 * push is processed, and the main looper is idled so that queued posting and broadcast work have
 * finished before the assertions read their results.
 */
package com.elvevio.tridentity.sdk

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.elvevio.stubs.keystore.AndroidKeyStoreProvider
import com.elvevio.tridentity.sdk.fcm.NotificationHelper
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push notifications in the UI SDK: a txnAuth push is shown and its broadcast reaches NotificationReceiver. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobTest {
    @Test
    fun txnAuthPushPostsNotificationOpeningRegisteredUserActivity() {
        AndroidKeyStoreProvider.install()
        val context = RuntimeEnvironment.getApplication()
        // Every map passed to onNotificationClick is collected here, so the final single() fails
        // if the callback ran zero times or more than once.
        val handedOn = mutableListOf<Map<String, String>>()
        TridentitySDK.getInstance().setUpdateTransactionCallback(object : UpdateTransactionCallback {
            override fun onNotificationClick(remoteMessage: Map<String, String>) { handedOn += remoteMessage }
        })
        val push = mapOf(
            "action" to "txnAuth", "txnId" to "T1", "title" to "Approve payment", "detail" to "Pay 100 to Shop",
            "merchantName" to "Shop", "amount" to "100", "authType" to "BIOMETRIC", "txnTime" to "1", "expireTime" to "2"
        )

        NotificationHelper.processNotification(context, push, true)
        // Runs the queued main-looper work, so the notification is posted and the broadcast is
        // delivered before anything is read.
        shadowOf(Looper.getMainLooper()).idle()

        // single() requires exactly one posted notification.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Approve payment", posted.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the Intent wrapped in the notification's PendingIntent, which is the
        // screen a tap would open.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(RegisteredUserActivity::class.java.name, opens.component!!.className)
        assertEquals("T1", opens.getStringExtra("txnId"))
        // NotificationReceiver (manifest, tridentity.CUSTOM_NOTIFICATION_ACTION) got the broadcast
        // and handed the push on to the transaction callback
        assertEquals(push, handedOn.single())
    }
}
