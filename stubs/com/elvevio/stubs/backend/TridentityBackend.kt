/*
 * Stand-in for the Tridentity backend the SDK calls: a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that keeps state for the life of the object. Point the SDK at it with
 * the config's tdyUrl = url. It serves the token call in plain JSON and every other call through
 * the session's key exactly as EcKeyProvider encrypts (ECDH P-256, HKDF-SHA256 salt
 * "TRIDENTITY-APP", per message PBKDF2-HMAC-SHA256 10 rounds over a 16-byte salt, AES-256-GCM with a
 * 12-byte IV, Base64 of salt|iv|ciphertext); an unknown or expired x-api-token answers code 537.
 * The binding SMS reaches it through receiveSms, played by whoever plays the phone network.
 * Recorded state is readable through customers(), transactions(), userActions(), receivedSms()
 * and requests(). Run main(port [clientId] [apiKey] [hashKey]) to start it on its own.
 */
package com.elvevio.stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A consent or terms text as customer/v2/consent-tnc serves it. */
data class Texts(val version: String, val title: String, val subTitle: String, val content: String, val body: List<String>)

data class BackendSettings(
    val clientId: String,
    /** The x-api-key every call must carry; null accepts any. */
    val apiKey: String? = null,
    /** Feature values client/v2/getFeatures lists (OFFLINE, BIOMETRIC, PUSH). */
    val features: List<String> = listOf("OFFLINE", "BIOMETRIC", "PUSH"),
    /** JSON of sdkConfig.features (FeatureConfig); its txnSecurity (default true) also rules the hash check. */
    val featureConfig: String = "{}",
    /** JSON of sdkConfig.themes, or none. */
    val themes: String? = null,
    val analyticsUrl: String? = null,
    val consent: Texts = Texts("1.0", "Consent", "Device binding", "I agree to bind this device.", listOf("Your SIM is verified by SMS.")),
    val tnc: Texts = Texts("1.0", "Terms and Conditions", "Terms", "Terms of use.", listOf("Payments are confirmed on this device.")),
    val vendorNumber: String = "+919000000001",
    val smsKeyWord: String = "TDY",
    val maxRetries: Int = 3,
    /** The merchant's Base64 HMAC key that payloadHash is checked with. */
    val hashKey: String? = null,
    val tokenTtlMillis: Long = 15 * 60_000L,
)

data class CustomerRecord(
    val bankId: String, val customerId: String, var deviceId: String, var status: String, var keyToken: String,
    var uid: String? = null, var phoneNumber: String? = null, var publicKey: String? = null, var otpKey: String? = null,
    var consentVersion: String? = null, var tncVersion: String? = null, var deviceCloudToken: String? = null,
    var boundFrom: String? = null, var reason: String? = null, var request: JsonObject = JsonObject(),
)

data class TransactionRecord(
    val txnId: String, val bankId: String, val endpoint: String, val customerId: String, val acsTransId: String?,
    val status: String?, val reasonCode: String?, val time: Long, val request: JsonObject,
)

data class UserActionRecord(val bankId: String, val request: JsonObject)
data class SmsRecord(val from: String?, val to: String?, val text: String, val accepted: Boolean)
data class RecordedRequest(val method: String, val path: String, val body: JsonObject, val httpStatus: Int, val response: JsonObject)

class TridentityBackend(val settings: BackendSettings, port: Int = 0) {
    private class Session(val key: ByteArray, var expiry: Long)
    private class Reply(val http: Int, val body: JsonObject)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private var executor: ExecutorService? = null
    private val lock = Any()
    private val random = SecureRandom()
    private val gson = Gson()
    private val bc by lazy { BouncyCastleProvider() }
    private val sessions = HashMap<String, Session>()
    private val customers = ArrayList<CustomerRecord>()
    private val transactions = ArrayList<TransactionRecord>()
    private val userActions = ArrayList<UserActionRecord>()
    private val sms = ArrayList<SmsRecord>()
    private val requests = ArrayList<RecordedRequest>()
    private var counter = 0

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun start(): TridentityBackend {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "tridentity-backend").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
    }

    fun customers(): List<CustomerRecord> = synchronized(lock) { customers.map { it.copy() } }
    fun transactions(): List<TransactionRecord> = synchronized(lock) { transactions.toList() }
    fun userActions(): List<UserActionRecord> = synchronized(lock) { userActions.toList() }
    fun receivedSms(): List<SmsRecord> = synchronized(lock) { sms.toList() }
    fun requests(): List<RecordedRequest> = synchronized(lock) { requests.toList() }

    /** Ends every session, so the next encrypted call answers 537. */
    fun expireTokens() = synchronized(lock) { sessions.values.forEach { it.expiry = 0 } }

    /** The TOTP the backend expects now from a customer (key = offlineOtpSecretKey sent at registration). */
    fun totp(customerId: String, timeMillis: Long = System.currentTimeMillis()): String? = synchronized(lock) {
        customers.lastOrNull { it.customerId == customerId }?.otpKey?.let { totp(it.toByteArray(Charsets.UTF_8), timeMillis / 1000 / 60) }
    }

    /**
     * The phone network hands over an SMS sent to the vendor number. A text
     * "<smsKeyWord> ELVEVIO_AUTH <keyToken>#<customerId>#<clientId>" matching a pending registration
     * binds it; the answer tells whether it did.
     */
    fun receiveSms(from: String?, to: String?, text: String): Boolean = synchronized(lock) {
        val m = Regex("""(\S+) ELVEVIO_AUTH ([^#\s]+)#([^#\s]+)#(\S+)""").matchEntire(text.trim())
        val customer = m?.let { r ->
            val (keyWord, keyToken, customerId, clientId) = r.destructured
            customers.firstOrNull { it.status == PENDING && it.customerId == customerId && it.keyToken == keyToken }
                ?.takeIf { keyWord == settings.smsKeyWord && clientId == settings.clientId }
                ?.takeIf { to == null || to.filterNot { c -> c == ' ' } == settings.vendorNumber.filterNot { c -> c == ' ' } }
        }
        customer?.apply { status = BOUND; boundFrom = from }
        sms += SmsRecord(from, to, text, customer != null)
        customer != null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val segments = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val (http, contentType, text) = synchronized(lock) {
                dispatch(exchange.requestMethod, segments, exchange.requestHeaders.getFirst("x-api-key"),
                    exchange.requestHeaders.getFirst("x-api-token"), raw)
            }
            val bytes = text.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", contentType)
            exchange.sendResponseHeaders(http, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            exchange.sendResponseHeaders(500, -1)
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(method: String, segments: List<String>, apiKey: String?, token: String?, raw: String): Triple<Int, String, String> {
        val route = ROUTES.firstOrNull { r -> segments.size >= r.size && segments.subList(0, r.size) == r }
        val name = route?.joinToString("/")
        val param = route?.let { segments.drop(it.size).joinToString("/") } ?: ""
        val path = segments.joinToString("/")
        if (settings.apiKey != null && apiKey != settings.apiKey) {
            return plain(method, path, JsonObject(), Reply(401, error(401, "Invalid API key")))
        }
        if (name == TOKEN) {
            val body = parse(raw) ?: return plain(method, path, JsonObject(), Reply(400, error(400, "Invalid request")))
            return plain(method, path, body, issueToken(body))
        }
        val session = sessions[token]?.takeIf { it.expiry > System.currentTimeMillis() }
            ?: return plain(method, path, JsonObject(), Reply(401, error(537, "Token expired or invalid")))
        val body = if (raw.isBlank()) JsonObject() else decrypt(session.key, raw)?.let { parse(it) }
        val reply = when {
            body == null -> Reply(400, error(400, "Request body could not be decrypted"))
            name == null -> Reply(404, error(404, "Unknown endpoint $path"))
            name == "client/v2/sdkConfig" -> sdkConfig(param, body)
            else -> body.str("clientId")?.takeIf { it != settings.clientId }?.let { Reply(401, error(401, "Invalid clientId")) }
                ?: when (name) {
                    "client/v2/getFeatures" -> features()
                    "customer/v2/consent-tnc-update-eligibility", "customer/v2/non-sib-consent-tnc-update-eligibility" -> consentEligibility(param, body)
                    "customer/v2/consent-tnc" -> consentTnc()
                    "customer/v2/checkRegistrationStatus" -> registrationStatus(param, body)
                    "device/v2/registerCustomer" -> register(param, body)
                    "device/v2/updateCustomer" -> updateCustomer(param, body)
                    "device/v2/deregisterCustomer" -> deregister(param, body)
                    "transaction/v2/updateTxnStatus", "transaction/v2/processAndUpdateTxn" -> transaction(name.substringAfterLast('/'), param, body)
                    "transaction/v2/updateUserAction" -> { userActions += UserActionRecord(param, body); ok("User action recorded") }
                    else -> history(param, body)
                }
        }
        requests += RecordedRequest(method, path, body ?: JsonObject(), reply.http, reply.body)
        return Triple(reply.http, "text/plain; charset=utf-8", encrypt(session.key, reply.body.toString()))
    }

    private fun plain(method: String, path: String, body: JsonObject, reply: Reply): Triple<Int, String, String> {
        requests += RecordedRequest(method, path, body, reply.http, reply.body)
        return Triple(reply.http, "application/json; charset=utf-8", reply.body.toString())
    }

    private fun issueToken(body: JsonObject): Reply {
        if (body.str("clientId") != settings.clientId) return Reply(401, error(401, "Invalid clientId"))
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val key = try {
            sharedKey(pair, body.str("publicKey")!!)
        } catch (e: Exception) {
            return Reply(400, error(400, "Invalid publicKey"))
        }
        val token = UUID.randomUUID().toString()
        val expiry = System.currentTimeMillis() + settings.tokenTtlMillis
        sessions[token] = Session(key, expiry)
        val jwk = ECKey.Builder(Curve.P_256, pair.public as ECPublicKey).build().toJSONString()
        return Reply(200, obj("code" to "200", "status" to "Success", "message" to "Token generated", "token" to token,
            "expiry" to expiry, "serverPublicKey" to Base64.getEncoder().encodeToString(jwk.toByteArray(Charsets.UTF_8))))
    }

    private fun sdkConfig(clientId: String, body: JsonObject): Reply {
        if (clientId != settings.clientId || body.str("clientId").let { it != null && it != clientId }) {
            return Reply(401, error(401, "Invalid clientId"))
        }
        val config = obj("features" to JsonParser.parseString(settings.featureConfig), "themes" to settings.themes?.let { JsonParser.parseString(it) })
        return Reply(200, obj("code" to 200, "message" to "SDK config fetched", "status" to "SUCCESS",
            "analyticsURL" to settings.analyticsUrl, "sdkConfig" to config))
    }

    private fun features(): Reply {
        val list = JsonArray().apply {
            settings.features.forEachIndexed { i, v -> add(obj("id" to i + 1, "value" to v, "pushEnabled" to (v == "PUSH"))) }
        }
        return Reply(200, obj("code" to 200, "message" to "Features fetched successfully", "status" to "SUCCESS", "subParam" to obj("features" to list)))
    }

    private fun consentEligibility(bankId: String, body: JsonObject): Reply {
        // The SDK asks without a bank in the path: then the customer is found at any bank.
        val c = (if (bankId.isEmpty()) customers.lastOrNull { it.customerId == body.str("customerId") } else find(bankId, body.str("customerId"), null))
            ?: return Reply(400, error(400, "Customer not found"))
        val updated = c.consentVersion != settings.consent.version || c.tncVersion != settings.tnc.version
        return Reply(200, obj("code" to 200, "message" to "Consent eligibility fetched", "status" to "SUCCESS", "subParam" to obj("consentUpdated" to updated)))
    }

    private fun consentTnc(): Reply {
        fun texts(t: Texts, versionName: String) = obj(versionName to t.version, "title" to t.title, "subTitle" to t.subTitle,
            "content" to t.content, "body" to gson.toJsonTree(t.body))
        return Reply(200, obj("code" to "200", "result" to "SUCCESS", "status" to "SUCCESS", "message" to "Consent fetched",
            "subParam" to obj("consentData" to texts(settings.consent, "consentVersion"), "tncData" to texts(settings.tnc, "tncVersion"))))
    }

    private fun registrationStatus(bankId: String, body: JsonObject): Reply {
        val c = find(bankId, body.str("customerId"), body.str("deviceId"))
            ?: return Reply(200, obj("code" to 201, "message" to "Customer not found !!!", "status" to "FAILURE",
                "subParam" to obj("customerStatus" to "unused", "customerId" to (body.str("customerId") ?: ""))))
        val (code, message) = when (c.status) {
            BOUND -> 200 to "Customer registered"
            PENDING -> 202 to "SIM binding pending"
            DEREGISTERED -> 210 to "Customer deregistered"
            else -> 203 to "Registration failed"
        }
        return Reply(200, obj("code" to code, "message" to message, "status" to if (code == 200) "SUCCESS" else "FAILURE",
            "subParam" to obj("customerStatus" to c.status, "customerId" to c.customerId, "deviceIdentificationId" to c.uid, "reason" to c.reason)))
    }

    private fun register(bankId: String, body: JsonObject): Reply {
        val deviceId = body.obj("deviceInfo")?.str("deviceId") ?: return Reply(400, error(400, "deviceInfo.deviceId missing"))
        val customerId = body.str("customerId")?.takeIf { it.isNotEmpty() }
        val c = customers.lastOrNull { it.bankId == bankId && it.customerId == customerId }
            ?: customers.lastOrNull { customerId == null && it.bankId == bankId && it.deviceId == deviceId && it.status != DEREGISTERED }
            ?: CustomerRecord(bankId, customerId ?: "CUST%06d".format(++counter), deviceId, PENDING, newKeyToken()).also { customers += it }
        // A bound customer registering again from the same device (FCM token, new details) keeps its binding.
        if (c.status != BOUND || c.deviceId != deviceId) {
            c.status = PENDING; c.keyToken = newKeyToken(); c.boundFrom = null; c.reason = null
        }
        c.deviceId = deviceId
        apply(c, body)
        return deviceReply(c, "Customer registered successfully")
    }

    private fun updateCustomer(bankId: String, body: JsonObject): Reply {
        val deviceId = body.obj("deviceInfo")?.str("deviceId")
        if (body.has("customerStatus")) {
            val c = find(bankId, null, deviceId) ?: return Reply(400, error(400, "Customer not found"))
            c.status = body.str("customerStatus") ?: c.status
            c.reason = body.str("reason")
            return ok("Status Updated")
        }
        val c = find(bankId, body.str("customerId"), deviceId) ?: return Reply(400, error(400, "Customer not found"))
        apply(c, body)
        return deviceReply(c, "Customer updated successfully")
    }

    private fun deregister(bankId: String, body: JsonObject): Reply {
        val customerId = body.str("customerId")?.takeIf { it.isNotEmpty() }
        val c = find(bankId, customerId, if (customerId == null) body.str("deviceId") else null)
        if (c == null || c.status == DEREGISTERED) {
            return Reply(200, obj("code" to 210, "message" to "Customer not registered", "status" to "SUCCESS"))
        }
        c.status = DEREGISTERED
        c.reason = body.str("deregReason")
        return Reply(200, obj("code" to 200, "message" to "Customer deregistered successfully", "status" to "SUCCESS", "deRegReason" to c.reason))
    }

    private fun transaction(endpoint: String, bankId: String, body: JsonObject): Reply {
        val c = find(bankId, body.str("customerId"), body.str("deviceId"))?.takeIf { it.status == BOUND }
            ?: return Reply(400, error(400, "Customer not registered"))
        val step = System.currentTimeMillis() / 1000 / 60
        val otpKey = c.otpKey?.takeIf { it.isNotEmpty() }?.toByteArray(Charsets.UTF_8)
        if (otpKey == null || (step - 1..step + 1).none { totp(otpKey, it) == body.str("verificationToken") }) {
            return Reply(401, error(401, "Invalid verification token"))
        }
        val txnSecurity = JsonParser.parseString(settings.featureConfig).asJsonObject.get("txnSecurity")?.asBoolean ?: true
        if (txnSecurity) {
            val hash = body.str("payloadHash")
            val hashKey = settings.hashKey ?: return Reply(401, error(401, "No merchant hash key"))
            if (hash == null || hmac(canonical(body), hashKey) != hash) return Reply(401, error(401, "payloadHash mismatch"))
            val publicKey = c.publicKey
            if (!publicKey.isNullOrEmpty() && !verifySignature(publicKey, hash, body.str("payloadSignature"))) {
                return Reply(401, error(401, "Invalid payloadSignature"))
            }
        }
        val txnId = "TXN%06d".format(transactions.size + 1)
        transactions += TransactionRecord(txnId, bankId, endpoint, c.customerId, body.str("acsTransId"), body.str("status"),
            body.str("reasonCode"), System.currentTimeMillis(), body)
        return Reply(200, obj("code" to 200, "message" to "Transaction updated successfully", "status" to "SUCCESS", "subParam" to obj("txnId" to txnId)))
    }

    private fun history(bankId: String, body: JsonObject): Reply {
        val customerId = body.str("customerId")
        val offset = body.get("offset")?.asInt ?: 0
        val limit = body.get("limit")?.asInt ?: 10
        val mine = transactions.filter { it.bankId == bankId && it.customerId == customerId }.asReversed()
        val page = JsonArray().apply {
            mine.drop(offset).take(limit).forEach {
                add(obj("txnId" to it.txnId, "acsTransId" to it.acsTransId, "traceId" to it.request.str("traceId"), "status" to it.status,
                    "reasonCode" to it.reasonCode, "txnTime" to it.time))
            }
        }
        return Reply(200, obj("code" to 200, "message" to "Transaction history fetched", "status" to "SUCCESS",
            "subParam" to obj("totalCount" to mine.size, "offset" to offset, "txnHistory" to page)))
    }

    private fun apply(c: CustomerRecord, body: JsonObject) {
        c.request = body
        body.str("tempCardId")?.let { c.uid = it }
        body.str("phoneNumber")?.let { c.phoneNumber = it }
        body.str("publicKey")?.let { c.publicKey = it }
        body.str("offlineOtpSecretKey")?.let { c.otpKey = it }
        body.str("consentVersion")?.let { c.consentVersion = it }
        body.str("tncVersion")?.let { c.tncVersion = it }
        body.obj("deviceInfo")?.str("deviceCloudToken")?.let { c.deviceCloudToken = it }
    }

    private fun deviceReply(c: CustomerRecord, message: String) = Reply(200, obj("code" to 200, "customerId" to c.customerId,
        "status" to "SUCCESS", "message" to message, "keyToken" to c.keyToken, "maxRetries" to settings.maxRetries,
        "smsKeyWord" to settings.smsKeyWord, "vendorNumber" to settings.vendorNumber))

    /** By customer id (on the given device, if one is given), else the device's latest registration. */
    private fun find(bankId: String, customerId: String?, deviceId: String?): CustomerRecord? {
        val atBank = customers.filter { it.bankId == bankId }
        return if (!customerId.isNullOrEmpty()) {
            atBank.lastOrNull { it.customerId == customerId && (deviceId.isNullOrEmpty() || it.deviceId == deviceId) }
        } else if (!deviceId.isNullOrEmpty()) atBank.lastOrNull { it.deviceId == deviceId } else null
    }

    private fun newKeyToken() = ByteArray(6).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // --- crypto, as the SDK does it ---

    private fun sharedKey(pair: KeyPair, clientJwkBase64: String): ByteArray {
        val clientKey = ECKey.parse(String(Base64.getMimeDecoder().decode(clientJwkBase64), Charsets.UTF_8)).toECPublicKey()
        val z = KeyAgreement.getInstance("ECDH").run { init(pair.private); doPhase(clientKey, true); generateSecret() }
        return ByteArray(32).also {
            HKDFBytesGenerator(SHA256Digest()).run { init(HKDFParameters(z, "TRIDENTITY-APP".toByteArray(Charsets.UTF_8), null)); generateBytes(it, 0, 32) }
        }
    }

    private fun messageCipher(mode: Int, key: ByteArray, salt: ByteArray, iv: ByteArray): Cipher {
        val gen = PKCS5S2ParametersGenerator(SHA256Digest()).apply { init(key, salt, 10) }
        val aesKey = (gen.generateDerivedParameters(256) as KeyParameter).key
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv)) }
    }

    private fun encrypt(key: ByteArray, text: String): String {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val ct = messageCipher(Cipher.ENCRYPT_MODE, key, salt, iv).doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(salt + iv + ct)
    }

    private fun decrypt(key: ByteArray, message: String): String? = try {
        val buf = ByteBuffer.wrap(Base64.getMimeDecoder().decode(message.trim()))
        val salt = ByteArray(16).also { buf.get(it) }
        val iv = ByteArray(12).also { buf.get(it) }
        val ct = ByteArray(buf.remaining()).also { buf.get(it) }
        String(messageCipher(Cipher.DECRYPT_MODE, key, salt, iv).doFinal(ct), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    /** TotpGenerator's code: HMAC-SHA256 over the 60 s step counter, dynamic truncation, 6 digits. */
    private fun totp(key: ByteArray, step: Long): String {
        val hash = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "RAW")); doFinal(ByteBuffer.allocate(8).putLong(step).array()) }
        val o = hash[hash.size - 1].toInt() and 15
        val v = ((hash[o].toInt() and 127) shl 24) or ((hash[o + 1].toInt() and 255) shl 16) or
            ((hash[o + 2].toInt() and 255) shl 8) or (hash[o + 3].toInt() and 255)
        return "%06d".format(v % 1_000_000)
    }

    /** The string the SDK hashes: the request less payloadHash, payloadSignature and reasonCode, keys as JsonSorter orders them. */
    private fun canonical(body: JsonObject): String {
        val fields = body.entrySet().filter { it.key !in UNHASHED && !it.value.isJsonNull }.associate { it.key to it.value }
        val keys = HASH_KEY_ORDER.filter { it in fields } + fields.keys.filter { it !in HASH_KEY_ORDER }.sorted()
        return keys.joinToString(",", "{", "}") { k ->
            val v = fields.getValue(k)
            quote(k) + ":" + if (v.isJsonPrimitive && v.asJsonPrimitive.isString) quote(v.asString) else v.toString()
        }
    }

    /** org.json's quoting, with "\/" turned back into "/" as JsonSorter does. */
    private fun quote(s: String) = buildString {
        append('"')
        for (ch in s) when (ch) {
            '"', '\\' -> append('\\').append(ch)
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\u000C' -> append("\\f")
            else -> if (ch.code <= 0x1F) append("\\u%04x".format(ch.code)) else append(ch)
        }
        append('"')
    }

    private fun hmac(data: String, base64Key: String): String = Base64.getEncoder().encodeToString(
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(Base64.getDecoder().decode(base64Key), "HmacSHA256")); doFinal(data.toByteArray(Charsets.UTF_8)) })

    private fun verifySignature(publicKeyBase64: String, hash: String, signatureBase64: String?): Boolean = try {
        val key = KeyFactory.getInstance("ML-DSA", bc).generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)))
        Signature.getInstance("ML-DSA", bc).run {
            initVerify(key); update(hash.toByteArray(Charsets.UTF_8)); verify(Base64.getDecoder().decode(signatureBase64!!.trim()))
        }
    } catch (e: Exception) {
        false
    }

    // --- JSON helpers ---

    private fun parse(text: String): JsonObject? = try {
        JsonParser.parseString(text).asJsonObject
    } catch (e: Exception) {
        null
    }

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.obj(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        for ((k, v) in pairs) when (v) {
            null -> {}
            is JsonElement -> add(k, v)
            is String -> addProperty(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            else -> add(k, gson.toJsonTree(v))
        }
    }

    private fun error(code: Int, message: String) = obj("code" to code, "message" to message, "status" to "FAILURE")
    private fun ok(message: String) = Reply(200, obj("code" to 200, "message" to message, "status" to "SUCCESS"))

    companion object {
        const val PENDING = "registration_comm_l1_fail"
        const val BOUND = "registration_comm_success"
        const val DEREGISTERED = "deregistration_comm_success"
        private const val TOKEN = "clientToken/generate/token"
        private val ROUTES = listOf(
            TOKEN, "client/v2/sdkConfig", "client/v2/getFeatures", "customer/v2/consent-tnc-update-eligibility",
            "customer/v2/non-sib-consent-tnc-update-eligibility", "customer/v2/consent-tnc", "customer/v2/checkRegistrationStatus",
            "device/v2/registerCustomer", "device/v2/updateCustomer", "device/v2/deregisterCustomer", "transaction/v2/updateTxnStatus",
            "transaction/v2/processAndUpdateTxn", "transaction/v2/updateUserAction", "transaction/v2/txn-history",
        ).map { it.split('/') }
        private val UNHASHED = setOf("payloadHash", "payloadSignature", "reasonCode")
        /** Constants.SENSITIVE_KEYS, the order JsonSorter puts first. */
        private val HASH_KEY_ORDER = listOf("acsTransId", "clientId", "customerId", "deviceId", "deviceIdentificationId",
            "latitude", "longitude", "status", "traceId", "verificationToken")

        /** main(port [clientId] [apiKey] [hashKey]): serves on 127.0.0.1:port until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val settings = BackendSettings(clientId = args.getOrElse(1) { "CLIENT1" }, apiKey = args.getOrNull(2), hashKey = args.getOrNull(3))
            val backend = TridentityBackend(settings, args.getOrElse(0) { "8080" }.toInt()).start()
            println("Tridentity backend stand-in on ${backend.url} (clientId ${settings.clientId})")
            Thread.currentThread().join()
        }
    }
}
