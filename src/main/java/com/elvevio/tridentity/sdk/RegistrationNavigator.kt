package com.elvevio.tridentity.sdk

/**
 * Marks the screen a registered user is taken to (RegisteredUserActivity); the dialogs and the SDK
 * start that screen when the navigator they hold is one.
 */
interface RegistrationNavigator

typealias SdkComponent = RegistrationNavigator

typealias DefaultSdkComponent = RegisteredUserActivity
