package com.elvevio.tridentity.sdk

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.telephony.SmsManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterActivity
import com.elvevio.tridentity.sdk.ui.dialogs.ConsentDialog
import com.elvevio.tridentity.sdk.ui.dialogs.RegisterDialog
import com.elvevio.tridentity.sdk.ui.dialogs.TnCDialog
import com.elvevio.tridentity.sdk.utils.ConsentPermissionHostFragment
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.Probe
import com.elvevio.tridentity_headless.util.PrefsUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The SDK's consent dialogs: consent and terms from the backend, and the user's accept or skip. */
class ConsentJobTest : UiHarness() {

    private inline fun <reified T : DialogFragment> HostActivity.shown(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().singleOrNull { it.isAdded }

    private fun View.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    /** The consent prompt over the registration screen; its Skip has the SDK fetch the consent into the register dialog. */
    private fun skipPrompt(activity: HostActivity): View {
        ConsentDialog.newInstance("Consent Required", "Please enable Notification", (ui as BaseTridentSDK).mViewModel, 0)
            .show(activity.supportFragmentManager, ConsentDialog.TAG)
        shadowOf(Looper.getMainLooper()).idle()
        activity.shown<ConsentDialog>()!!.requireView().findViewById<View>(R.id.buttonCancel).performClick()
        await(Probe()) { activity.shown<RegisterDialog>() != null }
        return activity.shown<RegisterDialog>()!!.requireView()
    }

    /**
     * The merchant's screen starts registration against a backend without the BIOMETRIC feature; with no
     * fingerprint set up yet, it waits at the fingerprint guide while the consent prompts are shown over it.
     */
    private fun startRegistration(): Pair<HostActivity, Probe> {
        backend.stop()
        backend = backendWith(listOf("OFFLINE", "PUSH"))
        val activity = hostActivity()
        configureUi(activity)
        return activity to Probe().also { ui.initiateRegistration(activity, uiConfig(), it) }
    }

    @Test
    fun backendConsentAndTermsAreShownAndTheChoiceReported() {
        val (activity, probe) = startRegistration()
        val (consent, tnc) = backend.settings.run { consent to tnc }

        val dialog = skipPrompt(activity)
        assertEquals(listOf(consent.title, consent.subTitle, "${consent.content}\n\n\n${consent.body.single()}", "Version: ${consent.version}"),
            dialog.texts(R.id.textView, R.id.textView2, R.id.textView3, R.id.textView4))
        assertEquals(listOf("{\"message\":\"Success\"}"), probe.successes)
        assertEquals(listOf(consent.version, tnc.version), PrefsUtil(context).run { listOf(getconsentVersion(), gettandcersion()) })
        // The terms link opens the backend's terms; OK closes them.
        val link = dialog.findViewById<TextView>(R.id.tandc)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        shadowOf(Looper.getMainLooper()).idle()
        val terms = activity.shown<TnCDialog>()!!.requireView()
        assertEquals(listOf(tnc.title, tnc.content, "Version: ${tnc.version}"), terms.texts(R.id.textView, R.id.textView3, R.id.textView4))
        terms.findViewById<View>(R.id.buttonRegister).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.shown<TnCDialog>())

        // Accept: the box ticked, Register opens the registration screen.
        dialog.findViewById<View>(R.id.radioButton).performClick()
        dialog.findViewById<View>(R.id.buttonRegister).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(activity.shown<RegisterDialog>())

        // Skip on the register dialog reports the denial; each skipped prompt reported its own.
        skipPrompt(activity).findViewById<View>(R.id.buttonCancelTextView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.shown<RegisterDialog>())
        assertEquals(listOf("User denied permissions", "User denied permissions", "User denied initiateRegistration").map { "401 $it. Please try again" },
            probe.errors.map { JSONObject(it).run { "${getString("code")} ${getString("message")}" } })
    }

    @Test
    fun acceptingOnAnUnregisteredPhoneRegistersItOnTheRegisterScreen() {
        val (activity, probe) = startRegistration()
        val dialog = skipPrompt(activity)
        dialog.findViewById<View>(R.id.radioButton).performClick()
        dialog.findViewById<View>(R.id.buttonRegister).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The register screen runs the registration of the configured SDK and reports to the merchant's callback.
        enrolFingerprint()
        Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        run { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val sms = shadowOf(context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId))
        run { sms.lastSentTextMessageParams != null }
        assertTrue(deliverSms(sms.lastSentTextMessageParams))
        run { probe.successes.size == 2 }
        assertEquals("registration_comm_success", JSONObject(probe.successes.last()).getJSONObject("subParam").getString("customerStatus"))
        assertEquals("registration_comm_success", backend.customers().single().status)
    }

    @Test
    fun aConsentEligibilityErrorReachesTheRegistrationCallback() {
        val (_, probe) = startRegistration()
        // The phone is not registered yet, so the backend knows no customer to check.
        HeadlessTridentitySDK.getInstance().consentEligibility(ConsentEligibilityCallback((ui as BaseTridentSDK).mViewModel))
        await(probe) { probe.errors.isNotEmpty() }
        assertEquals(listOf("{\"code\":\"400\",\"message\":\"Customer not found\"}"), probe.errors)
    }

    @Test
    fun aPermissionRequestOutlivesTheRecreatedActivity() {
        shadowOf(context as Application).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        val first = Robolectric.buildActivity(HostActivity::class.java).setup()
        ConsentPermissionHostFragment.request(first.get(), "PHONE_STATE", {}, {})
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(first.get()).lastRequestedPermission
        // The phone turns while the system asks; the new screen asks for the result again as it is created.
        val state = Bundle().also { first.saveInstanceState(it) }
        first.pause().stop().destroy()
        val results = mutableListOf<Boolean>()
        val second = Robolectric.buildActivity(HostActivity::class.java).create(state)
        ConsentPermissionHostFragment.request(second.get(), "PHONE_STATE", { results += true }, { results += false })
        second.start().restoreInstanceState(state).postCreate(state)
        // The user allows; the answer reaches the new screen before it resumes.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        second.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        second.resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), results)
        second.pause().stop().destroy()
    }
}
