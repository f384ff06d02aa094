/*
 * Checks the error codes that the SDK's entry points answer through onError. Each code is read
 * from the single error a Probe records, and some tests also check that the backend kept no trace
 * of the refused call. A device is made unfit by changing Robolectric's settings, permissions or
 * active SIM after the harness's normal set-up. The customers and transactions these tests need
 * come from register() and configure().
 */
package com.elvevio.tridentity_headless

import android.Manifest
import android.app.Application
import android.provider.Settings
import android.telephony.SubscriptionManager
import com.elvevio.stubs.backend.TridentityBackend
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The codes the headless entries answer when their input or the device is not fit. */
class ErrorCodesTest : HeadlessHarness() {

    /**
     * single() also asserts that exactly one error arrived. Each entry is JSON text, either as the
     * SDK passed it or as Probe builds it from a code and message.
     */
    private fun error(probe: Probe) = json(probe.errors.single())

    @Test
    fun configSdkInAirplaneModeAnswers367() {
        // A phone answers System readers of this moved key from Global; Robolectric keeps the two apart.
        @Suppress("DEPRECATION")
        Settings.System.putInt(context.contentResolver, Settings.System.AIRPLANE_MODE_ON, 1)
        val probe = await(Probe().also { sdk.configSdk(context, config(), it) })
        assertEquals("367", error(probe).code())
    }

    @Test
    fun configSdkWithAConfigThatDoesNotParseAnswers311() {
        // Only this added property separates the config from the one configure() accepts, so it
        // alone must cause the 311.
        val unparsable = config().apply { addProperty("rootedPackageInf", "com.example.rootcheck") }
        val probe = await(Probe().also { sdk.configSdk(context, unparsable, it) })
        assertEquals("311", error(probe).code())
    }

    @Test
    fun registeringWithoutUidAnswers308() {
        // config(null, "uid") removes the uid property. configSdk must still answer 200, so the
        // missing uid only shows at updateConsent.
        configure(config(null, "uid"))
        val probe = await(Probe().also { sdk.updateConsent(context, JsonObject(), it) })
        assertEquals("308", error(probe).code())
        // The backend recorded no customer, so the 308 came without any registration.
        assertTrue(backend.customers().isEmpty())
    }

    @Test
    fun bindingSmsWithoutSmsPermissionAnswers401WithTheText() {
        configure()
        val binding = json(await(Probe().also { sdk.updateConsent(context, JsonObject(), it) }).successes.single())
        // Permission is denied only after updateConsent succeeded, so only the binding SMS step
        // lacks it.
        shadowOf(context as Application).denyPermissions(Manifest.permission.SEND_SMS)
        val sms = SmsProbe()
        sdk.initiateSIMBindingProcess(context, subscriptionId, JSONObject(binding.toString()), JsonObject(), sms)
        // SmsProbe prefixes each event with its kind. The rest is the SDK's JSON, which must carry
        // the code and an smsBody.
        val reply = json(sms.events.single().substringAfter("error "))
        assertEquals("401", reply.code())
        // receiveSms answers true only when the text names a pending customer's keyToken and
        // customerId, the backend's keyword and clientId, and the vendor number. So the reported
        // text is still a usable binding SMS.
        assertTrue(backend.receiveSms(PHONE, backend.settings.vendorNumber, reply.get("smsBody").asString))
    }

    @Test
    fun localStatusCheckOfAnUnregisteredDeviceAnswers305() {
        // No customer was registered in this test, so the check with the true flag finds nothing
        // stored for CUST9.
        configure(config("CUST9"))
        val probe = await(Probe().also { sdk.checkRegistrationStatus(context, JsonObject(), true, it) })
        assertEquals("305", error(probe).code())
    }

    @Test
    fun statusCheckFromAnApplicationContextForAnUnstoredCustomerAnswers305AndClearsTheCustomers() {
        // The customer from register() is stored, but the next session names CUST9 instead.
        register()
        configure(config("CUST9"))
        val probe = await(Probe().also { sdk.checkRegistrationStatus(context, JsonObject().apply { addProperty("clientId", CLIENT) }, false, it) })
        assertEquals("305", error(probe).code())
        // Besides 305, the SDK's stored customer list ends up empty.
        assertTrue(sdk.getCustomerData()!!.customer.isEmpty())
    }

    @Test
    fun statusCheckAfterASimSwapAnswers392AndDeregisters() {
        register()
        // A SIM with another id in the same slot replaces the one register() bound, which the SDK
        // must treat as a swap.
        val otherSim = SubscriptionInfoBuilder.newBuilder().setId(subscriptionId + 1).setSimSlotIndex(0).buildSubscriptionInfo()
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(otherSim)
        val probe = await(Probe().also { sdk.checkRegistrationStatus(context, JsonObject().apply { addProperty("clientId", CLIENT) }, false, it) })
        assertEquals("392", error(probe).code())
        // The 392 is not only reported: the backend record is set to deregistered and the SDK's
        // stored customers are cleared.
        assertEquals(TridentityBackend.DEREGISTERED, backend.customers().single().status)
        assertTrue(sdk.getCustomerData()!!.customer.isEmpty())
    }

    @Test
    fun transactionWithoutAcsTxnIdOrHashKeyAnswers308() {
        val customerId = register()
        val txn = JsonObject().apply { addProperty("status", "success"); addProperty("clientId", CLIENT) }
        // First call: the config has no acsTxnId and txn has no hashKey.
        assertEquals("308", error(await(Probe().also { sdk.processTransaction(context, txn, trident = it) })).code())
        // The second call supplies acsTxnId and sets directProcessAndUpdateTxn, but txn still
        // lacks hashKey, so it must also answer 308.
        configure(config(customerId).apply { addProperty("acsTxnId", "ACS-1") })
        assertEquals("308", error(await(Probe().also { sdk.processTransaction(context, txn, directProcessAndUpdateTxn = true, trident = it) })).code())
        // Neither refused call reached the backend's transaction records.
        assertTrue(backend.transactions().isEmpty())
    }
}
