/*
 * Holds registration-screen state as LiveData. The handler classes post into it, and observers
 * read it through aliases that name the same instances. showSimSelector asks the headless SDK for
 * SIM cards, parses the JSON callback into SIMCard objects and posts the list. When the code is
 * not "200", it posts the whole response as an error instead. The shared Gson and PrefsUtil are
 * used by the handlers for parsing and token state.
 */
package com.elvevio.tridentity.sdk.ui.activity.register

import android.content.Context
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.TridentityRepository
import com.elvevio.tridentity_headless.di.SimSelectorCallBack
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import com.elvevio.tridentity_headless.model.SIMCard
import com.elvevio.tridentity_headless.util.PrefsUtil
import org.json.JSONArray
import org.json.JSONObject

public class RegisterViewModel(tridentityRepository: TridentityRepository) : ViewModel() {

    val tag = "RegisterViewModel"

    /**
     * Replaced on every "200" SIM callback; reading it before the first one throws
     * UninitializedPropertyAccessException.
     */
    lateinit var aSIMCards: ArrayList<SIMCard?>

    val simCardsLiveData = MutableLiveData<ArrayList<SIMCard?>?>()
    // Same instance as simCardsLiveData, exposed to observers
    val simCardsData: MutableLiveData<ArrayList<SIMCard?>?> = simCardsLiveData
    val errorLiveData = MutableLiveData<JSONObject>()
    // Same instance as errorLiveData, exposed to observers
    val errorData: MutableLiveData<JSONObject> = errorLiveData
    val prefsUtil: PrefsUtil = PrefsUtil(tridentityRepository.context)

    val gson = Gson()

    /**
     * The handlers post false here when their responses arrive.
     */
    val progressLiveData = MutableLiveData<Boolean>()

    val deviceStatusLiveData = MutableLiveData<DeviceStatus>()
    // Same instance as deviceStatusLiveData, exposed to observers
    val deviceStatusData: MutableLiveData<DeviceStatus> = deviceStatusLiveData

    val deviceLiveData = MutableLiveData<ResponseObjectDevice>()
    // Same instance as deviceLiveData, exposed to observers
    val deviceData: MutableLiveData<ResponseObjectDevice> = deviceLiveData


    /**
     * Records the customer's consent with the backend, as the SIM-binding flow submits it; the
     * reply reaches deviceLiveData through UpdateDeviceHandler.
     */
    fun updateDeviceConsent(context: Context) {
        val customerPayload = JsonObject().apply {
            addProperty("customerId", prefsUtil.custId)
            if (!TextUtils.isEmpty(prefsUtil.uid)) addProperty("uid", prefsUtil.uid)
        }
        HeadlessTridentitySDK.getInstance().updateConsent(context, customerPayload, UpdateDeviceHandler(this))
    }

    fun showSimSelector(context: AppCompatActivity) {
        // Updates from the callback use postValue, so they may come from any thread.
        HeadlessTridentitySDK.getInstance().setUpSimSelector(context, object : SimSelectorCallBack { override fun fetchAvailableSims(event: String) {

            val jsonResponse = JSONObject(event)

            if (jsonResponse.getString("code") == "200") {
                // The data field is read as a string and reparsed into its own JSONObject.
                val dataJSONObject = JSONObject(jsonResponse.getString("data"))
                aSIMCards = ArrayList<SIMCard?>()
                // If simCard is missing or an empty array, nothing is posted, and aSIMCards is
                // left holding an empty list.
                if (dataJSONObject.has("simCard") && JSONArray(
                        dataJSONObject.getString(
                            "simCard"
                        )
                    ).length() != 0
                ) {
                    var i: Int
                    aSIMCards = ArrayList<SIMCard?>()
                    val json = JSONArray(dataJSONObject.getString("simCard"))
                    i = 0
                    // Each entry must have id, subscriptionId, label and displayName; a missing
                    // key throws JSONException out of the callback, and nothing is posted.
                    while (i < json.length()) {
                        val simId = json.getJSONObject(i).getInt("id")
                        val simSlot = json.getJSONObject(i).getInt("subscriptionId")
                        val simLabel = json.getJSONObject(i).getString("label")
                        val displayName = json.getJSONObject(i).getString("displayName")
                        val simCard = SIMCard(simId, simSlot, simLabel, displayName)
                        aSIMCards.add(simCard)
                        i++
                    }
                    // The list is posted once, after every entry has parsed, and the same list
                    // object stays in aSIMCards.
                    simCardsLiveData.postValue(aSIMCards)
                }
            } else {
                errorLiveData.postValue(jsonResponse)
            }
        } })
    }

}
