package com.elvevio.tridentity.sdk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.Probe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** One test per UI job, each called as a merchant app calls TridentitySDK. */
class UiJobsTest : UiHarness() {

    @Test
    fun registerBindsTheChosenSim() {
        val second = 8 to "+919812345678"
        val sims = listOf(subscriptionId to PHONE, second).mapIndexed { slot, (id, number) ->
            SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setDisplayName("SIM ${slot + 1}")
                .setCarrierName("Carrier ${slot + 1}").setNumber(number).buildSubscriptionInfo()
        }
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims)
        enrolFingerprint()
        val phoneAndSms = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        shadowOf(context as Application).denyPermissions(*phoneAndSms)
        val activity = hostActivity()
        await(Probe().also { ui.configSdk(activity, uiConfig(), it) })
        val probe = Probe()
        ui.initiateRegistration(activity, uiConfig(), probe)

        // The permission sheet asks; the user allows both.
        run { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(phoneAndSms.toList(), asked.requestedPermissions.toList())
        shadowOf(context as Application).grantPermissions(*phoneAndSms)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Biometric setup, then the SIM selection sheet lists both SIMs; the user picks the second.
        run { SensorPrompt.open }
        SensorPrompt.touch()
        val grid = activity.findViewById<GridView>(R.id.gridrViewSimLayout)
        run { grid.childCount == 2 }
        assertEquals(listOf("SIM 1", "SIM 2"), (0..1).map { grid.getChildAt(it).findViewById<TextView>(R.id.textViewOperatorId).text.toString() })
        grid.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.buttonRegister).performClick()

        // The binding SMS goes out on the chosen SIM to the vendor number; the network hands it to the backend once
        // the SDK has polled a pending status.
        val sms = shadowOf(context.getSystemService(SmsManager::class.java).createForSubscriptionId(second.first))
        run { sms.lastSentTextMessageParams != null && backend.requests().any { it.path.startsWith("customer/v2/checkRegistrationStatus") } }
        assertNull(shadowOf(context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)).lastSentTextMessageParams)
        val sent = sms.lastSentTextMessageParams
        assertEquals(backend.settings.vendorNumber, sent.destinationAddress)
        assertTrue(backend.receiveSms(second.second, sent.destinationAddress, sent.text))
        sent.sentIntent.send(context, Activity.RESULT_OK, null)
        sent.deliveryIntent.send(context, Activity.RESULT_OK, null)
        val title = activity.findViewById<View>(R.id.fingerprintSetupResultLayout).findViewById<TextView>(R.id.textView_title)
        run { probe.done }
        // The sheet closed on its success screen.
        assertEquals("Fingerprint Enabled!", title.text)

        assertEquals(probe.errors.toString(), "registration_comm_success",
            json(probe.successes.single()).getAsJsonObject("subParam").get("customerStatus").asString)
        assertEquals(listOf("sim_validation_passed", "parameter_validation_passed", "security_validation_passed",
            "biometric_validation_passed", "sms_token_fetched", "sms_sent_success", "sim_binding_success"),
            probe.progress.map { json(it).get("message").asString })
        val customer = backend.customers().single()
        assertEquals(listOf("registration_comm_success", second.second), listOf(customer.status, customer.boundFrom))
        assertEquals(listOf(202, 200), backend.requests().filter { it.path.startsWith("customer/v2/checkRegistrationStatus") }
            .map { it.response.get("code").asInt }.distinct())
        val stored = HeadlessTridentitySDK.getInstance().getCustomerData()!!.customer.single()
        assertEquals(listOf(customer.customerId, second.first), listOf(stored.customerId, stored.subscriptionId))
        assertTrue(activity.supportFragmentManager.fragments.none { it.isAdded && it is com.elvevio.tridentity.sdk.ui.dialogs.CustomBottomSheet })
    }
}
