/*
 * Holds nullable Boolean switches that turn SDK features on or off.
 */
package com.elvevio.tridentity_headless.model

/**
 * Every switch defaults to true except enableSSLPinning, which defaults to false; any switch may
 * also be set to null.
 */
data class FeatureConfig(
    var enableBiometricWithSIMBindingFlow : Boolean? = true,
    var enableDeviceBinding: Boolean?=true,
    var enableSSLPinning: Boolean? = false,
    var enableDynamicCode: Boolean? = true,
    var requestPermissionFromSDK: Boolean? = true,
    var txnSecurity:Boolean?=true,
    var enableMultiBank:Boolean?=true,

    //If set true, will prefer to use strong box keys.
    var preferStrongBoxKeys: Boolean?=true,

    //"overlay" shows the device binding screens as sheets over the host activity.
    var deviceBindingUI: String? = "overlay",

    // Read by the UI SDK: the SDK starts its own loader activity for registration, a registered
    // user is taken to the history screen, and "uid" makes the status poll send the uid.
    var launchSDKActivity: Boolean? = null,
    var enableRegistrationWithHistory: Boolean? = null,
    var primaryIdentifier: String? = null,
)
