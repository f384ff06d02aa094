/*
 * Shared set-up for the headless SDK's tests: a normal phone under Robolectric (permissions
 * granted, one ready SIM, no airplane mode or adb, the Keystore stand-in), the backend stand-in on
 * 127.0.0.1, and a probe that records what the SDK's callbacks receive.
 */
package com.elvevio.tridentity_headless

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.elvevio.stubs.backend.BackendSettings
import com.elvevio.stubs.backend.TridentityBackend
import com.elvevio.stubs.keystore.AndroidKeyStoreProvider
import com.elvevio.tridentity_headless.di.CheckConsentEligibilityCallBack
import com.elvevio.tridentity_headless.di.ConfigStatusCallback
import com.elvevio.tridentity_headless.di.ConsentCallBack
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.di.FCMRegistrationCallback
import com.elvevio.tridentity_headless.di.FetchFeaturesCallBack
import com.elvevio.tridentity_headless.di.OfflineTransactionCallback
import com.elvevio.tridentity_headless.di.RegistrationStatusCallBack
import com.elvevio.tridentity_headless.di.SMSCallBack
import com.elvevio.tridentity_headless.di.TransactionHistoryCallback
import com.elvevio.tridentity_headless.di.UpdateDevice
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import com.elvevio.tridentity_headless.encryption.TokenStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Records every callback the SDK makes into it; one probe per call. */
class Probe : ConfigStatusCallback, FetchFeaturesCallBack, UpdateDevice, RegistrationStatusCallBack,
    CheckConsentEligibilityCallBack, ConsentCallBack, TransactionHistoryCallback, OfflineTransactionCallback,
    FCMRegistrationCallback, DeregCallback, UpdateTransactionCallback {
    /**
     * Both onSuccess overloads land here; JSONObjects are stored as their text, so tests can parse
     * every entry with json().
     */
    val successes = mutableListOf<String>()
    val errors = mutableListOf<String>()
    val progress = mutableListOf<String>()
    override fun onSuccess(event: String) { successes += event }
    override fun onSuccess(event: JSONObject) { successes += event.toString() }
    override fun onError(error: String) { errors += error }
    /**
     * The code is written as a JSON string, so code() reads it the same way as the backend's
     * numeric or string codes. JSONObject.quote escapes the message.
     */
    override fun onError(code: Int, error: String) { errors += "{\"code\":\"$code\",\"message\":${JSONObject.quote(error)}}" }
    /**
     * Progress entries do not count towards done, so await keeps waiting after them.
     */
    override fun onRegistrationProgress(progressJson: String) { progress += progressJson }
    override fun onTransactionProgress(progressJson: String) { progress += progressJson }
    /**
     * This is await's default stop condition: true as soon as either list holds an entry.
     */
    val done get() = successes.isNotEmpty() || errors.isNotEmpty()
}

/** Records the SMS callbacks, which the SDK tells apart from the others. */
class SmsProbe : SMSCallBack {
    /**
     * Each entry is the kind, a space, then the SDK's text, for example "error {...}". register()
     * and ErrorCodesTest split entries on that first space.
     */
    val events = mutableListOf<String>()
    override fun sendSMSError(event: String) { events += "error $event" }
    override fun fetchSMSSent(event: String) { events += "sent $event" }
    override fun fetchSMSDelivered(event: String) { events += "delivered $event" }
}

@RunWith(RobolectricTestRunner::class)
abstract class HeadlessHarness {
    /**
     * Re-read on every access, so tests always see the current Robolectric application.
     */
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected val sdk: HeadlessTridentitySDK get() = HeadlessTridentitySDK.getInstance()
    protected lateinit var backend: TridentityBackend
    /**
     * The id of the SIM that device() makes active. ErrorCodesTest puts id 8 in the same slot to
     * simulate a swap.
     */
    protected val subscriptionId = 7
    /**
     * The same fixed 32-byte key goes to the backend through backendWith and into transact's txn,
     * so the backend's payloadHash check uses the key the SDK was given.
     */
    protected val hashKey = java.util.Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })

    @Before
    fun device() {
        // A fresh app process: no client token or keys from an earlier test.
        TokenStore.token = null
        // Both fields are reset, so the SDK must fetch a new token against this test's new
        // backend.
        TokenStore.expiry = null
        AndroidKeyStoreProvider.install()
        // install() comes first, so clearKeys() empties the provider the SDK will use.
        AndroidKeyStoreProvider.clearKeys()
        // A new backend per test on a free loopback port; stopBackend() stops it after each test.
        backend = backendWith()
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        // Slot 0 holds a SIM carrying PHONE. register() later sends the binding SMS through this
        // subscription id.
        val sim = SubscriptionInfoBuilder.newBuilder().setId(subscriptionId).setSimSlotIndex(0)
            .setDisplayName("SIM 1").setCarrierName("Carrier").setNumber(PHONE).buildSubscriptionInfo()
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(sim)
        // Without a ready state in slot 0, the phone would not present a usable SIM.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimState(0, TelephonyManager.SIM_STATE_READY)
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * The backend starts at once. A test that needs other features stops the harness's backend and
     * assigns a new one before configure(), as HeadlessJobsTest does.
     */
    protected fun backendWith(features: List<String> = listOf("OFFLINE", "BIOMETRIC", "PUSH")) =
        TridentityBackend(BackendSettings(clientId = CLIENT, hashKey = hashKey, features = features)).start()

    /** The merchant's config as an app hands it to configSdk. */
    protected fun config(customerId: String? = null, vararg drop: String) = JsonObject().apply {
        addProperty("clientId", CLIENT)
        addProperty("bankId", BANK)
        addProperty("uid", UID)
        // A null customerId is stored as JSON null rather than left out.
        addProperty("customerId", customerId)
        addProperty("tdyUrl", backend.url)
        addProperty("env", "UAT")
        // Removal runs last, so any property, clientId included, can be dropped; names that are
        // absent are ignored.
        drop.forEach { remove(it) }
    }

    /** Idles the main looper until the probe hears back; [tick] is how far the phone's clock moves every 20 ms. */
    protected fun await(probe: Probe, seconds: Int = 20, tick: Duration = Duration.ZERO, until: () -> Boolean = { probe.done }): Probe {
        // The deadline uses the wall clock, so it does not depend on how far tick moves the
        // phone's clock.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!until()) {
            if (System.currentTimeMillis() > end) fail("no callback in time: ${probe.successes} ${probe.errors}")
            // With the default zero tick, only tasks already due run. A 1 s tick moves the phone's
            // clock 1 s per pass, so 50 passes move it 50 s.
            shadowOf(Looper.getMainLooper()).idleFor(tick)
            // The real sleep lets the SDK's background threads and the backend's HTTP threads make
            // progress.
            Thread.sleep(20)
        }
        // One last idle delivers callbacks already posted when until() turned true.
        shadowOf(Looper.getMainLooper()).idle()
        return probe
    }

    protected fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
    /**
     * asString accepts a code sent as a JSON number or as a string; the backend uses both.
     */
    protected fun JsonObject.code() = get("code").asString

    /**
     * The failure message is the errors list, so a refused config shows why.
     */
    protected fun configure(config: JsonObject = config()): Probe {
        val probe = await(Probe().also { sdk.configSdk(context, config, it) })
        assertEquals(probe.errors.toString(), "200", json(probe.successes.single()).code())
        return probe
    }

    /** Registers the device as the SDK does: registerCustomer, the binding SMS on the chosen SIM, the status check. */
    protected fun register(): String {
        configure()
        // The reply to updateConsent with an empty request is the registration answer, whose
        // customerId is read below.
        val device = await(Probe().also { sdk.updateConsent(context, JsonObject(), it) })
        val binding = json(device.successes.single())
        val sms = SmsProbe()
        sdk.initiateSIMBindingProcess(context, subscriptionId, JSONObject(binding.toString()), JsonObject(), sms)
        // Robolectric records the last text sent on this subscription instead of sending it, so
        // the test plays the phone network.
        val sent = shadowOf(context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)).lastSentTextMessageParams
        // If the backend did not bind the pending customer, check throws with the text it refused.
        check(deliverSms(sent)) { "backend refused ${sent.text}" }
        // The new Probe only supplies the timeout message; the wait ends once both the sent and
        // delivered callbacks have arrived.
        await(Probe()) { sms.events.size == 2 }
        assertEquals(listOf("sent", "delivered"), sms.events.map { it.substringBefore(' ') })
        val status = await(Probe().also {
            // This overload takes the callback before the request. retry, clientId and uid are the
            // only fields it sends.
            sdk.checkRegistrationStatus(context, it, JsonObject().apply {
                addProperty("retry", "true"); addProperty("clientId", CLIENT); addProperty("uid", UID)
            })
        })
        // Exactly one success is required; any errors appear in the failure message.
        assertEquals(status.errors.toString(), 1, status.successes.size)
        // The app's next session names the customer the backend registered.
        val customerId = binding.get("customerId").asString
        configure(config(customerId))
        return customerId
    }

    /** The phone network carries the binding SMS [from] this number to the backend, then reports it sent and delivered. */
    protected fun deliverSms(sent: TextSmsParams, from: String = PHONE): Boolean {
        // The backend's answer is returned, but both intents fire either way, so the SDK hears
        // sent and delivered even for a refused text.
        val taken = backend.receiveSms(from, sent.destinationAddress, sent.text)
        // RESULT_OK on both PendingIntents reports a successful send and a successful delivery.
        sent.sentIntent.send(context, Activity.RESULT_OK, null)
        sent.deliveryIntent.send(context, Activity.RESULT_OK, null)
        return taken
    }

    /** A merchant's transaction for the registered customer, confirmed through processTransaction. */
    protected fun transact(customerId: String): Probe {
        // acsTxnId reaches the SDK through configSdk, not through txn. ErrorCodesTest shows that
        // lacking it or the hashKey answers 308.
        configure(config(customerId).apply { addProperty("acsTxnId", "ACS-1") })
        val txn = JsonObject().apply {
            // This is the same hashKey backendWith gives the backend for its payloadHash check.
            addProperty("status", "success"); addProperty("clientId", CLIENT); addProperty("hashKey", hashKey)
        }
        return await(Probe().also { sdk.processTransaction(context, txn, trident = it) })
    }

    companion object {
        /**
         * Matches backendWith's clientId; the backend answers 401 to any other clientId.
         */
        const val CLIENT = "CLIENT1"
        const val BANK = "BANK1"
        const val UID = "CARD1"
        /**
         * The number on the harness's SIM and the default sender that deliverSms reports to the
         * backend.
         */
        const val PHONE = "+919876543210"
    }
}
