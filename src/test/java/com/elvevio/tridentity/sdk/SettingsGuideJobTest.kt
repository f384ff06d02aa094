/*
 * Builds each settings guide sheet in its own host activity and checks it. The test reads the
 * sheet's four step texts, compares the third with the expected string resource, and clicks the
 * primary button to check which settings action is started. After the loop, requestConsentFor is
 * called on a plain Activity, and the test checks that NavigateToSettingsActivity is started with
 * the requested permission flagged as an extra.
 */
package com.elvevio.tridentity.sdk

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.stubs.keystore.AndroidKeyStoreProvider
import com.elvevio.tridentity.sdk.ui.dialogs.OpenSettingsBottomSheet
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.PermissionGuideType
import com.elvevio.tridentity.sdk.utils.NavigateToSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings guides show their steps and their button opens the settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsGuideJobTest {
    /**
     * sheet is a factory rather than a built sheet because each sheet needs its own host activity.
     * thirdStep is the string resource expected as step three, and opens is the intent action the
     * primary button must start.
     */
    private class Guide(val sheet: (AppCompatActivity) -> OpenSettingsBottomSheet, val thirdStep: Int, val opens: String)

    @Test
    fun guidesShowStepsAndOpenSettings() {
        AndroidKeyStoreProvider.install()
        val guides = listOf(
            Guide({ OpenSettingsBottomSheet(it, permission = true, permissionGuideType = PermissionGuideType.SMS) },
                R.string.elvevio_step_tap_permissions_allow_sms, Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
            Guide({ OpenSettingsBottomSheet(it, permission = true, permissionGuideType = PermissionGuideType.PHONE) },
                R.string.elvevio_step_tap_permissions_enable_phone, Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
            Guide({ OpenSettingsBottomSheet(it, autoTimeEnabled = true) },
                R.string.elvevio_step_enable_automatic_date_time, Settings.ACTION_DATE_SETTINGS)
        )
        for (guide in guides) {
            // A fresh host for each guide keeps nextStartedActivity and the fragment tag lookup
            // limited to this guide's sheet.
            val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            OpenSettingsBottomSheet.show(host, guide.sheet(host))
            // Lets the fragment transaction from show commit, so findFragmentByTag can find the
            // sheet.
            shadowOf(Looper.getMainLooper()).idle()
            val view = host.supportFragmentManager.findFragmentByTag("OpenSettingsBottomSheet")!!.requireView()

            // Each step id is an included layout with its own stepText child, so steps[2] is the
            // third step.
            val steps = listOf(R.id.step1, R.id.step2, R.id.step3, R.id.step4)
                .map { view.findViewById<View>(it).findViewById<TextView>(R.id.stepText).text.toString() }
            assertTrue(steps.all { it.isNotEmpty() })
            assertEquals(host.getString(guide.thirdStep), steps[2])

            view.findViewById<View>(R.id.btnPrimaryAction).performClick()
            // nextStartedActivity returns the earliest unread started intent, so the button's
            // start must be the first on this host.
            assertEquals(guide.opens, shadowOf(host).nextStartedActivity.action)
        }

        // A host that cannot carry the consent fragment is sent to NavigateToSettingsActivity
        val plainHost = Robolectric.buildActivity(Activity::class.java).setup().get()
        /**
         * The permission name passed here comes back as the boolean extra key checked at the end.
         */
        TridentitySDK.getInstance().requestConsentFor(plainHost, "PHONE_STATE")
        val started = shadowOf(plainHost).nextStartedActivity
        assertEquals(NavigateToSettingsActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("PHONE_STATE", false))
    }
}
