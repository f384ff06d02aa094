/*
 * Sends analytics events to CleverTap through the PayU analytics library. logAnalytics builds one
 * ClevertapAnalytics client lazily on its first call. It then assembles a two-level payload of
 * event name, identity and type, with a nested map of device, SDK, merchant and transaction
 * details. The payload is serialized to JSON on the caller's thread, and only that string goes to
 * a single background thread that performs the log call, so events are logged in the order they
 * are submitted.
 */
package com.elvevio.tridentity_headless

import android.content.Context
import android.os.Build
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.elvevio.tridentity_headless.model.Config
import com.elvevio.tridentity_headless.util.PrefsUtil
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CleverTapLoggingUtils {

    const val TAG = "CleverTapLoggingUtils"

    /**
     * Built once under the object's lock, with the context from the first logAnalytics call, and
     * reused by every later call.
     */
    private var clevertapAnalytics: ClevertapAnalytics? = null

    /**
     * One daemon thread keeps log calls off the caller's thread, runs them in submission order,
     * and does not keep the process alive.
     */
    private val loggingExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "CleverTapLogging-Thread").apply { isDaemon = true } }

    private const val ctId = "YOUR_CLEVERTAP_ACCOUNT_ID"

    private const val ctPc = "YOUR_CLEVERTAP_PASSCODE"

    fun logAnalytics(context: Context, eventName: String, status: String = "", isSeamless: Boolean? = null) {
        // The null check sits inside synchronized, so two threads making their first call together
        // cannot both build a client.
        synchronized(this) { if (clevertapAnalytics == null) {
            val analyticsConfig = AnalyticsConfig().apply {
                initiatorIdentifier = LoggingConstants.THREE_DS_PACKAGE_CORE
                ctAccountId = ctId
                ctPassCode = ctPc
            }
            val baseAnalytics = AnalyticsFactory(
                context,
                analyticsConfig
            ).getAnalyticsClass(AnalyticsType.CLEVERTAP)
            clevertapAnalytics = baseAnalytics as ClevertapAnalytics
        } }

        val analyticsPayload = HashMap<String, Any?>()
        val analyticsData = HashMap<String, Any?>()

        val txnId = PrefsUtil(context).getTxnId()
        val merchantIdentifier: String? = Config().merchantName


        analyticsPayload[LoggingConstants.THREE_DS_EVENT_NAME] = eventName
        // Identity is the transaction id followed by the merchant name, each treated as empty when
        // null; for example, txnId "T1" and merchant "M" give "T1M", and both null give "".
        analyticsPayload[LoggingConstants.THREE_DS_IDENTITY] = (txnId ?: "") + (merchantIdentifier ?: "")


        analyticsPayload[LoggingConstants.THREE_DS_TYPE] = LoggingConstants.THREE_DS_EVENT
        // With the default empty status, no status key is added.
        if(status.isNotEmpty()){
            analyticsData[LoggingConstants.THREE_DS_DEVICE_DETAILS_STATUS] = status
        }
        if (merchantIdentifier != null)
            analyticsData[LoggingConstants.THREE_DS_MERCHANT_IDENTIFIER] = merchantIdentifier
        analyticsData[LoggingConstants.THREE_DS_DEVICE] = LoggingConstants.THREE_DS_ANDROID
        analyticsData[LoggingConstants.THREE_DS_DEVICE_NAME] = Build.MANUFACTURER + " " + Build.MODEL
        analyticsData[LoggingConstants.THREE_DS_DEVICE_VERSION] = Build.VERSION.RELEASE
        analyticsData[LoggingConstants.THREE_DS_SDK_VERSION] = "1.0.01.02-SNAPSHOT"
        // The key is added only when a value is passed, so an explicit false is logged but an
        // omitted value is not.
        isSeamless?.let { analyticsData[LoggingConstants.THREE_DS_IS_SEAMLESS_FLOW] = isSeamless }
        if (txnId != null) {
            analyticsData[LoggingConstants.THREE_DS_TXNID] = txnId
        }

        analyticsPayload[LoggingConstants.THREE_DS_EVENT_DATA] = analyticsData

        // The JSON string is built here, before the hand-off, so the worker gets a finished string
        // and the maps are never shared across threads.
        val analyticsJson = JSONObject(analyticsPayload).toString()

        loggingExecutor.execute {
            try {
                // Exceptions from the logger are caught on the worker, so logAnalytics never
                // reports a logging failure to its caller.
                clevertapAnalytics?.log(analyticsJson)
            } catch (e: Exception) {
                e.message
            }

        }
    }
}
