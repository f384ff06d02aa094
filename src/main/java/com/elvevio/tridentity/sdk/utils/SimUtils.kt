package com.elvevio.tridentity.sdk.utils

import android.content.Context
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

/**
 * Reads the SIMs currently active on the device.
 */
object SimUtils {
    /**
     * Null when the subscription service is missing or reports no list.
     */
    fun getActiveSubscriptionInfoList(context: Context): List<SubscriptionInfo>? =
        context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList
}
