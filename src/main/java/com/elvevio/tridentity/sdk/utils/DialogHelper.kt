/*
 * Shows the SDK's registration dialogs and routes their button presses. Each show method checks
 * deviceBindingUI from SdkConfigHolder. The value "overlay" uses a CustomBottomSheet. Any other
 * value inflates register_dialog_layout into an AlertDialog with one themed OK button. The info
 * dialog's OK goes to onContinueClicked, which may open RegisteredUserActivity or finish the host.
 * The failure dialog's OK goes to onErrorDialogClick with action 1. Some paths finish the
 * responseCallBack by casting it to CustomLoaderActivity, so it must be that type whenever it is
 * set there.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity.sdk.BaseTridentSDK
import com.elvevio.tridentity.sdk.CustomLoaderActivity
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.RegisteredUserActivity
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity.sdk.theme.ThemeStyler
import com.elvevio.tridentity.sdk.ui.dialogs.CustomBottomSheet

object DialogHelper {
    /**
     * Dismisses first, then navigates, and never reads the view argument. If
     * enableRegistrationWithHistory is true, it opens RegisteredUserActivity and finishes the
     * host. If it is false or unset and deviceBindingUI is "overlay", the host stays open. With
     * any other UI value the host is finished. The loader step below runs whichever branch was
     * taken.
     */
    @JvmStatic
    fun onContinueClicked(alertDialog: AlertDialog, activity: AppCompatActivity, view: View) {
        alertDialog.dismiss()

        // An unset enableRegistrationWithHistory or launchSDKActivity counts as false.
        if (SdkConfigHolder.configHolder.enableRegistrationWithHistory == true) {
            val registeredUserActivity = RegisteredUserActivity::class.java
            val intent = Intent(activity, registeredUserActivity).apply {
                // CLEAR_TOP reuses a RegisteredUserActivity already in the task and closes the
                // activities above it, rather than stacking a duplicate.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            activity.startActivity(intent)
            activity.finish()
        } else {
            val deviceUi = SdkConfigHolder.configHolder.deviceBindingUI
            if (deviceUi != "overlay") {
                activity.finish()
            }
        }

        // Also closes the loader screen when the SDK launched its own activity. A null callback
        // means there is nothing to close.
        if (SdkConfigHolder.configHolder.launchSDKActivity == true) {
            val callBack = TridentitySDK.getInstance().responseCallBack
            if (callBack != null) {
                (callBack as CustomLoaderActivity).finish()
            }
        }
    }

    /**
     * Positive-button handler for the skip confirmation: tells the listener true, then closes the
     * dialog. The which argument is ignored.
     */
    fun confirmDismiss(
        skipConfirmationListener: SkipConfirmationListener, dialog: DialogInterface, which: Int
    ) {
        skipConfirmationListener.mDismiss(true)
        dialog.dismiss()
    }

    /**
     * Negative-button counterpart of confirmDismiss, reporting false before closing.
     */
    fun cancelDismiss(
        skipConfirmationListener: SkipConfirmationListener, dialog: DialogInterface, which: Int
    ) {
        skipConfirmationListener.mDismiss(false)
        dialog.dismiss()
    }

    /**
     * Dismisses, then acts on buttonAction. A value of 1 finishes the host and any loader, 2 opens
     * the system date settings, and any other value only dismisses.
     */
    fun onErrorDialogClick(
        alertDialog: AlertDialog,
        buttonAction: Int,
        activity: AppCompatActivity,
        view: View
    ) {
        alertDialog.dismiss()
        when (buttonAction) {
            1 -> {
                activity.finish()
                val callBack = BaseTridentSDK.getInstance().responseCallBack
                if (callBack != null) {
                    (callBack as CustomLoaderActivity).finish()
                }
            }

            2 -> {
                val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * showRegisterButton reaches only the bottom-sheet path. The AlertDialog path always shows a
     * single OK button.
     */
    fun showInfoDialog(
        titleString: String, message: String,
        activity: AppCompatActivity,
        showRegisterButton: Boolean,
    ) {
        val uiType = SdkConfigHolder.configHolder.deviceBindingUI
        when (uiType) {
            "overlay" -> {
                val cbs = CustomBottomSheet(
                    activity,
                    titleString,
                    message,
                    false,
                    showRegisterButton,
                    false
                )

                CustomBottomSheet.show(
                    activity = activity,
                    fragment = cbs
                )
            }

            else -> {
                val builder = AlertDialog.Builder(activity)
                val inflater = activity.layoutInflater
                val dialogView = inflater.inflate(R.layout.register_dialog_layout, null)
                // Cancelable, so back or an outside tap closes the dialog without calling
                // onContinueClicked, and the host stays open.
                builder.setView(dialogView).setCancelable(true)
                val dialog = builder.create()
                // Clears the default dialog window background so the inflated layout's own
                // background is what shows.
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val buttonRegister = dialogView.findViewById<Button>(R.id.buttonRegister)
                val buttonCancel = dialogView.findViewById<Button>(R.id.buttonCancel)
                val textView = dialogView.findViewById<TextView>(R.id.textView)
                textView.text = titleString
                val textView3 = dialogView.findViewById<TextView>(R.id.textView3)
                textView3.text = message

                ThemeStyler.applyHeadingStyle(textView, activity)
                ThemeStyler.applySubHeadingStyle(textView3, activity)
                ThemeStyler.applyButtonStyle(buttonRegister, activity)
                ThemeStyler.applyButtonStyle(buttonCancel, activity)

                // Set after the ThemeStyler calls, so this background replaces any they may have
                // set.
                buttonRegister.setBackgroundColor(ThemeStyler.getPrimaryButtonColorInt());
                buttonCancel.setBackgroundColor(ThemeStyler.getPrimaryButtonColorInt());

                // Hides Cancel, leaving the register button, relabelled OK, as the only action.
                buttonCancel.visibility = View.GONE
                buttonRegister.text = activity.getString(R.string.ok)

                buttonRegister.setOnClickListener { view: View ->
                    onContinueClicked(dialog, activity, view)
                }
                dialog.show()
            }
        }
    }

    /**
     * Yes reports true and No reports false to skipCallHandler. Closing the dialog by back or an
     * outside tap reports neither.
     */
    fun showSkipConfirmation(
        message: String,
        activity: AppCompatActivity,
        skipCallHandler: SkipConfirmationListener
    ) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setPositiveButton("Yes") { di: DialogInterface, you: Int ->
            confirmDismiss(skipCallHandler, di, you)
        }
        builder.setNegativeButton("No") { di: DialogInterface, you: Int ->
            cancelDismiss(skipCallHandler, di, you)
        }
        val dialog = builder.create()
        dialog.show()
        // Button colours are set after show(), because getButton returns null until the dialog has
        // been created.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.BLACK)
    }

    fun showFailureDialog(titleString: String, message: String, activity: AppCompatActivity) {
        // In overlay mode, a sheet already added switches to its failure screen instead of a
        // second sheet being stacked. Otherwise a new sheet is shown with every flag false.
        if (SdkConfigHolder.configHolder.deviceBindingUI == "overlay") {
            val existing = CustomBottomSheet.findExisting(activity)
            if (existing != null && existing.isAdded) {
                existing.showFailureScreen(titleString, message)
            } else {
                CustomBottomSheet.show(
                    activity,
                    CustomBottomSheet(activity, titleString, message, false, false, false)
                )
            }
            return
        }

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.register_dialog_layout, null)
        // Not cancelable, so OK is the only way out, and it always leads to onErrorDialogClick
        // with action 1, which finishes the host.
        builder.setView(dialogView).setCancelable(false)
        val dialog = builder.create()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val buttonRegister = dialogView.findViewById<Button>(R.id.buttonRegister)
        val buttonCancel = dialogView.findViewById<Button>(R.id.buttonCancel)
        val textView = dialogView.findViewById<TextView>(R.id.textView)
        textView.text = titleString
        val textView3 = dialogView.findViewById<TextView>(R.id.textView3)
        textView3.text = message
        buttonCancel.visibility = View.GONE
        buttonRegister.text = activity.getString(R.string.ok)

        ThemeStyler.applyHeadingStyle(textView, activity)
        ThemeStyler.applySubHeadingStyle(textView3, activity)
        ThemeStyler.applyButtonStyle(buttonRegister, activity)
        ThemeStyler.applyButtonStyle(buttonCancel, activity)

        buttonRegister.setBackgroundColor(ThemeStyler.getPrimaryButtonColorInt());
        buttonCancel.setBackgroundColor(ThemeStyler.getPrimaryButtonColorInt());

        buttonRegister.setOnClickListener { view -> onErrorDialogClick(dialog, 1, activity, view) }
        // Any exception from show() is caught and not rethrown, so the caller continues and the
        // dialog simply does not appear.
        try {
            dialog.show()
        } catch (t: Exception) {
            t.message
        }
    }
}
