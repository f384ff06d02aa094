package com.elvevio.tridentity.sdk

import androidx.appcompat.app.AppCompatActivity

/**
 * The screen a registered user lands on: opened by a txnAuth notification (with its extras), by
 * the sim-movement notice and by the consent and terms dialogs when registration with history is
 * enabled.
 */
class RegisteredUserActivity : AppCompatActivity(), RegistrationNavigator
