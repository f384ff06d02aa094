// Stand-in for the PayU analytics library, which is not available here: it keeps what it is given
// and sends nothing anywhere.
package com.payu.payuanalytics.analytics.model

import android.util.Log
import java.util.Collections

abstract class BaseAnalytics(val config: AnalyticsConfig) {
    /**
     * Keeps the event in memory and writes it to the device log; nothing leaves the device.
     */
    open fun log(event: String) {
        logged.add(event)
        Log.d(javaClass.simpleName, event)
    }

    companion object {
        /** Every event given to any analytics instance, in order. */
        @JvmStatic
        val logged: MutableList<String> = Collections.synchronizedList(mutableListOf())
    }
}
