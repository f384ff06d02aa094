/*
 * Calls each headless entry point as an app would, building on the harness's configure(),
 * register() and transact(). Each test checks the callback reply and what the backend recorded or
 * computes. Covered are the feature list and its stored flags, consent texts, transaction
 * confirmation with progress and signature, paged history, the offline TOTP, FCM registration and
 * log masking.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.encryption.MlDsaTxnPayloadSecurity
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The headless entries, each called as an app calls it. */
class HeadlessJobsTest : HeadlessHarness() {

    @Test
    fun fetchFeaturesSetsTheFeatureFlags() {
        // The harness's backend is replaced before configure(), so the SDK only ever sees OFFLINE
        // and PUSH.
        backend.stop()
        backend = backendWith(features = listOf("OFFLINE", "PUSH"))
        configure()
        val reply = json(await(Probe().also { sdk.getFeatures(context, it) }).successes.single())
        assertEquals(listOf("OFFLINE", "PUSH"), reply.getAsJsonObject("data").getAsJsonArray("features").map { it.asJsonObject.get("value").asString })
        val prefs = PrefsUtil(context)
        // BIOMETRIC is missing from the list, so its flag must be off while the other two are on.
        assertTrue(prefs.OFFLINEEnabled && prefs.pushEnabled && !prefs.biometricEnabled)
        // Exactly one getFeatures call carried CLIENT in its decrypted body.
        assertEquals(1, backend.requests().count { it.path == "client/v2/getFeatures" && it.body.get("clientId").asString == CLIENT })
    }

    @Test
    fun consentEligibilityAndTexts() {
        val customerId = register()
        val eligibility = json(await(Probe().also { sdk.consentEligibility(it) }).successes.single())
        // true means the backend found the customer's stored consent or tnc version different from
        // its own, 1.0 by default.
        assertTrue(eligibility.getAsJsonObject("data").getAsJsonObject("consentEligibility").getAsJsonObject("subParam").get("consentUpdated").asBoolean)
        val consent = json(await(Probe().also { sdk.getConsent(context, it) }).successes.single())
        val texts = consent.getAsJsonObject("data").getAsJsonObject("consentDetails").getAsJsonObject("subParam")
        assertEquals(backend.settings.consent.content, texts.getAsJsonObject("consentData").get("content").asString)
        assertEquals(backend.settings.tnc.version, texts.getAsJsonObject("tncData").get("tncVersion").asString)
        // The eligibility call carried the customerId that register() returned.
        assertEquals(customerId, backend.requests().single { it.path == "customer/v2/consent-tnc-update-eligibility" }.body.get("customerId").asString)
    }

    @Test
    fun processTransactionReportsTheBackendsTxnId() {
        configure()
        // The signing key as the SDK makes it once the user has passed the biometric prompt.
        MlDsaTxnPayloadSecurity(context).ensureKeyMaterialAfterAuth()
        val probe = transact(register())
        assertEquals(backend.transactions().single().txnId, json(probe.successes.single()).getAsJsonObject("subParam").get("txnId").asString)
        // The three progress messages must arrive in exactly this order. They do not end await, so
        // all are collected before the success.
        assertEquals(listOf("parameter_validation_passed", "security_validation_passed", "biometric_validation_passed"),
            probe.progress.map { json(it).get("message").asString })
        // ACS-1 came only through configSdk, yet the backend stored it as the transaction's
        // acsTransId.
        assertEquals("ACS-1", backend.transactions().single().acsTransId)
        // The backend took the payloadHash and checked the ML-DSA signature against the key sent at registration.
        assertTrue(backend.customers().single().publicKey!!.isNotEmpty() && backend.transactions().single().request.has("payloadSignature"))
    }

    @Test
    fun transactionHistoryIsPagedByOffsetAndLimit() {
        val customerId = register()
        transact(customerId)
        transact(customerId)
        // The backend lists newest first, so offset 1 skips TXN000002 and limit 1 returns only
        // TXN000001, which is transactions().first().
        val page = JsonObject().apply { addProperty("offset", 1); addProperty("limit", 1) }
        val reply = json(await(Probe().also { sdk.getTransactionHistory(context, page, it) }).successes.single())
        val history = reply.getAsJsonObject("subParam")
        // totalCount counts all of the customer's transactions, not just the page.
        assertEquals(2, history.get("totalCount").asInt)
        assertEquals(listOf(backend.transactions().first().txnId), history.getAsJsonArray("txnHistory").map { it.asJsonObject.get("txnId").asString })
    }

    @Test
    fun offlineOtpIsTheBackendsTotp() {
        val customerId = register()
        // Taken before the call, so if a 60 s step ends meanwhile, the OTP may match either the
        // earlier step or the current one.
        val asked = System.currentTimeMillis()
        val otp = json(await(Probe().also { sdk.getOfflineOTP(context, JsonObject(), it) }).successes.single()).get("offlineOTP").asString
        assertTrue(otp, otp.matches(Regex("\\d{6}")))
        assertTrue(otp, otp in setOf(backend.totp(customerId, asked), backend.totp(customerId)))
    }

    @Test
    fun registerFcmSendsTheTokenToTheBackend() {
        register()
        val probe = await(Probe().also { sdk.registerFCM(context, "fcm-token-1", it) })
        assertEquals("200", json(probe.successes.single()).code())
        // registerFCM registers the bound customer again from the same device, which stores the
        // token and keeps the bound status.
        assertEquals("fcm-token-1", backend.customers().single().deviceCloudToken)
        assertEquals("registration_comm_success", backend.customers().single().status)
    }

    @Test
    fun analyticsDataIsMaskedHoweverLong() {
        // A 300-character value makes the body long; the phone number must still be masked.
        val body = JsonObject().apply { addProperty("mobileNumber", PHONE); addProperty("publicKey", "A".repeat(300)) }
        // maskSensitive may return null; !! turns that into a test failure.
        assertFalse(LoggingUtils.maskSensitive(body.toString())!!.contains(PHONE))
    }
}
