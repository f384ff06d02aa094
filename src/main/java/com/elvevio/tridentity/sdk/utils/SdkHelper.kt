/*
 * Gathers small SDK helpers: screen-capture blocking driven by the SDK configuration, active SIM
 * counting, permission lookup, lenient JSON parsing and deregistration. Deregistration wraps the
 * caller's callback in a DeregCallbackAdapter, which in turn uses parseJsonObject to read error
 * payloads.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.view.Window
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.BaseCallback
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

internal object SdkHelper {
    val callCounter : AtomicInteger = AtomicInteger(0)

    fun applyScreenshotBlock(window: Window?) {
        if (window == null) return
        // FLAG_SECURE is added only when the config asks for it and is never cleared here.
        if (TridentitySDK.getInstance().configParams.blockSSandSM) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    fun getActiveSimCount(context: Context): Int {
        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
        // A null subscription list counts as zero SIMs.
        return subscriptionManager.activeSubscriptionInfoList?.size ?: 0
    }
    /**
     * Calls SDK deregistration with the biometric-change reason.
     */
    fun deregister(
        context: Context,
        callback: BaseCallback?
    ) {
        // The reason text matches the fallback in DeregCallbackAdapter, so a success without
        // deRegReason reports the same message.
        HeadlessTridentitySDK.getInstance().deRegistration(
            context,
            "Fingerprint is disabled because your device’s biometric settings have changed. Set it up again to make payments without OTP.",
            null,
            DeregCallbackAdapter(callback)
        )
    }

    /**
     * Checks whether the app's manifest requests the permission, not whether it has been granted
     * at runtime; a package with no requested permissions gives false.
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        val packageManager: PackageManager = context.packageManager
        val packageName = context.packageName
        return try {
            // Android 13 and later take the flags as PackageInfoFlags; older versions use the int
            // overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            }
            val permissions = packageInfo.requestedPermissions ?: return false
            permissions.contains(permission)
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Safely parse a JSON string that may be:
     * - a JSON object
     * - a JSON object wrapped in quotes, with escaped inner quotes
     */
    fun parseJsonObject(jsonString: String): JSONObject? {
        return try {
            var clean = jsonString.trim()

            // If it is wrapped in quotes, remove the outer quotes
            if (clean.startsWith("\"") && clean.endsWith("\"")) {
                // For example, the text {\"a\":1} wrapped in quotes becomes {"a":1}. Any input
                // that still fails to parse returns null.
                clean = clean.substring(1, clean.length - 1)
                // Also convert escaped quotes inside
                clean = clean.replace("\\\"", "\"")
            }
            // Try parsing the cleaned string
            JSONObject(clean)
        } catch (e: Exception) {
            e.toString()
            // If it still fails, return null instead of crashing
            null
        }
    }
}
