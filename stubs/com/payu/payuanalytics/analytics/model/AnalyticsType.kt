// Stand-in for the PayU analytics library, which is not available here: it keeps what it is given
// and sends nothing anywhere.
package com.payu.payuanalytics.analytics.model

enum class AnalyticsType {
    PAYU_ANALYTICS,
    CLEVERTAP
}
