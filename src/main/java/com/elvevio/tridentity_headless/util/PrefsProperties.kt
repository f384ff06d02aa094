/*
 * The IPreferenceHelper getters and setters under the property names their callers use, e.g.
 * prefs.apiKey for getApiKey() and prefs.registered = false for setRegistered(false).
 */
package com.elvevio.tridentity_headless.util

var IPreferenceHelper.apiKey: String
    get() = getApiKey(); set(value) = setApiKey(value)
var IPreferenceHelper.env: String
    get() = getEnv(); set(value) = setEnv(value)
var IPreferenceHelper.uid: String
    get() = getUID(); set(value) = setUID(value)
var IPreferenceHelper.UID: String
    get() = getUID(); set(value) = setUID(value)
var IPreferenceHelper.custId: String
    get() = getCustId(); set(value) = setCustId(value)
var IPreferenceHelper.deviceID: String
    get() = getDeviceID(); set(value) = setDeviceID(value)
var IPreferenceHelper.mobileNum: String
    get() = getMobileNum(); set(value) = setMobileNum(value)
var IPreferenceHelper.latitude: String
    get() = getLatitude(); set(value) = setLatitude(value)
var IPreferenceHelper.longitude: String
    get() = getLongitude(); set(value) = setLongitude(value)
var IPreferenceHelper.subscriptionId: Int
    get() = getSubscriptionId(); set(value) = setSubscriptionId(value)
var IPreferenceHelper.txnId: String
    get() = getTxnId(); set(value) = setTxnId(value)
var IPreferenceHelper.authType: String
    get() = getAuthType(); set(value) = setAuthType(value)
var IPreferenceHelper.binId: String
    get() = getBinId(); set(value) = setBinId(value)
var IPreferenceHelper.dc: String
    get() = getDC(); set(value) = setDC(value)
var IPreferenceHelper.fKeys: String
    get() = getFkey(); set(value) = setFKeys(value)
val IPreferenceHelper.fkey: String
    get() = getFkey()
var IPreferenceHelper.sp: Boolean
    get() = getSP(); set(value) = setSP(value)
var IPreferenceHelper.apiTheme: String
    get() = getApiTheme(); set(value) = setApiTheme(value)
var IPreferenceHelper.analyticsUrl: String
    get() = getAnalyticsUr(); set(value) = setAnalyticsUrl(value)
val IPreferenceHelper.analyticsUr: String
    get() = getAnalyticsUr()
var IPreferenceHelper.serviceStatus: String
    get() = getServiceStatus(); set(value) = setServiceStatus(value)
var IPreferenceHelper.bindingStatus: Boolean
    get() = getBindingStatus(); set(value) = setBindingStatus(value)
var IPreferenceHelper.registered: Boolean
    get() = isRegistered(); set(value) = setRegistered(value)
val IPreferenceHelper.isRegistered: Boolean
    get() = isRegistered()
var IPreferenceHelper.tokenValidated: Boolean
    get() = isTokenValidated(); set(value) = setTokenValidated(value)
var IPreferenceHelper.consetUpdated: Boolean
    get() = isConsentUpdated(); set(value) = setConsetUpdated(value)
var IPreferenceHelper.pushEnabled: Boolean
    get() = pushEnabled(); set(value) = setPushEnabled(value)
var IPreferenceHelper.biometricEnabled: Boolean
    get() = biometricEnabled(); set(value) = setBiometricEnabled(value)
var IPreferenceHelper.OFFLINEEnabled: Boolean
    get() = offlineEnabled(); set(value) = setOFFLINEEnabled(value)
