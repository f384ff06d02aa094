/*
 * The README's example: a merchant app's screen that configures the Tridentity SDK, registers this
 * phone and confirms a payment, printing the JSON of every callback. The config (with the
 * backend's tdyUrl) and the merchant's hashKey come in the intent.
 */
package com.elvevio.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.di.ConfigStatusCallback
import com.elvevio.tridentity_headless.di.RegistrationStatusCallBack
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import org.json.JSONObject

class MerchantActivity : AppCompatActivity(), ConfigStatusCallback, RegistrationStatusCallBack, UpdateTransactionCallback {

    /**
     * Read through TridentitySDK.getInstance() on each use instead of being held in a field.
     */
    private val sdk get() = TridentitySDK.getInstance()
    /**
     * Each read parses the EXTRA_CONFIG extra into a new JSONObject, so keys put on one read are
     * gone on the next. The !! throws when the extra is absent.
     */
    private val config get() = JSONObject(intent.getStringExtra(EXTRA_CONFIG)!!)
    private var step = "configSdk"
    private var customerId: String? = null
    /**
     * onResume runs again after every pause, so this flag lets only the first resume send
     * configSdk; later steps are driven by callbacks.
     */
    private var configStarted = false
    /**
     * Turns true after processTransaction succeeds or on any error; the Robolectric run polls it
     * to know when to stop.
     */
    var finished = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The SDK theme must be in place before super.onCreate so the activity's window and views
        // are built with it.
        setTheme(R.style.MySDKDefaultTheme)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (step == "configSdk" && !configStarted) {
            configStarted = true
            sdk.configSdk(this, config, this)
        }
    }

    /**
     * Moves step to the next call before making it, so the callbacks that call raises print and
     * test the step now in flight. A success after processTransaction lands in else and sets
     * finished.
     */
    private fun next() {
        when (step) {
            "configSdk" -> {
                step = "initiateRegistration"
                sdk.initiateRegistration(this, config, this)
            }
            "initiateRegistration" -> {
                // The payment's session names the registered customer, the ACS transaction and its timeout (s).
                step = "configSdk (payment)"
                val payment = config.put("customerId", customerId).put("transactionTimeout", 30)
                    .put("acsTxnId", intent.getStringExtra(EXTRA_ACS_TXN_ID))
                sdk.configSdk(this, payment, this)
            }
            "configSdk (payment)" -> {
                step = "processTransaction"
                // config is parsed again here, so clientId comes from the launcher's config, not
                // from the payment copy built in the step before.
                val txn = JSONObject().put("status", "success").put("clientId", config.getString("clientId"))
                    .put("hashKey", intent.getStringExtra(EXTRA_HASH_KEY))
                sdk.processTransaction(this, txn, false, this)
            }
            else -> finished = true
        }
    }

    override fun onSuccess(event: String) {
        println("$step onSuccess: $event")
        // After registration the customer id is read from the reply's subParam object; if either
        // key is absent, JSONException is thrown out of the callback.
        if (step == "initiateRegistration") customerId = JSONObject(event).getJSONObject("subParam").getString("customerId")
        next()
    }

    override fun onSuccess(event: JSONObject) = onSuccess(event.toString())

    override fun onError(error: String) {
        println("$step onError: $error")
        finished = true
    }

    /**
     * Folds a coded error into one string, so code 5 with "busy" becomes
     * {"code":5,"message":"busy"}, then ends the run like any other error.
     */
    override fun onError(code: Int, error: String) = onError(JSONObject().put("code", code).put("message", error).toString())

    /**
     * Progress only prints; step does not move until onSuccess.
     */
    override fun onRegistrationProgress(progressJson: String) = println("$step progress: $progressJson")

    override fun onTransactionProgress(progressJson: String) = println("$step progress: $progressJson")

    companion object {
        const val EXTRA_CONFIG = "config"
        const val EXTRA_HASH_KEY = "hashKey"
        const val EXTRA_ACS_TXN_ID = "acsTxnId"
    }
}
