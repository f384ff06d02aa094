/*
 * Callbacks for a bottom sheet's register, skip and permission actions.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

interface BottomSheetEventListener {
    fun onRegisterClicked()
    fun onSkipSimBindingClicked()
    fun onAllowPermissionClicked()
    fun onSkipPermissionClicked()
}
