/*
 * Holds the LiveData streams that observers read for transaction work. Challenge, authentication
 * and pre-challenge results, SE token, config sync and push token updates are each wrapped in
 * Resource. Plain string streams carry auto-pay, bank account updates, status and errors.
 */
package com.elvevio.tridentity.sdk

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.elvevio.tridentity_headless.TransactionRepository
import com.elvevio.tridentity_headless.util.PrefsUtil

class TransactionViewModel(repository: TransactionRepository) : ViewModel() {
    val transactionResponse = MutableLiveData<Resource<ChallengeResponse>>()
    val authenticationResponse = MutableLiveData<Resource<ChallengeResponse>>()
    val seTokenResponse = MutableLiveData<Resource<SeTokenResponse>>()
    val configSyncResponse = MutableLiveData<Resource<ConfigSyncResponse>>()
    val updatePushToken = MutableLiveData<Resource<PushTokenUpdateResponse>>()
    val preResponse = MutableLiveData<Resource<ChallengeResponse>>()
    val autoPayData = MutableLiveData<String>()
    private val prefsUtil = PrefsUtil(repository.context)
    val updateBankAccountsData = MutableLiveData<String>()
    val statusData = MutableLiveData<String>()
    val errorData = MutableLiveData<String>()
}
