/*
 * Runs the README's example under Robolectric. MerchantActivity plays the app; this class plays the
 * phone (one SIM, a fingerprint enrolled, network time), its user, who touches the sensor when the
 * SDK asks, and the phone network, which carries the binding SMS to the backend stand-in.
 */
package com.elvevio.example

import android.content.Intent
import android.provider.Settings
import android.telephony.SmsManager
import com.elvevio.tridentity.sdk.UiHarness
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

class RunExample : UiHarness() {

    @Test
    fun merchantApp() {
        enrolFingerprint()
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 1)
        val intent = Intent(context, MerchantActivity::class.java)
            .putExtra(MerchantActivity.EXTRA_CONFIG, uiConfig().toString())
            .putExtra(MerchantActivity.EXTRA_HASH_KEY, hashKey)
            .putExtra(MerchantActivity.EXTRA_ACS_TXN_ID, "ACS-1")
        val screen = Robolectric.buildActivity(MerchantActivity::class.java, intent).setup()
        val sms = shadowOf(context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId))
        var delivered = false
        run(60) {
            if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            val sent = sms.lastSentTextMessageParams
            if (sent != null && !delivered) {
                delivered = deliverSms(sent)
            }
            screen.get().finished
        }
        screen.pause().stop().destroy()
    }
}
