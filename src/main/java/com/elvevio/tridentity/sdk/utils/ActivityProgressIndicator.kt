/*
 * Shows a full-screen progress dialog over an activity and hides it again, from any thread. The
 * constructor builds the dialog once and sizes it to the activity's visible window area. The
 * handler is tied to the main looper, so calls made off the main thread are posted there. Show and
 * dismiss errors are caught and dropped, so neither call throws to its caller.
 */
package com.elvevio.tridentity.sdk.utils

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity.sdk.R

class ActivityProgressIndicator(private val activity: AppCompatActivity) : ProgressIndicator {
    private val dialog: AlertDialog
    private val handler = Handler(Looper.getMainLooper())

    init {

        val context = activity.applicationContext

        // This is filled with the visible part of the window at construction time, so the size
        // stays fixed even if the window changes later.
        val state = Rect()
        val window = activity.window
        window.decorView.getWindowVisibleDisplayFrame(state)

        val builder = AlertDialog.Builder(activity, R.style.myFullscreenAlertDialogStyle)
        val parent: ViewGroup = activity.findViewById(android.R.id.content)
        val view = LayoutInflater.from(context).inflate(R.layout.layout_progress_dialog, parent, false)
        // The minimum size equals the visible frame, since the factor 1.0 leaves it unchanged. A
        // 1080 by 2200 frame gives a 1080 by 2200 view.
        view.minimumWidth = (1.0f * state.width()).toInt()
        view.minimumHeight = (1.0f * state.height()).toInt()
        builder.setView(view)
        dialog = builder.create()
        val dialogWindow = dialog.window
        if (dialogWindow!=null){
            dialogWindow.blockScreenshots()
        }
    }

    override fun show() {
        // On the main thread the dialog opens at once. Otherwise the work is posted and runs
        // later, so the dialog is not yet showing when show returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showDialogNow()
        } else {
            handler.post { showDialogSafely(this) }
        }
    }

    private fun showDialogNow() {
        try {
            // Skips showing when the activity is finishing or destroyed, and skips a second show
            // while the dialog is already up.
            if (!activity.isFinishing && !activity.isDestroyed && !dialog.isShowing) {
                dialog.show()
            }
        } catch (e: Exception) {
            e.message
        }
    }

    override fun dismiss() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                e.message
            }
        } else {
            // The posted runnable checks isShowing on the main thread, so a dismiss posted before
            // its show has run does nothing.
            handler.post { dismissDialogSafely(this) }
        }
    }

    companion object {
        private fun showDialogSafely(indicator: ActivityProgressIndicator) {
            indicator.showDialogNow()
        }

        private fun dismissDialogSafely(indicator: ActivityProgressIndicator) {
            try {
                if (indicator.dialog.isShowing) {
                    indicator.dialog.dismiss()
                }
            } catch (e: Exception) {
                e.message
            }
        }
    }
}
