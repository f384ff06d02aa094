// Stand-in for the PayU analytics library, which is not available here: it keeps what it is given
// and sends nothing anywhere.
package com.payu.payuanalytics.analytics.model

class AnalyticsConfig {
    var initiatorIdentifier: String? = null
    var urlString: String? = null
    var headers: Map<String, String>? = null
    var ctAccountId: String? = null
    var ctPassCode: String? = null
}
