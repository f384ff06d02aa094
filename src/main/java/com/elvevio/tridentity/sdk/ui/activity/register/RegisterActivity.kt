package com.elvevio.tridentity.sdk.ui.activity.register

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.elvevio.tridentity.sdk.BaseTridentSDK
import com.elvevio.tridentity.sdk.R

/**
 * The register screen the register dialog opens. Once resumed, it runs the SDK's registration
 * (permissions, SIM selection, fingerprint, binding SMS, status, success) for the config the
 * merchant passed to configSdk, and the SDK reports to the registration callback already set on it.
 */
class RegisterActivity : AppCompatActivity() {
    val activityTag = "RegisterActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_invocation)
        // initiateRegistration needs the screen resumed; it starts once, not again on each return
        // from the permission or fingerprint prompts.
        if (savedInstanceState == null) lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                val sdk = BaseTridentSDK.getInstance()
                sdk.initiateRegistration(this@RegisterActivity, sdk.jsonObject, sdk.getRegistrationStatusCallback())
            }
        })
    }
}
