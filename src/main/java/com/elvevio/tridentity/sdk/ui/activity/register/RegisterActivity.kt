package com.elvevio.tridentity.sdk.ui.activity.register

import androidx.appcompat.app.AppCompatActivity

/**
 * The register screen the register dialog opens.
 */
class RegisterActivity : AppCompatActivity() {
    val activityTag = "RegisterActivity"
}
