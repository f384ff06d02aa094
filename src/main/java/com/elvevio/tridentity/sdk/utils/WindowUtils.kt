/*
 * Collects standalone helpers for the SDK's Android layer: marking a window secure when the SDK
 * config asks for it, counting active SIM subscriptions, reporting a SIM change to the
 * deregistration callback and posting a notification that reopens RegisteredUserActivity, starting
 * a deregistration after a biometric change, checking the app manifest for a permission, and
 * leniently parsing JSON text. The functions share no state except a process-wide counter that
 * gives each posted notification its own id.
 */
@file:JvmName("WindowUtils")

package com.elvevio.tridentity.sdk.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.view.Window
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.RegisteredUserActivity
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starts at zero and is incremented before use, so the first notification gets id 1 and later ones
 * do not replace earlier ones within the same process.
 */
private val notificationCounter = AtomicInteger(0)
/**
 * A null window is ignored; otherwise FLAG_SECURE is added only when blockSSandSM is set in the
 * SDK's configParams, which keeps the window's content out of screenshots and non-secure displays.
 */
fun Window?.blockScreenshots() {
    if (this == null) return
    if (TridentitySDK.getInstance().configParams.blockSSandSM)
        addFlags(WindowManager.LayoutParams.FLAG_SECURE)

}
fun getActiveSimCount(context: Context): Int{
    val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
    val subscriptionList = subscriptionManager.activeSubscriptionInfoList

    // A null subscription list is reported as zero SIMs rather than as an error.
    return if (subscriptionList != null) subscriptionList.size else 0
}


/**
 * The deregistration callback receives the error before the notification is built, and the
 * notification is posted even when no callback is registered.
 */
fun showSimMovementNotification(context: Context, message: String?) {
    val responseObject= CallbackResponse()
    responseObject.code ="392"
    // A null message falls back to the headless SDK's simMomentDetectedMsg.
    responseObject.message = message ?: HeadlessTridentitySDK.getInstance().simMomentDetectedMsg
    var deregisterCallback = TridentitySDK.getInstance().deregisterCallBack
    if(deregisterCallback!=null)
    {
        // The response, with code "392", is delivered as a JSON string through onError.
        deregisterCallback.onError(
            Gson().toJson(responseObject).toString()
        )
    }
    val intent = Intent(context, RegisteredUserActivity::class.java)
    // With CLEAR_TOP, tapping the notification returns to an existing RegisteredUserActivity and
    // clears the activities above it, instead of stacking a new copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Android 12 and later require a PendingIntent to declare its mutability, so FLAG_IMMUTABLE is
    // set.
    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    val channelId = "TDY2"
    val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val notificationBuilder = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.tridentity_app_icon)
        .setContentTitle("Sim Movement Detected")
        .setContentText("We observed Sim movement. For security reasons, please register again.")
        .setAutoCancel(true)
        .setSound(soundUri)
        .setStyle(NotificationCompat.BigTextStyle().bigText(""))
        .setContentIntent(pendingIntent)

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Notification channels exist only from Android O; repeating the call for an existing channel
    // id does not create a second channel.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        val channel = NotificationChannel(channelId, "TDY", NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)
    }

    val notificationId = notificationCounter.incrementAndGet()
    notificationManager.notify(notificationId, notificationBuilder.build())
}
/**
 * Runs the headless SDK's deRegistration with this context and a fixed user-facing reason, passing
 * null as the third argument and wrapping the caller's callback, which may be null, in
 * BiometricDeregCallback.
 */
fun Context.deRegisterOnBiometricChange(callback: BaseCallback?){
    HeadlessTridentitySDK.getInstance().deRegistration(
        this,
        "Biometric authentication disabled due to changes in device biometric settings.Please re-register to continue payments without OTP",
        null,
        BiometricDeregCallback(callback)
    )
}
/**
 * Looks at permissions declared in this app's own manifest (requested, not granted): the result is
 * true only when the exact string appears in requestedPermissions.
 */
fun Context.hasPermission(permission: String): Boolean {
    val packageManager = packageManager
    val packageName = packageName
    try {
        // Android 13 (TIRAMISU) replaced the int-flag getPackageInfo overload with
        // PackageInfoFlags; older versions use the deprecated form.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        }
        // An app that requests no permissions has a null array, which is reported as false.
        val permissions = packageInfo.requestedPermissions ?: return false
        return permissions.contains(permission)
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }
}
/**
 * Returns the parsed object, or null on any failure; for example, a quoted string holding
 * {\"a\":1} loses its outer quotes, each backslash-quote becomes a quote, and {"a":1} is parsed.
 */
fun parseJsonObject(toString: String): JSONObject? {
    try {
        var cleaned = toString.trim()
        // A JSON body that arrives wrapped in quotes is unwrapped first
        if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
            // A one-character input made only of a quote passes both checks, and substring(1, 0)
            // then throws, which the catch turns into null.
            cleaned = cleaned.substring(1, cleaned.length - 1)
            // Unescape inner quotes
            cleaned = cleaned.replace("\\\"", "\"")
        }
        return JSONObject(cleaned)
    } catch (e: Exception) {
        e.toString()
    }
    return null
}
