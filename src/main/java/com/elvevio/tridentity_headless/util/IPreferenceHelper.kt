/*
 * Declares the store through which the SDK reads and writes its persisted state. That state covers
 * keys and secrets, customer, client and device ids, location, feature and security flags, consent
 * and terms versions, transaction details and theme settings. Each value has a setter and getter
 * pair, and clearPrefs acts on the store as a whole. Callers depend only on this interface, so any
 * implementation that keeps each getter returning what its paired setter stored can back them.
 */
package com.elvevio.tridentity_headless.util

@Suppress("INAPPLICABLE_JVM_NAME")
interface IPreferenceHelper {

    fun setApiKey(apiKey: String)
    /**
     * Getters return non-null String, Boolean or Int, so an implementation must supply a default
     * when nothing has been stored yet.
     */
    fun getApiKey(): String
    fun setEnv(value: String)
    fun getEnv(): String
    fun setAesKey(aesKey: String)
    fun getAesKey(): String
    fun setSk(sk: String)
    fun getSk(): String
    fun setLastSecurityCheck(time: String)
    fun getLastSecurityCheck(): String
    fun setClientId(userId: String)
    fun getClientId(): String
    fun setCustId(custId: String)
    fun getCustId(): String
    fun setQRCustId(custId: String)
    fun getQRCustId(): String
    fun setQRClientId(custId: String)
    fun getQRClientId(): String
    fun setMobileNum(mobile: String)
    fun getMobileNum(): String
    /**
     * Latitude and longitude are kept as Strings, so any numeric use needs them parsed first.
     */
    fun setLatitude(custId: String)
    fun getLatitude(): String
    fun setLongitude(custId: String)
    fun getLongitude(): String
    fun setDeviceID(androidId: String)
    fun getDeviceID(): String
    fun setRegistered(value: Boolean)
    fun isRegistered(): Boolean
    fun setDynamicCodeEnabled(value: Boolean)
    fun isDynamicCodeEnabled(): Boolean
    fun setTokenValidated(value: Boolean)
    fun isTokenValidated(): Boolean
    /**
     * Pairs with isConsentUpdated; the setter's spelling differs, so search for both names when
     * tracing this flag.
     */
    fun setConsetUpdated(value: Boolean)
    fun isConsentUpdated(): Boolean
    /**
     * Takes no key, so it acts on the store as a whole rather than on one value.
     */
    fun clearPrefs()
    fun setPushEnabled(value: Boolean)
    fun pushEnabled(): Boolean
    fun setBiometricEnabled(value: Boolean)
    fun biometricEnabled(): Boolean
    fun setOFFLINEEnabled(value: Boolean)
    fun setTxnEnabled(value: Boolean)
    fun offlineEnabled(): Boolean
    fun txnEnabled(): Boolean
    fun setKey(value: String)
    fun getKey(): String
    fun setIV(value: String)
    fun getIV(): String
    fun setDC(value: String)
    fun getDC(): String
    fun setTxnId(value: String)
    fun getTxnId(): String
    fun getServeIpAddress(): String
    fun setServeIpAddress(value: String)
    fun setEnvQA(value: String)
    fun getEnvQA(): String
    fun setBindingStatus(value: Boolean)
    fun getBindingStatus(): Boolean
    fun setServiceStatus(state: String)
    fun getServiceStatus(): String
    fun setMalwareStatus(value: Boolean)
    fun getMalwareStatus(): Boolean
    fun setHeadlessStatus(value: Boolean)
    fun getHeadlessStatus(): Boolean
    fun setUSBStatus(value: Boolean)
    fun getUSBStatus(): Boolean
    fun setCallState(value: Int)
    fun getCallState(): Int
    fun setJailbreak(value: Boolean)
    fun getJailbreak(): Boolean
    fun setconsentVersion(version: String)
    fun getconsentVersion(): String
    fun settandcVersion(version: String)
    /**
     * The getter for settandcVersion, despite the different spelling.
     */
    fun gettandcersion(): String
    fun setSIMIndex(id: Int)
    fun getSIMIndex(): Int
    fun setSubscriptionId(id: Int)
    fun getSubscriptionId(): Int
    fun setAppClosure(value: Boolean)
    fun getAppClosure(): Boolean
    fun setblockSSandSM(value: Boolean)
    fun getblockSSandSM(): Boolean
    fun setMerchantName(value: String)
    fun getMerchantName(): String
    fun setTxnAmount(value: String)
    fun getTxnAmount(): String
    fun setBT(value: String)
    fun getBT(): String
    fun setBinId(value: String)
    fun getBinId(): String
    fun setBankid(value: String)
    fun getBankId(): String
    fun setAuthType(value: String)
    fun getAuthType(): String
    fun setUID(uid: String)
    fun getUID(): String
    /**
     * Takes one id while getBcIdList returns a single String; how ids are combined into that
     * String is left to the implementation.
     */
    fun updateBcIdList(bcid: String)
    fun getBcIdList(): String
    fun setSecurity(value: Boolean)
    fun isSecured(): Boolean
    fun setSP(value: Boolean)
    fun getSP(): Boolean
    fun setOverLay(value: Boolean)
    fun isOverLay(): Boolean
    fun setFKeys(value: String)
    /**
     * Pairs with setFKeys; likewise getAnalyticsUr pairs with setAnalyticsUrl, and setBankid pairs
     * with getBankId.
     */
    fun getFkey(): String
    fun setApiTheme(value: String)
    fun getApiTheme(): String
    fun setAnalyticsUrl(value: String)
    fun getAnalyticsUr(): String
    fun saveCustomerData(value: String)
    fun getCustomerData(): String

    /*
     * The getters and setters above under the property names their callers use, e.g.
     * prefs.apiKey for getApiKey() and prefs.registered = false for setRegistered(false). Each
     * accessor gets its own JVM name so it does not clash with the function it reads or writes.
     */
    var apiKey: String
        @JvmName("apiKeyProperty") get() = getApiKey(); @JvmName("apiKeyProperty") set(value) = setApiKey(value)
    var env: String
        @JvmName("envProperty") get() = getEnv(); @JvmName("envProperty") set(value) = setEnv(value)
    var uid: String
        @JvmName("uidProperty") get() = getUID(); @JvmName("uidProperty") set(value) = setUID(value)
    var UID: String
        @JvmName("UIDProperty") get() = getUID(); @JvmName("UIDProperty") set(value) = setUID(value)
    var custId: String
        @JvmName("custIdProperty") get() = getCustId(); @JvmName("custIdProperty") set(value) = setCustId(value)
    var deviceID: String
        @JvmName("deviceIDProperty") get() = getDeviceID(); @JvmName("deviceIDProperty") set(value) = setDeviceID(value)
    var mobileNum: String
        @JvmName("mobileNumProperty") get() = getMobileNum(); @JvmName("mobileNumProperty") set(value) = setMobileNum(value)
    var latitude: String
        @JvmName("latitudeProperty") get() = getLatitude(); @JvmName("latitudeProperty") set(value) = setLatitude(value)
    var longitude: String
        @JvmName("longitudeProperty") get() = getLongitude(); @JvmName("longitudeProperty") set(value) = setLongitude(value)
    var subscriptionId: Int
        @JvmName("subscriptionIdProperty") get() = getSubscriptionId(); @JvmName("subscriptionIdProperty") set(value) = setSubscriptionId(value)
    var txnId: String
        @JvmName("txnIdProperty") get() = getTxnId(); @JvmName("txnIdProperty") set(value) = setTxnId(value)
    var authType: String
        @JvmName("authTypeProperty") get() = getAuthType(); @JvmName("authTypeProperty") set(value) = setAuthType(value)
    var binId: String
        @JvmName("binIdProperty") get() = getBinId(); @JvmName("binIdProperty") set(value) = setBinId(value)
    var dc: String
        @JvmName("dcProperty") get() = getDC(); @JvmName("dcProperty") set(value) = setDC(value)
    var fKeys: String
        @JvmName("fKeysProperty") get() = getFkey(); @JvmName("fKeysProperty") set(value) = setFKeys(value)
    val fkey: String
        @JvmName("fkeyProperty") get() = getFkey()
    var sp: Boolean
        @JvmName("spProperty") get() = getSP(); @JvmName("spProperty") set(value) = setSP(value)
    var apiTheme: String
        @JvmName("apiThemeProperty") get() = getApiTheme(); @JvmName("apiThemeProperty") set(value) = setApiTheme(value)
    var analyticsUrl: String
        @JvmName("analyticsUrlProperty") get() = getAnalyticsUr(); @JvmName("analyticsUrlProperty") set(value) = setAnalyticsUrl(value)
    val analyticsUr: String
        @JvmName("analyticsUrProperty") get() = getAnalyticsUr()
    var serviceStatus: String
        @JvmName("serviceStatusProperty") get() = getServiceStatus(); @JvmName("serviceStatusProperty") set(value) = setServiceStatus(value)
    var bindingStatus: Boolean
        @JvmName("bindingStatusProperty") get() = getBindingStatus(); @JvmName("bindingStatusProperty") set(value) = setBindingStatus(value)
    var registered: Boolean
        @JvmName("registeredProperty") get() = isRegistered(); @JvmName("registeredProperty") set(value) = setRegistered(value)
    val isRegistered: Boolean
        @JvmName("isRegisteredProperty") get() = isRegistered()
    var tokenValidated: Boolean
        @JvmName("tokenValidatedProperty") get() = isTokenValidated(); @JvmName("tokenValidatedProperty") set(value) = setTokenValidated(value)
    var consetUpdated: Boolean
        @JvmName("consetUpdatedProperty") get() = isConsentUpdated(); @JvmName("consetUpdatedProperty") set(value) = setConsetUpdated(value)
    var pushEnabled: Boolean
        @JvmName("pushEnabledProperty") get() = pushEnabled(); @JvmName("pushEnabledProperty") set(value) = setPushEnabled(value)
    var biometricEnabled: Boolean
        @JvmName("biometricEnabledProperty") get() = biometricEnabled(); @JvmName("biometricEnabledProperty") set(value) = setBiometricEnabled(value)
    var OFFLINEEnabled: Boolean
        @JvmName("OFFLINEEnabledProperty") get() = offlineEnabled(); @JvmName("OFFLINEEnabledProperty") set(value) = setOFFLINEEnabled(value)
}
