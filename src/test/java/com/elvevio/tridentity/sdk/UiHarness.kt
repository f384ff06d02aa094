/*
 * Shared set-up for the UI SDK's tests: the headless harness's phone and backend, plus the
 * merchant's resumed activity that hands itself to TridentitySDK's entries.
 */
package com.elvevio.tridentity.sdk

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity_headless.HeadlessHarness
import org.json.JSONObject
import org.robolectric.Robolectric

/** The merchant app's screen. */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.MySDKDefaultTheme)
        super.onCreate(savedInstanceState)
    }
}

abstract class UiHarness : HeadlessHarness() {
    protected val ui: TridentitySDK get() = TridentitySDK.getInstance()

    protected fun hostActivity(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /** The merchant's config as org.json, the form TridentitySDK takes. */
    protected fun uiConfig(customerId: String? = null, vararg drop: String) = JSONObject(config(customerId, *drop).toString())
}
