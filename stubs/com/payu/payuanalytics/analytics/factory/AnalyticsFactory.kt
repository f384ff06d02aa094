// Stand-in for the PayU analytics library, which is not available here: it keeps what it is given
// and sends nothing anywhere.
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics

class AnalyticsFactory(private val context: Context, private val config: AnalyticsConfig = AnalyticsConfig()) {
    fun getAnalyticsClass(type: AnalyticsType): BaseAnalytics = when (type) {
        AnalyticsType.PAYU_ANALYTICS -> PayUAnalytics(config)
        AnalyticsType.CLEVERTAP -> ClevertapAnalytics(config)
    }
}
