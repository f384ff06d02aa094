/*
 * A closed set of SIM bottom-sheet UI updates: show SIM cards, registration in progress, or an SMS
 * status with a biometric flag.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import com.elvevio.tridentity_headless.model.SIMCard

sealed class BottomSheetSimUiUpdate {
    data class ShowSimCards(val simCards: ArrayList<SIMCard>) : BottomSheetSimUiUpdate()
    object RegisterInProgress : BottomSheetSimUiUpdate()
    data class SmsStatusUpdate(val biometricEnabled: Boolean) : BottomSheetSimUiUpdate()
}
