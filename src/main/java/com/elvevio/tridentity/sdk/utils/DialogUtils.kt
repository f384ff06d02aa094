/*
 * Shows registration dialogs on an AppCompat activity: a Yes/No confirmation whose answer goes to
 * a ConfirmationListener, and failure bottom sheets built from CustomBottomSheet. The confirmation
 * routes each button to a private handler that reports the choice before dismissing. The failure
 * path reuses a sheet already attached to the activity, so repeated failures update one sheet
 * rather than stacking new ones.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.DialogInterface
import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity.sdk.ui.dialogs.CustomBottomSheet

internal object DialogUtils {
    fun showSkipConfirmationDialog(message:String,activity: AppCompatActivity,listener: ConfirmationListener){
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)

        // Each button calls mDismiss with true or false first, then closes the dialog; dismissing
        // by back press or outside touch calls neither handler.
        builder.setPositiveButton("Yes") { dialogInterface, _ ->onPositiveClick(listener, dialogInterface) }
        builder.setNegativeButton("No"){ dialogInterface, _ ->onNegativeClick(listener, dialogInterface) }

        val dialog = builder.create()
        dialog.show()
        // Buttons exist only after show(), so the colours are set here; the safe call skips a
        // missing button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)

    }


    private fun  onPositiveClick(listener: ConfirmationListener, dialogInterface: DialogInterface){
        listener.mDismiss(true)
        dialogInterface.dismiss()
    }

    private fun onNegativeClick(listener: ConfirmationListener, dialogInterface: DialogInterface){
        listener.mDismiss(false)
        dialogInterface.dismiss()
    }


    /** Opens a failure bottom sheet with the given [cancellable] flag. */
    fun showBottomSheet(
        titleString: String,
        message: String,
        activity: AppCompatActivity,
        cancellable: Boolean
    ) {
        val sheet = CustomBottomSheet(
            activity = activity,
            title = titleString,
            subtitle = message,
            simLayout = false,
            success = false,
            permission = false
        )
        CustomBottomSheet.show(activity, sheet)
    }

    /**
     * Shows the failure screen.
     * - If a sheet is already added, switches it to the failure screen in place.
     * - Otherwise opens a new non-cancellable [CustomBottomSheet].
     */
    fun showFailureSheet(
        titleString: String,
        message: String,
        activity: AppCompatActivity
    ) {
        val existing = CustomBottomSheet.findExisting(activity)
        // A sheet that is found but not added is ignored, and a fresh one is created.
        if (existing != null && existing.isAdded) {
            existing.showFailureScreen(titleString, message)
        } else {
            val sheet = CustomBottomSheet(
                activity = activity,
                title = titleString,
                subtitle = message,
                simLayout = false,
                success = false,
                permission = false
            )
            CustomBottomSheet.show(activity, sheet)
        }
    }

}
