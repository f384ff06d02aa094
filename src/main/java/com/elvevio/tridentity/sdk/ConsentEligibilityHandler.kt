/*
 * Acts on a consent-eligibility result, and only when its status is SUCCESS. If consent was
 * updated, it fetches consent again while showing progress. Otherwise it opens the history screen,
 * but only when registration with history is enabled.
 */
package com.elvevio.tridentity.sdk

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.ConsentEligibility

internal class ConsentEligibilityHandler(
    private val sdk: BaseTridentSDK,
    private val activity: AppCompatActivity,
) : (ConsentEligibility) -> Unit {

    override fun invoke(consentEligibility: ConsentEligibility) {
        // The match ignores case, so "success" also counts.
        if (consentEligibility.status.equals("SUCCESS", true)) {
            if (consentEligibility.subParam?.consentUpdated == true) {
                // Consent was updated: fetch it again while showing progress
                sdk.run {
                    // isLoading is posted before the request starts, so progress is already
                    // showing while consent loads.
                    mViewModel.isLoading.postValue(true)
                    HeadlessTridentitySDK.getInstance().getConsent(context, ConsentCallbackHandler(mViewModel, context))
                }
            } else
                sdk.run {
                    // Proceed as usual
                    val historyClass = myClassInterface::class.java
                    // An unset enableRegistrationWithHistory counts as false, and then nothing
                    // starts.
                    if (ConfigHolder.features.enableRegistrationWithHistory == true) {
                        activity.startActivity(Intent(activity, historyClass))
                    }
                }

        }
    }
}
