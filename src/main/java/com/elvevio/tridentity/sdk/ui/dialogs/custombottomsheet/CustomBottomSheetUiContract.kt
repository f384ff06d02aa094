/*
 * Declares what a bottom sheet layout binder must provide: setup, event wiring, screen switching,
 * SIM grid updates, and progress or success transitions.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import android.widget.GridView

interface CustomBottomSheetUiContract {
    fun initialize()
    fun setEventListener(listener: BottomSheetEventListener)
    fun showScreen(screen: BottomSheetScreen)
    fun updateSimUi(update: BottomSheetSimUiUpdate)
    fun getSimGridView(): GridView?
    fun setProceedButtonEnabled(enabled: Boolean)
    fun startProgressAnimation(isSuccess: Boolean, onComplete: () -> Unit)
    fun showRegistrationSuccessTransition(screen: BottomSheetScreen.Success, onComplete: () -> Unit)
    fun onDismiss()
    /**
     * The default false means the binder does not consume back presses.
     */
    fun onBackPressed(): Boolean = false
    fun closeExitBottomDialog() {}
}
