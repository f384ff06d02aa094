/*
 * Shared set-up for the UI SDK's tests: the headless harness's phone and backend, plus the
 * merchant's resumed activity that hands itself to TridentitySDK's entries.
 */
package com.elvevio.tridentity.sdk

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.CancellationSignal
import android.telephony.SmsManager
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity_headless.HeadlessHarness
import com.elvevio.tridentity_headless.Probe
import java.time.Duration
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The merchant app's screen. */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.MySDKDefaultTheme)
        super.onCreate(savedInstanceState)
    }
}

/**
 * The phone's fingerprint sensor: Robolectric's prompt (ShadowBiometricPrompt drives it), except that
 * a success hands back the CryptoObject the app authenticated with, as the platform prompt does.
 */
@Implements(BiometricPrompt::class)
class SensorBiometricPrompt : ShadowBiometricPrompt() {
    @Implementation
    override fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = callback.onAuthenticationSucceeded(
                ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java, ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                    ClassParameter.from(Int::class.javaPrimitiveType, result.authenticationType)))
            override fun onAuthenticationError(code: Int, text: CharSequence) = callback.onAuthenticationError(code, text)
            override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
        })
    }
}

@Config(shadows = [SensorBiometricPrompt::class], qualifiers = "w393dp-h851dp")
abstract class UiHarness : HeadlessHarness() {
    protected val ui: TridentitySDK get() = TridentitySDK.getInstance()

    private val screens = mutableListOf<ActivityController<HostActivity>>()

    protected fun hostActivity(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).also { screens += it }.setup().get()

    /** The user leaves the app: its screens close, and no prompt stays open for the next test. */
    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        ShadowBiometricPrompt.reset()
    }

    /** The merchant's config as org.json, the form TridentitySDK takes. */
    protected fun uiConfig(customerId: String? = null, vararg drop: String) =
        JSONObject(config(customerId, *drop).toString()).put("registrationTimeout", 120)

    /** Lets the phone run until [until] holds: the main looper draws a frame every 20 ms of real time. */
    protected fun run(seconds: Int = 20, until: () -> Boolean) {
        await(Probe(), seconds, Duration.ofMillis(20), until)
    }

    /**
     * Configures the UI SDK from the merchant's activity; the probe holds the answer. A configured
     * SDK fetches the features a moment later; that finishes too.
     */
    protected fun configureUi(activity: HostActivity, config: JSONObject = uiConfig()): Probe {
        fun features() = backend.requests().count { it.path == "client/v2/getFeatures" }
        val before = features()
        val probe = Probe().also { ui.configSdk(activity, config, it) }
        run { probe.done }
        if (probe.successes.isNotEmpty()) run { features() > before }
        return probe
    }

    /**
     * The user registers this phone (one SIM, a fingerprint) through the UI SDK: the fingerprint,
     * the binding SMS that the network hands to the backend, the status poll. Returns the customer id.
     */
    protected fun registerThroughUi(activity: HostActivity): String {
        enrolFingerprint()
        configureUi(activity)
        val probe = Probe().also { ui.initiateRegistration(activity, uiConfig(), it) }
        run { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val sms = shadowOf(context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId))
        run { sms.lastSentTextMessageParams != null }
        check(deliverSms(sms.lastSentTextMessageParams))
        run { probe.done }
        check(probe.errors.isEmpty()) { probe.errors }
        return backend.customers().single().customerId
    }

    /** A phone with a fingerprint enrolled. */
    protected fun enrolFingerprint() {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Shadow.extract<ShadowFingerprintManager>(context.getSystemService(FingerprintManager::class.java))
            .apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
    }
}
