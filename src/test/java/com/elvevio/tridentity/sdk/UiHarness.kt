/*
 * Shared set-up for the UI SDK's tests: the headless harness's phone and backend, plus the
 * merchant's resumed activity that hands itself to TridentitySDK's entries.
 */
package com.elvevio.tridentity.sdk

import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity_headless.HeadlessHarness
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor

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

@Config(shadows = [SensorBiometricPrompt::class])
abstract class UiHarness : HeadlessHarness() {
    protected val ui: TridentitySDK get() = TridentitySDK.getInstance()

    protected fun hostActivity(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /** The merchant's config as org.json, the form TridentitySDK takes. */
    protected fun uiConfig(customerId: String? = null, vararg drop: String) = JSONObject(config(customerId, *drop).toString())
}
