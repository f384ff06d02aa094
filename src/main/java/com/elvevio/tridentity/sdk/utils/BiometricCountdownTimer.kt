/*
 * A countdown over timeoutMillis that ticks every 2 s and stores the whole seconds left on the
 * holder. It shows a toast when that count is 4. On finish it marks the holder as timed out,
 * cancels the holder's timer and cancels any active biometric prompt.
 */
package com.elvevio.tridentity.sdk.utils

import android.os.CountDownTimer
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import com.elvevio.tridentity.sdk.R

class BiometricCountdownTimer(
    private val holder: BiometricUtil,
    private val activity: AppCompatActivity,
    timeoutMillis: Long
) : CountDownTimer(timeoutMillis, 2000L) {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 4999 ms gives 4. The toast shows only on a tick whose
        // remaining time falls between 4000 and 4999 ms, and with 2 s ticks some timeouts never
        // land there.
        holder.elapsedTime = millisUntilFinished / 1000
        if (holder.elapsedTime.toInt() == 4) {
            Toast.makeText(
                activity,
                activity.resources.getString(
                    R.string.elvevio_label_seconds_remaining,
                    holder.elapsedTime.toString()
                ),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onFinish() {
        // The timeout flag is set before the prompt is cancelled, so it is already true when
        // cancellation is processed.
        holder.isTimedOut = true
        holder.timeoutTimer?.cancel()
        holder.biometricPrompt?.cancelAuthentication()
    }
}
