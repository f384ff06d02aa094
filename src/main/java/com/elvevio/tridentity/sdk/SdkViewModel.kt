/*
 * Exposes LiveData holders for the SDK's observers and maps the server feature list onto PrefsUtil
 * flags.
 */
package com.elvevio.tridentity.sdk

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.elvevio.tridentity_headless.SdkRepository
import com.elvevio.tridentity_headless.model.ConsentDetails
import com.elvevio.tridentity_headless.model.ConsentEligibility
import com.elvevio.tridentity_headless.model.Feature
import com.elvevio.tridentity_headless.model.Features
import com.elvevio.tridentity_headless.util.PrefsUtil

class SdkViewModel(val repository: SdkRepository) : ViewModel() {
    val tokenData = MutableLiveData<RegisterResponse>()
    val signData = MutableLiveData<String>()
    val migrateData = MutableLiveData<String>()
    val sdknetworkError = MutableLiveData<Pair<String, String>>()

    private val prefsUtil: PrefsUtil = PrefsUtil(repository.context)
    val prefs get() = prefsUtil
    internal val deregisterLoading = MutableLiveData<Boolean>()

    // Loader flag of the consent flow (loadingState and isLoading are the same flag) and the replies it posts
    val loading = MutableLiveData<Boolean>()
    val loadingState get() = loading
    val isLoading get() = loading
    val consentState = MutableLiveData<ConsentDetails>()
    val transactionState = MutableLiveData<ConsentEligibility>()
    val featuresState = MutableLiveData<Features>()

    /**
     * All three flags are reset first, so a feature missing from the list is turned off, and
     * unknown values are ignored. Example: ["PUSH","BIOMETRIC"] leaves pushEnabled and
     * biometricEnabled true and OFFLINEEnabled false, and an empty list disables all three.
     */
    fun applyFeatures(featuresList: ArrayList<Feature>) {
        prefsUtil.OFFLINEEnabled = false
        prefsUtil.pushEnabled = false
        prefsUtil.biometricEnabled = false

        for (feature in featuresList) {
            when (feature.value) {
                "BIOMETRIC" -> prefsUtil.biometricEnabled = true
                "OFFLINE" -> prefsUtil.OFFLINEEnabled = true
                "PUSH" -> prefsUtil.pushEnabled = true
            }
        }
    }
}
