package com.elvevio.tridentity.sdk

import android.os.Looper
import android.provider.Settings
import androidx.biometric.BiometricPrompt
import com.elvevio.tridentity.sdk.utils.SimBindingHelper
import com.elvevio.tridentity_headless.Probe
import com.elvevio.tridentity_headless.encryption.MlDsaKeystoreBackedStorage
import com.elvevio.tridentity_headless.encryption.MlDsaTxnPayloadSecurity
import com.elvevio.tridentity_headless.util.PrefsUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Payments confirmed through TridentitySDK as a merchant app calls it, on a device registered with a fingerprint. */
class UiTransactionTest : UiHarness() {

    /** The phone keeps its clock on network time, as phones ship. */
    @Before
    fun automaticTime() {
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 1)
    }

    /**
     * A device registered with a fingerprint enrolled: what the registration's biometric step
     * leaves behind (the device id sealed under the biometric key, the ML-DSA signing key whose
     * public half registerCustomer sends). Returns the customer id.
     */
    private fun registerWithBiometrics(): String {
        enrolFingerprint()
        configure()
        val prefs = PrefsUtil(context)
        val sealed = SimBindingHelper.getInstance().encryptData(MlDsaKeystoreBackedStorage.getOrCreateBiometricEncryptCipher(), prefs.deviceID)
        prefs.saveByteArraySync(context, "encrypted_data_iv", sealed.initializationVector)
        prefs.saveByteArraySync(context, "encrypted_data", sealed.ciphertext)
        MlDsaTxnPayloadSecurity(context).ensureKeyMaterialAfterAuth()
        return register()
    }

    /** The app's session for a transaction: configSdk with the ACS transaction id and a timeout. */
    private fun configured(customerId: String, vararg drop: String): HostActivity {
        val activity = hostActivity()
        val config = uiConfig(customerId).put("acsTxnId", "ACS-1").put("transactionTimeout", 30)
        drop.forEach { config.remove(it) }
        val probe = configureUi(activity, config)
        assertTrue(probe.errors.toString(), probe.successes.isNotEmpty())
        return activity
    }

    private fun txn() = JSONObject().put("status", "success").put("clientId", CLIENT).put("hashKey", hashKey)

    /** processTransaction up to the biometric prompt; the user's touch is left to the caller. */
    private fun prompted(activity: HostActivity, txn: JSONObject = txn()): Probe {
        val probe = Probe().also { ui.processTransaction(activity, txn, false, it) }
        await(probe) { ShadowBiometricPrompt.getCurrentPrompt() != null || probe.done }
        return probe
    }

    private fun messages(probe: Probe) = probe.progress.map { JSONObject(it).getString("message") }

    @Test
    fun processTransactionIsConfirmedByTheFingerprint() {
        val activity = configured(registerWithBiometrics())
        val probe = prompted(activity)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await(probe)
        val record = backend.transactions().single()
        assertEquals(record.txnId, JSONObject(probe.successes.single()).getJSONObject("subParam").getString("txnId"))
        assertEquals(listOf("parameter_validation_passed", "biometric_validation_passed", "security_validation_passed"), messages(probe))
        assertEquals(listOf("updateTxnStatus", "APPROVED", "ACS-1"), listOf(record.endpoint, record.status, record.acsTransId))
        // The backend checked the TOTP token, the payloadHash under the merchant's key and the ML-DSA signature.
        assertTrue(listOf("verificationToken", "payloadHash", "payloadSignature").all { record.request.has(it) })
        // The authenticated cipher opened the device id sealed at registration.
        assertTrue(ShadowLog.getLogsForTag("BiometricTxnCrypto").isEmpty())
    }

    @Test
    fun userActionReachesTheBackend() {
        val customerId = registerWithBiometrics()
        ui.updateUserAction(configured(customerId), JSONObject().put("event", "OTPFallback").put("reason", "user chose OTP").put("acsTxnId", "ACS-1"))
        await(Probe()) { backend.userActions().isNotEmpty() }
        val action = backend.userActions().single()
        assertEquals(BANK, action.bankId)
        assertEquals(listOf("OTPFallback", "ACS-1", customerId, CLIENT, BANK),
            listOf("event", "acstxnid", "customerId", "clientId", "bankId").map { action.request.get(it).asString })
    }

    @Test
    fun missingAcsTxnIdHashKeyOrADirectApprovedStatusIsRefusedWith308() {
        val withoutAcs = configured("CUST1", "acsTxnId")
        val refusals = listOf(
            await(Probe().also { ui.processTransaction(withoutAcs, txn(), false, it) }),
            await(Probe().also { ui.processTransaction(configured("CUST1"), txn().apply { remove("hashKey") }, false, it) }),
            await(Probe().also { ui.processTransaction(configured("CUST1"), txn().put("status", "Approved"), true, it) }))
        assertEquals(List(3) { "308" }, refusals.map { JSONObject(it.errors.single()).getString("code") })
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertTrue(backend.transactions().isEmpty())
    }

    @Test
    fun directProcessingUpdatesTheTransactionWithoutAPrompt() {
        val activity = configured(registerWithBiometrics())
        val probe = await(Probe().also { ui.processTransaction(activity, txn().put("status", "Declined"), true, it) })
        val record = backend.transactions().single()
        assertEquals(record.txnId, JSONObject(probe.successes.single()).getJSONObject("subParam").getString("txnId"))
        assertEquals(listOf("processAndUpdateTxn", "Declined", "ACS-1"), listOf(record.endpoint, record.status, record.acsTransId))
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun aPromptEndedWithoutTheFingerprintEndsTheTransaction() {
        val activity = configured(registerWithBiometrics())
        val endings = listOf<() -> Unit>(
            { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Use OTP") },
            { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)) }, // the 30 s transaction timeout
            { repeat(3) { ShadowBiometricPrompt.failCurrentSessionOnce() } })
        val codes = endings.mapIndexed { i, end ->
            val probe = prompted(activity)
            end()
            await(probe) { probe.done && backend.transactions().size == i + 1 }
            JSONObject(probe.errors.single()).getString("code")
        }
        assertEquals(listOf("309", "362", "304"), codes)
        assertEquals(listOf("CANCELLED C02", "EXPIRED E02", "EXPIRED E03"), backend.transactions().map { "${it.status} ${it.reasonCode}" })
        // "Use OTP" and the timeout tell the backend that the user fell back to OTP for the configured ACS transaction.
        await(Probe()) { backend.userActions().size == 2 }
        assertEquals(List(2) { "OTPFallback ACS-1" }, backend.userActions().map { "${it.request.get("event").asString} ${it.request.get("acstxnid").asString}" })
    }

    @Test
    fun aPayloadHashUnderAnotherKeyIsRefusedByTheBackend() {
        val activity = configured(registerWithBiometrics())
        val other = java.util.Base64.getEncoder().encodeToString(ByteArray(32) { 7 })
        val probe = prompted(activity, txn().put("hashKey", other))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await(probe)
        // The hash is keyed by the hashKey the app passed, which the backend does not hold.
        assertEquals("401", JSONObject(probe.errors.single()).getString("code"))
        assertTrue(backend.transactions().isEmpty() && backend.requests().any { it.path.startsWith("transaction/v2/updateTxnStatus") })
    }
}
