/*
 * Holds nine nullable, mutable text settings with English default copy; as a data class it gets
 * value equality and copy() for overriding single texts.
 */
package com.elvevio.tridentity.sdk.theme

/**
 * biometricSetupText and biometricVerifiedText share the same default, so each must be set on its
 * own to show distinct texts.
 */
data class BottomSheetSimBindingProcessingPopupConfiguration(
     var simSelectionHeaderText: String? = "Select your bank registered number",
     var topHeaderText: String? = "Setting up your biometric",
     var topSubHeaderText: String? = "Please wait",
     var headerTextForContents: String? = "For verification, an sms might be sent from your phone. This action can only be taken once.",
     var subTextForContents: String? = "This may take a moment.",
     var numberVerificationProcessingText: String? = "Almost there...Do not press ‘Back’ or exit the app.",
     var numberVerifiedText: String? = "Verifying your mobile number...",
     var biometricSetupText: String? = "Verifying your mobile number",
     var biometricVerifiedText: String? = "Verifying your mobile number"
)
