/*
 * Calls TridentitySDK's public entries against the harness's backend and Robolectric phone:
 * configuration, registration through the permission and SIM selection sheets, local and remote
 * status checks, deregistration, SIM change handling, theming and refused calls. Most tests
 * register first, then call configureUi again with the returned customer id before the entry under
 * test. Each test then waits with run until the Probe is done. Assertions read both sides: the
 * backend's recorded requests and customers, and the SDK's stored state through PrefsUtil and
 * HeadlessTridentitySDK. unfinished inspects a drawn sheet for wordless buttons, empty images,
 * failure parts and overlapping texts.
 */
package com.elvevio.tridentity.sdk

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.elvevio.stubs.backend.BackendSettings
import com.elvevio.stubs.backend.TridentityBackend
import com.elvevio.tridentity.sdk.ui.dialogs.CustomBottomSheet
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.Probe
import com.elvevio.tridentity_headless.util.PrefsUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The UI entries, each called as a merchant app calls TridentitySDK. */
class UiJobsTest : UiHarness() {

    /** Native graphics, so that the sheet's texts take the widths they are drawn with. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun registerBindsTheChosenSim() {
        // A Pair, so first is the subscription id (8) and second is that SIM's number. The number
        // is later used as mobileNumber and as the expected sender.
        val second = 8 to "+919812345678"
        // mapIndexed supplies the slot. The harness's SIM goes in slot 0 as "SIM 1" and the second
        // SIM in slot 1 as "SIM 2".
        val sims = listOf(subscriptionId to PHONE, second).mapIndexed { slot, (id, number) ->
            SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setDisplayName("SIM ${slot + 1}")
                .setCarrierName("Carrier ${slot + 1}").setNumber(number).buildSubscriptionInfo()
        }
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims)
        enrolFingerprint()
        val phoneAndSms = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        // Both permissions start denied, so registration has to request them through the
        // permission sheet.
        shadowOf(context as Application).denyPermissions(*phoneAndSms)
        val activity = hostActivity()
        // The registerCustomer request is later checked to carry this number.
        val config = uiConfig().put("mobileNumber", second.second)
        configureUi(activity, config)
        val probe = Probe()
        ui.initiateRegistration(activity, config, probe)

        // The permission sheet asks; the user allows both.
        run { shadowOf(activity).lastRequestedPermission != null }
        // The captured request supplies the requestCode and permission order that are fed back
        // below. The shadow application is granted first, so permission checks agree with the
        // result.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(phoneAndSms.toList(), asked.requestedPermissions.toList())
        shadowOf(context as Application).grantPermissions(*phoneAndSms)
        // The result array has one entry per requested permission, all granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Biometric setup, then the SIM selection sheet lists both SIMs; the user picks the second.
        run { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The fingerprint step comes before the SIM selection sheet appears.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val grid = activity.findViewById<GridView>(R.id.gridrViewSimLayout)
        // Grid children exist only after layout, so the test waits for both rows.
        run { grid.childCount == 2 }
        assertEquals(listOf("SIM 1", "SIM 2"), (0..1).map { grid.getChildAt(it).findViewById<TextView>(R.id.textViewOperatorId).text.toString() })
        // The header's parent is treated as the sheet root that unfinished walks.
        val sheet = activity.findViewById<View>(R.id.layout_bank_header).parent as View
        assertEquals(emptyList<String>(), unfinished(sheet))
        // Child 1 is slot 1, the second SIM.
        grid.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.buttonRegister).performClick()

        // The binding SMS goes out on the chosen SIM to the vendor number; the network hands it to the backend once
        // the SDK has polled a pending status.
        val sms = shadowOf(context.getSystemService(SmsManager::class.java).createForSubscriptionId(second.first))
        // The wait needs both conditions: the SMS sent on the chosen SIM, and at least one status
        // poll recorded by the backend.
        run { sms.lastSentTextMessageParams != null && backend.requests().any { it.path.startsWith("customer/v2/checkRegistrationStatus") } }
        // Nothing went out on the slot-0 SIM.
        assertNull(shadowOf(context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)).lastSentTextMessageParams)
        val sent = sms.lastSentTextMessageParams
        assertEquals(backend.settings.vendorNumber, sent.destinationAddress)
        // The SMS is delivered as sent from the second SIM's number, and deliverSms must report
        // that it was accepted.
        assertTrue(deliverSms(sent, second.second))
        val title = activity.findViewById<View>(R.id.fingerprintSetupResultLayout).findViewById<TextView>(R.id.textView_title)
        // The success screen, once drawn, shows none of the failure parts; then the sheet closes.
        var successPage: List<String>? = null
        // The first layout pass that shows the success title stores a snapshot. The `?:` keeps
        // that first snapshot on later passes. If the title never shows, successPage stays null
        // and the assertion below fails.
        sheet.viewTreeObserver.addOnGlobalLayoutListener {
            if (title.text == "Fingerprint Enabled!") successPage = successPage ?: unfinished(sheet)
        }
        run { probe.done }
        assertEquals(emptyList<String>(), successPage)

        // probe.errors is the failure message, so a failed run shows what the SDK reported.
        assertEquals(probe.errors.toString(), "registration_comm_success",
            json(probe.successes.single()).getAsJsonObject("subParam").get("customerStatus").asString)
        // The progress messages must arrive in exactly this order.
        assertEquals(listOf("sim_validation_passed", "parameter_validation_passed", "security_validation_passed",
            "biometric_validation_passed", "sms_token_fetched", "sms_sent_success", "sim_binding_success"),
            probe.progress.map { json(it).get("message").asString })
        val customer = backend.customers().single()
        assertEquals(listOf("registration_comm_success", second.second), listOf(customer.status, customer.boundFrom))
        assertEquals(second.second, backend.requests().single { it.path.startsWith("device/v2/registerCustomer") }.body.get("phoneNumber").asString)
        // distinct keeps first-seen order, so at least one 202 poll must precede the 200 and no
        // other code may appear.
        assertEquals(listOf(202, 200), backend.requests().filter { it.path.startsWith("customer/v2/checkRegistrationStatus") }
            .map { it.response.get("code").asInt }.distinct())
        val stored = HeadlessTridentitySDK.getInstance().getCustomerData()!!.customer.single()
        // The stored subscription id must be the chosen SIM's id, 8.
        assertEquals(listOf(customer.customerId, second.first), listOf(stored.customerId, stored.subscriptionId))
        assertTrue(activity.supportFragmentManager.fragments.none { it.isAdded && it is CustomBottomSheet })
    }

    @Test
    fun configureFetchesTheClientTokenAndTheSdkConfig() {
        // The harness backend is stopped and replaced with one that serves this feature config and
        // these themes.
        backend.stop()
        backend = TridentityBackend(BackendSettings(clientId = CLIENT, hashKey = hashKey,
            featureConfig = """{"enableDynamicCode":false,"deviceBindingUI":"sheet"}""", themes = """{"uiCustomization":{}}""")).start()
        val probe = configureUi(hostActivity())
        assertEquals(probe.errors.toString(), "Configuration Successful", json(probe.successes.single()).get("message").asString)
        // The theme is saved after configuration reports success, so the test waits for it.
        run { PrefsUtil(context).apiTheme.isNotEmpty() }
        // The token came with the device's EC public key; the security checks passed on this phone.
        assertTrue(backend.requests().first().body.get("publicKey").asString.isNotEmpty())
        // The first two requests, in order: the client token, then sdkConfig with the client id in
        // the path.
        assertEquals(listOf("clientToken/generate/token", "client/v2/sdkConfig/$CLIENT"), backend.requests().take(2).map { it.path })
        assertTrue(PrefsUtil(context).isSecured())
        // The backend's feature values must reach both SdkDefaults and the headless SDK.
        assertEquals(listOf(false, "sheet"), listOf(SdkDefaults.featureConfig.enableDynamicCode, SdkDefaults.featureConfig.deviceBindingUI))
        assertEquals("sheet", HeadlessTridentitySDK.getInstance().featureConfig.deviceBindingUI)
    }

    @Test
    fun checkRegistrationStatusLocallyAndOverTheNetwork() {
        val activity = hostActivity()
        val customerId = registerThroughUi(activity)
        configureUi(activity, uiConfig(customerId))
        // No customerId is passed, and the request body checked below shows the configured
        // customer was used.
        val remote = Probe().also { ui.checkRegistrationStatus(activity, JSONObject(), it) }
        run { remote.done }
        val subParam = json(remote.successes.single()).getAsJsonObject("subParam")
        assertEquals(remote.errors.toString(), listOf("registration_comm_success", customerId),
            listOf(subParam.get("customerStatus").asString, subParam.get("customerId").asString))
        assertEquals(customerId, backend.requests().last { it.path.startsWith("customer/v2/checkRegistrationStatus") }
            .body.get("customerId").asString)
        // Request count before the local call. The equal count after it shows the local check made
        // no request.
        val asked = backend.requests().size
        val local = Probe().also { ui.checkRegistrationStatus(activity, JSONObject().put("customerId", customerId), true, false, it) }
        run { local.done }
        assertEquals(local.errors.toString(), "Local intact success", json(local.successes.single()).get("message").asString)
        assertEquals(asked, backend.requests().size)
    }

    @Test
    fun deregistrationClearsTheCustomer() {
        val activity = hostActivity()
        val customerId = registerThroughUi(activity)
        configureUi(activity, uiConfig(customerId))
        val probe = Probe().also { ui.deRegistration(activity, it) }
        run { probe.done }
        assertEquals(probe.errors.toString(), "200", json(probe.successes.single()).get("code").asString)
        assertEquals("deregistration_comm_success", backend.customers().single().status)
        assertFalse(HeadlessTridentitySDK.getInstance().hasAnyCustomer())
        val status = Probe().also { ui.checkRegistrationStatus(activity, JSONObject(), it) }
        run { status.done }
        // With no customer stored, the status check must end with exactly one error.
        assertEquals(status.successes.toString(), 1, status.errors.size)
    }

    @Test
    fun aLoadedSimKeepsTheRegistrationWhenTheRegisteredSimIsThirdOfThree() {
        val activity = hostActivity()
        registerThroughUi(activity)
        // The registered subscription sits in slot 0 but comes third in list order. The other two
        // SIMs, ids 21 and 22, are new.
        val sims = listOf(21 to 1, 22 to 2, subscriptionId to 0).map { (id, slot) ->
            SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo()
        }
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims)
        context.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"))
        // Delivers the SIM-state broadcast to its receivers.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, true), listOf(PrefsUtil(context).isRegistered(), HeadlessTridentitySDK.getInstance().hasAnyCustomer()))
        // The SIM change caused no deregistration request.
        assertTrue(backend.requests().none { it.path.startsWith("device/v2/deregisterCustomer") })
    }

    @Test
    fun backendThemeStylesTheRegistrationSheet() {
        backend.stop()
        // The backend theme sets a green background, yellow text, upper-case transform and a
        // custom proceed label.
        backend = TridentityBackend(BackendSettings(clientId = CLIENT, hashKey = hashKey, themes = """{"uiCustomization":{"buttonCustomization":
            {"primaryButtonCustomization":{"enabledBackgroundColor":"#1B5E20","enabledTextColor":"#FFEB3B"},"buttonTextTransform":"upper_case"}},
            "textCustomization":{"simBindingScreenConfiguration":{"buttonTextForProceed":"Bind my SIM"}}}""")).start()
        enrolFingerprint()
        val activity = hostActivity()
        // The merchant's own red background is overridden, since the button must show the
        // backend's green.
        configureUi(activity, uiConfig().put("themeConfig", JSONObject("""{"uiCustomization":{"buttonCustomization":
            {"primaryButtonCustomization":{"enabledBackgroundColor":"#B71C1C"}}}}""")))
        // The backend theme must be stored before the registration sheet reads it.
        run { PrefsUtil(context).apiTheme.isNotEmpty() }
        // The probe is discarded; only the sheet's styling is checked.
        ui.initiateRegistration(activity, uiConfig(), Probe())
        // A prompt being open means the registration sheet has been built.
        run { ShadowBiometricPrompt.getCurrentPrompt() != null }
        val button = activity.findViewById<Button>(R.id.buttonRegister)
        assertEquals(Color.parseColor("#1B5E20"), (button.background as GradientDrawable).color!!.defaultColor)
        assertEquals(Color.parseColor("#FFEB3B"), button.currentTextColor)
        // The upper_case transform applied to "Bind my SIM".
        assertEquals("BIND MY SIM", button.text.toString())
    }

    @Test
    fun configWithoutBankIdOrUidAnswers308() {
        val activity = hostActivity()
        // Each pass configures without one key. The assertion message names the missing key.
        for (missing in listOf("bankId", "uid")) {
            val probe = configureUi(activity, uiConfig(null, missing))
            assertEquals(missing, "308", json(probe.errors.single()).get("code").asString)
        }
        // Neither refusal sent any request.
        assertTrue(backend.requests().isEmpty())
    }

    @Test
    fun registrationNeedsAResumedScreenAndASim() {
        val activity = hostActivity()
        configureUi(activity)
        // A second host is set up and then paused, so it is not resumed.
        val paused = Robolectric.buildActivity(HostActivity::class.java).setup().pause().get()
        val notResumed = Probe().also { ui.initiateRegistration(paused, uiConfig(), it) }
        // The refusal is asserted without run, so it must arrive synchronously.
        assertEquals("376", json(notResumed.errors.single()).get("code").asString)
        // An empty list means the phone has no active SIM.
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(emptyList())
        val noSim = Probe().also { ui.initiateRegistration(activity, uiConfig(), it) }
        run { noSim.done }
        assertEquals("390", json(noSim.errors.single()).get("code").asString)
        // Neither refusal reached any device endpoint.
        assertTrue(backend.requests().none { it.path.startsWith("device/") })
    }

    @Test
    fun configForAnotherCardOnThisPhoneDeregistersTheOldCustomerFirst() {
        val activity = hostActivity()
        registerThroughUi(activity)
        // A different uid and messageType on the already registered phone.
        val probe = configureUi(activity, uiConfig().put("uid", "CARD2").put("messageType", "02"))
        assertEquals(probe.errors.toString(), 1, probe.successes.size)
        // The old customer is deregistered on the backend, and no customer remains stored.
        assertEquals("deregistration_comm_success", backend.customers().single().status)
        assertFalse(HeadlessTridentitySDK.getInstance().hasAnyCustomer())
    }

    @Test
    fun merchantThemeStylesTheSheetWhenTheBackendSendsNone() {
        enrolFingerprint()
        val activity = hostActivity()
        // The harness backend sends no theme here, so the merchant's colour and label must apply
        // unchanged.
        configureUi(activity, uiConfig().put("themeConfig", JSONObject("""{"uiCustomization":{"buttonCustomization":
            {"primaryButtonCustomization":{"enabledBackgroundColor":"#B71C1C"}}},
            "textCustomization":{"simBindingScreenConfiguration":{"buttonTextForProceed":"Bind my SIM"}}}""")))
        ui.initiateRegistration(activity, uiConfig(), Probe())
        run { ShadowBiometricPrompt.getCurrentPrompt() != null }
        val button = activity.findViewById<Button>(R.id.buttonRegister)
        assertEquals(Color.parseColor("#B71C1C"), (button.background as GradientDrawable).color!!.defaultColor)
        // No text transform is applied, so the label keeps its case.
        assertEquals("Bind my SIM", button.text.toString())
    }

    /**
     * The ids of the shown views under [sheet] that a user would find unfinished: a button, or a
     * block named as one, without words, an image view with neither image nor background, a
     * failure part, and pairs of shown texts drawn over each other.
     */
    private fun unfinished(sheet: View): List<String> {
        // An invisible view hides its whole subtree; a visible one contributes itself and its
        // shown descendants.
        fun shown(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList()
            else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shown(group.getChildAt(it)) } } ?: emptyList())
        // Views without an id are named "", which shows up in the list as an empty entry.
        fun name(view: View) = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        // Window coordinates let views under different parents be compared.
        fun bounds(view: View) = IntArray(2).also { view.getLocationInWindow(it) }
            .let { (x, y) -> Rect(x, y, x + view.width, y + view.height) }
        val failureParts = listOf(R.id.textView_failure_error_badge, R.id.layout_failure_payment_safe)
        val views = shown(sheet)
        val texts = views.filterIsInstance<TextView>().filter { it.text.isNotBlank() && it.width > 0 && it.height > 0 }
        // && binds tighter than ||. A non-image view named like a button counts when neither it
        // nor any shown descendant is a text in texts, that is, a non-blank, laid-out TextView.
        val wordless = views.filter { it is Button && it.text.isBlank() || it is ImageView && it.drawable == null && it.background == null
            || it.id in failureParts || it !is ImageView && name(it).contains("button", ignoreCase = true) && shown(it).none { part -> part in texts } }
        // Each pair is checked once through drop(index + 1). With three texts that is 3 pairs, and
        // every intersecting pair adds one "a over b" entry.
        val overlaps = texts.flatMapIndexed { index, text -> texts.drop(index + 1)
            .filter { other -> Rect.intersects(bounds(text), bounds(other)) }
            .map { other -> "${name(text)} over ${name(other)}" } }
        // Wordless view names come first, then overlaps. An empty list means the sheet passed.
        return wordless.map(::name) + overlaps
    }
}
