/*
 * Builds JSON analytics events for the SDK and sends them through a PayUAnalytics logger on one
 * shared background thread. The static kibanaLogging entry points first drop repeats seen within
 * two seconds. They then queue work that lazily creates a single shared LoggingUtils and calls
 * logMessage. logMessage merges device and app properties, client-supplied params, masked and
 * truncated data and a resolved error code into one JSONObject, then queues the send on the same
 * executor. Companion helpers format request and response pieces as strings and map transaction
 * JSON into event-log params, and release drops the shared instance so the next event rebuilds it
 * from preferences.
 */
package com.elvevio.tridentity_headless.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.elvevio.tridentity_headless.CleverTapLoggingUtils
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.encryption.TokenStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONObject
import retrofit2.Response

/**
 * Picks its analytics client once, at construction, from the stored URL and environment; changing
 * those preferences only takes effect after release() forces a new instance.
 */
class LoggingUtils(context: Context) {
    /**
     * The application context is kept so the statically shared instance never holds an Activity.
     */
    val context: Context = context.applicationContext
    private var payUAnalytics: PayUAnalytics? = null
    var prefsUtil: IPreferenceHelper = PrefsUtil(this.context)

    /**
     * A missing or invalid URL builds the factory from the context alone; a valid one gets a
     * config with the trimmed URL and an x-api-key header. Any exception, or a factory result that
     * is not PayUAnalytics, leaves payUAnalytics null, and every later send then does nothing
     * through the safe call.
     */
    init {
        try {
            val analyticsUr = prefsUtil.analyticsUr
            val analyticsClass: BaseAnalytics? = if (!isValidAnalyticsUrl(analyticsUr)) {
                AnalyticsFactory(context).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS)
            } else {
                val apiHeaders = HashMap<String, String>()
                apiHeaders["x-api-key"] =
                    if (prefsUtil.env.equals("PROD", ignoreCase = true)) getXkProd() else getXkUat()
                val config = AnalyticsConfig().apply {
                    initiatorIdentifier = "com.elvevio"
                    urlString = analyticsUr.trim()
                    headers = apiHeaders
                }
                AnalyticsFactory(context, config).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS)
            }
            payUAnalytics = analyticsClass as? PayUAnalytics
        } catch (_: Exception) {
            payUAnalytics = null
        }
    }

    private fun getXkUat(): String {
        return "YOUR_UAT_X_API_KEY"
    }

    private fun getXkProd(): String {
        return "YOUR_PROD_X_API_KEY"
    }

    /**
     * Resolved once per instance, on the first event that builds base properties, then reused.
     */
    private val appVersionName: String by lazy { resolveAppVersionName(this.context) }

    /**
     * Both a null versionName and a missing package give "unknown", so the field is never empty.
     */
    internal fun resolveAppVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: PackageManager.NameNotFoundException) {
            "unknown"
        }
    }

    // Resolves `error_code`: `Success` status yields none; otherwise the explicit value wins, then
    // `analyticsMap["error_code"]`, finally a best-effort parse of JSON `data` (`error_code` / `code`).
    private fun resolveErrorCode(
        status: String?,
        errorCode: Int?,
        analyticsMap: Map<String, Any?>?,
        data: String?
    ): Int? {
        // Example: status "Failed", errorCode null, analyticsMap["error_code"] = "  " and data
        // {"code":"401"} give 401. The blank map value parses to null, so resolution falls through
        // to data. A null status is not "Success" and continues.
        if (status.equals("Success", ignoreCase = true)) return null
        if (errorCode != null) return errorCode
        // A present but unparseable map value does not stop resolution; the data JSON is still
        // tried.
        analyticsMap?.get("error_code")?.let { v ->
            parseErrorCodeValue(v)?.let { return it }
        }
        return extractCodeFromData(data)
    }

    /**
     * Numbers are truncated by toInt, so 12.9 becomes 12. Strings are trimmed and must be plain
     * integers, so "12.5" or "E01" give null.
     */
    private fun parseErrorCodeValue(value: Any): Int? {
        return when (value) {
            is Number -> value.toInt()
            is String -> value.trim().takeIf { it.isNotBlank() }?.toIntOrNull()
            else -> value.toString().trim().takeIf { it.isNotBlank() }?.toIntOrNull()
        }
    }

    private fun extractCodeFromData(data: String?): Int? {
        if (data.isNullOrBlank()) return null
        return try {
            // Data that is not a JSON object, such as an array or plain text, throws here and
            // yields null. "error_code" beats "code", and an explicit JSON null under error_code
            // moves on to "code".
            val obj = JSONObject(data)
            when {
                obj.has("error_code") && !obj.isNull("error_code") ->
                    parseErrorCodeValue(obj.get("error_code"))
                obj.has("code") && !obj.isNull("code") ->
                    parseErrorCodeValue(obj.get("code"))
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }


    /**
     * Rebuilt for every event. device_details joins manufacturer, model, SDK level and
     * available-memory percent, for example "MAKER_MODEL_34_42%".
     */
    private fun getAnalyticsJsonWithBasicProperties(context: Context, txnID: String?): JSONObject {
        val json = JSONObject()
        json.apply {
            put("ts", getCurrentDateInDDMMYYHHMMSSFormat())
            put("logging_sdk", "com.elvevio.tridentity_headless")
            put("sdk_name", "Tridentity SDK")
            put("sdk_version", "2.0.5")
            put("application_package", context.packageName)
            put("platform", "Android")
            txnID?.let { put("txn_id", it) }
            put("device_details", "${staticDeviceName}_${staticSdkInt}_${getCachedMemoryPercent(context)}%")
            put("os_version", staticOsRelease)
            put("application_version", appVersionName)
            // Attach any client-supplied params so they appear in every log
            val eventLogsParams = HeadlessTridentitySDK.instance.configParams.eventLogsParams
            // These params are put after the base fields, so a client key such as "platform" or
            // "txn_id" replaces the SDK value. logMessage's own fields are written later still and
            // win over both.
            if (eventLogsParams != null) {
                for ((key, value) in eventLogsParams) {
                    put(key, value)
                }
            }
        }
        return json
    }

    private val staticDeviceName = "${Build.MANUFACTURER}_${Build.MODEL}"
    private val staticSdkInt = Build.VERSION.SDK_INT
    private val staticOsRelease: String = Build.VERSION.RELEASE
    /**
     * -1 means memory has not been sampled yet, which forces the first call into the locked path.
     */
    @Volatile private var cachedMemoryPercent: Long = -1L
    @Volatile private var cachedMemoryAtMs: Long = 0L
    /**
     * One MemoryInfo is refilled on every sample. That is only consistent because getMemoryInfo is
     * reached solely from inside getCachedMemoryPercent's synchronized block.
     */
    private val memoryInfoReuse = ActivityManager.MemoryInfo()

    fun logLongMsg(tag: String?, sb: String) {}

    /**
     * A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, unshared
     * between threads.
     */
    private fun getCurrentDateInDDMMYYHHMMSSFormat(): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
    }

    @Volatile private var cachedTimestampSecond: Long = -1L
    @Volatile private var cachedTimestampString: String = ""

    private val dateFormatterThreadLocal = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    }

    /**
     * Double-checked caching. Fresh values within the 30-second window are read without locking.
     * Otherwise the lock is taken and the age is re-checked, so concurrent callers sample only
     * once. The result is available memory as a percent of total, for example 1520 of 3800 MiB
     * gives 40, and a total of 0 gives 0.
     */
    private fun getCachedMemoryPercent(context: Context): Long {
        val nowMs = System.currentTimeMillis()
        if (cachedMemoryPercent >= 0 && nowMs - cachedMemoryAtMs < MEMORY_SAMPLE_WINDOW_MS) {
            return cachedMemoryPercent
        }
        synchronized(this) {
            val lockedNowMs = System.currentTimeMillis()
            if (cachedMemoryPercent < 0 || lockedNowMs - cachedMemoryAtMs >= MEMORY_SAMPLE_WINDOW_MS) {
                val total = getTotalMemoryInfo(context)
                val available = getAvailableMemoryInfo(context)
                cachedMemoryPercent = if (total <= 0L) {
                    0L
                } else {
                    ((available * 100L) / total).coerceIn(0L, 100L)
                }
                cachedMemoryAtMs = lockedNowMs
            }
            return cachedMemoryPercent
        }
    }

    /**
     * Returns whole MiB by integer division, and 0 when no ActivityManager is available, which the
     * caller turns into a 0 percent.
     */
    private fun getMemoryInfo(context: Context, type: Capacity): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0L
        activityManager.getMemoryInfo(memoryInfoReuse)
        val value = when (type) {
            Capacity.AVAILABLE -> memoryInfoReuse.availMem
            Capacity.TOTAL -> memoryInfoReuse.totalMem
        }
        return (value / (1024L * 1024L))
    }

    private fun getAvailableMemoryInfo(context: Context): Long =
        getMemoryInfo(context, Capacity.AVAILABLE)

    private fun getTotalMemoryInfo(context: Context): Long =
        getMemoryInfo(context, Capacity.TOTAL)


    /**
     * Null strings are written as "" and a null eventIndex as JSON null. analyticsMap entries are
     * put after the fixed fields, so same-named keys replace them. org.json removes a key when it
     * is put with a null value. error_code is written last and so overrides any map entry of that
     * name.
     */
    fun logMessage(
        key: String?,
        value: String?,
        txnID: String?,
        clientId: String?,
        uid: String?,
        eventTime: String?,
        data: String?,
        severity: String?,
        bindingType: String? = null,
        eventType: String?,
        eventIndex: Int?,
        status: String?,
        analyticsMap: Map<String, Any?>? = null,
        errorCode: Int? = null
    ) {
        val json = getAnalyticsJsonWithBasicProperties(context, txnID)

        json.put("event_key", key ?: "")
        json.put("event_value", value ?: "")
        json.put("client_id", clientId ?: "")
        json.put("uid", uid ?: "")
        json.put("event_time", eventTime ?: "")
        // Masking runs first, whatever the length; truncation to 1024 chars follows. Error-code
        // resolution below still reads the raw, unmasked data.
        json.put("data", sanitizeExtraData(maskSensitive(data)) ?: "")
        json.put("event_severity", severity ?: "")
        json.put("status", status ?: "")
        json.put("binding_tye", bindingType ?: "")
        json.put("event_type", eventType ?: "")
        if (eventIndex != null) json.put("event_Index", eventIndex) else json.put("event_Index", JSONObject.NULL)

        analyticsMap?.forEach { (k, v) ->
            json.put(k, v)
        }

        resolveErrorCode(status, errorCode, analyticsMap, data)?.let { json.put("error_code", it) }
            ?: json.put("error_code", JSONObject.NULL)

        // Serialised here, then sent as a separate task on the single logging thread. When called
        // from kibanaLogging this runs on that thread already, so the send happens after the
        // current task finishes.
        val jsonString = json.toString()
        loggingExecutor.execute {
            try {
                payUAnalytics?.log(jsonString)
            } catch (_: Exception) {
                // Analytics failures are ignored
            }
        }
    }


    companion object {

        /**
         * Age after which the cached memory percent is re-sampled.
         */
        private const val MEMORY_SAMPLE_WINDOW_MS = 30_000L
        /**
         * Identical events within this many milliseconds of the last logged one are dropped.
         */
        private const val LOG_DEDUPE_WINDOW_MS = 2_000L
        /**
         * Longest data string kept before the truncation marker is appended.
         */
        private const val MAX_EXTRA_DATA_LENGTH = 1024
        private const val LOG_CHUNK_SIZE = 4_000

        // Single background thread to serialise all log sends off the caller's thread
        private val loggingExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "LoggingUtils-Thread").apply { isDaemon = true }
        }
        private val dedupeLock = Any()
        /**
         * Access-ordered, so get and put move a signature to the end and eviction from the front
         * removes the least recently touched entry. Only used under dedupeLock.
         */
        private val recentEventSignatures = LinkedHashMap<String, Long>(128, 0.75f, true)

        /**
         * Used only for Retrofit response bodies; other payloads are serialised with a fresh Gson.
         */
        private val gson: Gson by lazy { GsonFactory.createGson(false) }
        @Volatile private var instance: LoggingUtils? = null
        private val instanceLock = Any()

        /**
         * Double-checked lazy creation. The first caller's context builds the instance, and later
         * contexts are ignored until release() clears it.
         */
        private fun getInstance(context: Context): LoggingUtils =
            instance ?: synchronized(instanceLock) {
                instance ?: LoggingUtils(context.applicationContext).also { instance = it }
            }


        /**
         * The first source key holding a non-null, non-blank value wins; if none does, the output
         * key is left out. optString turns numbers into text.
         */
        private fun putEventLogString(
            params: MutableMap<String, Any>,
            jsonObject: JSONObject,
            outputKey: String,
            vararg sourceKeys: String,
        ) {
            for (sourceKey in sourceKeys) {
                if (jsonObject.has(sourceKey) && !jsonObject.isNull(sourceKey)) {
                    val s = jsonObject.optString(sourceKey)
                    if (s.isNotBlank()) {
                        params[outputKey] = s
                        return
                    }
                }
            }
        }

        /**
         * The first present, non-null key wins even when false. org.json reads "true"/"false"
         * strings and turns other values into false.
         */
        private fun putEventLogBoolean(
            params: MutableMap<String, Any>,
            jsonObject: JSONObject,
            outputKey: String,
            vararg sourceKeys: String,
        ) {
            for (sourceKey in sourceKeys) {
                if (jsonObject.has(sourceKey) && !jsonObject.isNull(sourceKey)) {
                    params[outputKey] = jsonObject.optBoolean(sourceKey)
                    return
                }
            }
        }

        /**
         * optLong truncates decimals, parses numeric strings and yields 0 for anything else.
         */
        private fun putEventLogLong(
            params: MutableMap<String, Any>,
            jsonObject: JSONObject,
            outputKey: String,
            vararg sourceKeys: String,
        ) {
            for (sourceKey in sourceKeys) {
                if (jsonObject.has(sourceKey) && !jsonObject.isNull(sourceKey)) {
                    params[outputKey] = jsonObject.optLong(sourceKey)
                    return
                }
            }
        }

        /**
         * Null, empty and short strings pass unchanged. A 1500-char string becomes its first 1024
         * chars plus "...[truncated]", 1038 in total.
         */
        private fun sanitizeExtraData(data: String?): String? {
            if (data.isNullOrEmpty() || data.length <= MAX_EXTRA_DATA_LENGTH) {
                return data
            }
            return data.substring(0, MAX_EXTRA_DATA_LENGTH) + "...[truncated]"
        }

        /**
         * Runs on the caller's thread, so a duplicate is discarded before any work is queued.
         * Severity, event type, index and analyticsMap are not in the signature, so events
         * differing only in those also count as duplicates.
         */
        private fun shouldDropAsDuplicate(
            txnID: String?,
            key: String?,
            value: String?,
            clientId: String?,
            uid: String?,
            data: String?,
            status: String?,
        ): Boolean {
            val now = System.currentTimeMillis()
            // The builder is reused per thread, and setLength(0) clears the previous signature.
            // Data enters only as its hashCode, which keeps keys short.
            val signature = dedupeSignatureBuilder.get()!!.apply {
                setLength(0)
                append(txnID.orEmpty()).append('|')
                append(key.orEmpty()).append('|')
                append(value.orEmpty()).append('|')
                append(clientId.orEmpty()).append('|')
                append(uid.orEmpty()).append('|')
                append(status.orEmpty()).append('|')
                append(data?.hashCode() ?: 0)
            }.toString()

            synchronized(dedupeLock) {
                // Stale entries are swept first so the map only holds signatures seen within the
                // window.
                val staleIterator = recentEventSignatures.entries.iterator()
                while (staleIterator.hasNext()) {
                    if (staleIterator.next().value < now - LOG_DEDUPE_WINDOW_MS) {
                        staleIterator.remove()
                    }
                }

                val lastLoggedAt = recentEventSignatures[signature]
                // A dropped duplicate does not refresh the stored time, so the window runs from
                // the last logged copy. Example: logged at 0 ms, dropped at 1500, logged again at
                // 2100.
                if (lastLoggedAt != null && now - lastLoggedAt < LOG_DEDUPE_WINDOW_MS) {
                    return true
                }

                recentEventSignatures[signature] = now
                // After the sweep this cap is only reached when more than 256 distinct events
                // arrive within two seconds.
                while (recentEventSignatures.size > 256) {
                    val eldest = recentEventSignatures.entries.firstOrNull() ?: break
                    recentEventSignatures.remove(eldest.key)
                }
                return false
            }
        }

        private val dedupeSignatureBuilder = ThreadLocal.withInitial { StringBuilder(128) }

        @JvmStatic
        fun fetchEventLogsParams(jsonObject: JSONObject): Map<String, Any> {
            val eventLogsParams = mutableMapOf<String, Any>()
            putEventLogString(
                eventLogsParams,
                jsonObject,
                "txn_id",
                TRANSACTION_ID,
            )
            putEventLogString(
                eventLogsParams,
                jsonObject,
                "client_id",
                "clientId",
            )
            putEventLogString(
                eventLogsParams,
                jsonObject,
                "merchant_id",
                "merchantId",
            )
            putEventLogString(
                eventLogsParams,
                jsonObject,
                "merchant_mobile_no",
                "mobileNumber",
            )
            putEventLogString(
                eventLogsParams,
                jsonObject,
                "merchant_name",
                "merchantName",
            )
            putEventLogString(
                eventLogsParams,
                jsonObject,
                "merchant_key",
                "merchantKey",
            )
            putEventLogString(
                eventLogsParams,
                jsonObject,
                "customer_id",
                "customerId",
            )
            putEventLogString(eventLogsParams, jsonObject, "bank_id", "bankId")
            putEventLogString(eventLogsParams, jsonObject, "acs_txn_id", "acsTxnId")
            putEventLogString(eventLogsParams, jsonObject, "txn_amount", "txnAmount")
            putEventLogLong(eventLogsParams, jsonObject, "time_taken_ms", "time_taken_ms")
            putEventLogString(eventLogsParams, jsonObject, "tdy_card_id", "uid")
            putEventLogString(eventLogsParams, jsonObject, "binding_type", "bindingType")
            putEventLogString(eventLogsParams, jsonObject, "request_id", "merchantTxnId")
            putEventLogString(eventLogsParams, jsonObject, "message_type", "message_type")
            putEventLogString(eventLogsParams, jsonObject, "card_type", "card_type")

            return eventLogsParams
        }

        /**
         * Strings longer than 4 chars containing a digit lose their last 3 chars, for example
         * "9876543210" becomes "9876543***" and "abc12" becomes "ab***". Short or digit-free
         * strings pass unchanged.
         */
        private fun maskScalar(value: String): String {
            return if (value.length > 4 && value.any { it.isDigit() }) {
                value.dropLast(3) + "***"
            } else {
                value
            }
        }

        private fun jsonPrimitiveAsString(primitive: JsonPrimitive): String = when {
            primitive.isString -> primitive.asString
            primitive.isNumber -> primitive.asNumber.toString()
            primitive.isBoolean -> primitive.asBoolean.toString()
            else -> primitive.toString()
        }

        /**
         * Produces a key=value summary, not parseable JSON. Booleans stay readable, other scalars
         * are masked, and nested values show only their size:
         * {"pan":"12345678","ok":true,"n":{"x":1}} becomes "{pan=12345***, ok=true,
         * n={...obj:1}}". Any failure gives "error_masking".
         */
        private fun maskJsonValues(json: JsonObject?): String {
            if (json == null) return "null"
            return try {
                val sb = StringBuilder(json.size() * 32).apply { append('{') }
                var first = true
                for (key in json.keySet()) {
                    if (!first) sb.append(", ")
                    first = false
                    sb.append(key)
                    sb.append('=')
                    val value = json[key]
                    if (value == null || value.isJsonNull) {
                        sb.append("null")
                    } else if (value.isJsonPrimitive) {
                        val p = value.asJsonPrimitive
                        if (p.isBoolean) {
                            sb.append(p.asBoolean)
                        } else {
                            sb.append(maskScalar(jsonPrimitiveAsString(p)))
                        }
                    } else if (value.isJsonObject) {
                        sb.append("{...obj:").append(value.asJsonObject.size()).append('}')
                    } else if (value.isJsonArray) {
                        sb.append("[...arr:").append(value.asJsonArray.size()).append(']')
                    } else {
                        sb.append("unknown_type")
                    }
                }
                sb.append('}')
                sb.toString()
            } catch (_: Throwable) {
                "error_masking"
            }
        }

        @JvmStatic
        fun maskSensitive(str: String?): String? {
            if (str.isNullOrEmpty()) return str
            try {
                if (str.first() == '{') {
                    try {
                        val el = JsonParser().parse(str)
                        if (el != null && el.isJsonObject) return maskJsonValues(el.asJsonObject)
                    } catch (_: Throwable) {
                        // fallthrough to masking
                    }
                }

                return try {
                    maskScalar(str)
                } catch (_: Throwable) {
                    str
                }
            } catch (_: Throwable) {
                return str
            }
        }

        /** Valid when non-null, not the `"null"` placeholder (case-insensitive), and starts with http(s). */
        @JvmStatic
        fun isValidAnalyticsUrl(url: String?): Boolean {
            val u = url?.trim().orEmpty()
            if (u.isEmpty() || u.equals("null", ignoreCase = true)) return false
            return u.startsWith("http://") || u.startsWith("https://")
        }

        /**
         * Deduplication happens synchronously. Instance creation, preference reads and JSON
         * building then run on the logging thread, so the caller never blocks on them. Exceptions
         * from that work are swallowed.
         */
        fun kibanaLogging(
            context: Context,
            txnID: String?,
            key: String?,
            value: String?,
            clientId: String?,
            uid: String?,
            data: String?,
            eventTime: String? = "",
            severity: String?,
            bindingType: String? = null,
            eventType: String?,
            eventIndex: Int?,
            status: String?,
            analyticsMap: Map<String, Any?>? = null,
            errorCode: Int? = null,
        ) {
            if (!"Y".equals("Y", ignoreCase = true)) return
            if (shouldDropAsDuplicate(txnID, key, value, clientId, uid, data, status)) return
            // Capture the application context before crossing to a background thread
            val contextApp = context.applicationContext
            loggingExecutor.execute {
                try {
                    getInstance(contextApp).logMessage(
                        key = key,
                        value = value,
                        txnID = txnID,
                        clientId = clientId,
                        uid = uid,
                        eventTime = eventTime,
                        data = data,
                        severity = severity,
                        bindingType = bindingType,
                        eventType = eventType,
                        eventIndex = eventIndex,
                        status = status,
                        analyticsMap = analyticsMap,
                        errorCode = errorCode,
                    )
                } catch (_: Exception) {
                }
            }
        }

        @JvmStatic
        internal fun kibanaLogging(context: Context, event: AnalyticsEvent) {

            val eventType = event.eventType
            val status = event.status
            val key = event.key
            val value = event.value
            val clientId = null
            val uid = null
            val txnID = null
            val severity = event.severity
            val data = null
            val eventIndex = null
            val bindingType = null

            kibanaLogging(
                context,
                txnID,
                key,
                value,
                clientId,
                uid,
                data,
                "",
                severity?.name,
                bindingType,
                eventType?.name,
                eventIndex,
                status?.name,
            )
        }

        /**
         * Sends a CleverTap event through CleverTapLoggingUtils, e.g. "TDY_MERCHANT_CALLBACK" with
         * status "api_success".
         */
        @JvmStatic
        fun logCleverTapEvent(context: Context, eventName: String, status: String = "") =
            CleverTapLoggingUtils.logAnalytics(context, eventName, status)

        @JvmStatic
        fun formatApiInitData(url: String?, headers: String?, body: String?): String =
            "${url.orEmpty()},${headers.orEmpty()},${body.orEmpty()}"


        @JvmStatic
        fun commonApiHeaders(context: Context, extraHeaders: Map<String, String> = emptyMap()): String {
            val headers = linkedMapOf(
                "Content-Type" to "application/json; charset=UTF-8",
                "x-api-token" to (TokenStore.apiToken ?: ""),
                "x-product-key" to "TRIDENTITY-APP",
                "clientId" to PrefsUtil(context).apiKey
            )
            HeadlessTridentitySDK.instance.sdkPlatformHeaderOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let { headers["sdk_platform"] = it }
            headers.putAll(extraHeaders)
            return headers.entries.joinToString(",") { "${it.key}:${it.value}" }
        }

        @JvmStatic
        fun formatApiResponseData(payload: Any?): String = when (payload) {
            null -> ""
            is String -> payload
            is Response<*> -> try {
                when {
                    payload.body() != null -> {
                        val body = payload.body()
                        if (body is String) body else gson.toJson(body)
                    }
                    payload.errorBody() != null -> payload.errorBody()!!.string()
                    else -> "HTTP ${payload.code()} ${payload.message()}"
                }
            } catch (e: Exception) {
                "HTTP ${payload.code()} ${payload.message()}"
            }
            else -> try {
                Gson().toJson(payload)
            } catch (e: Exception) {
                payload.toString()
            }
        }

        @JvmStatic
        fun release() {
            synchronized(instanceLock) {
                instance = null
            }
        }
    }

}
