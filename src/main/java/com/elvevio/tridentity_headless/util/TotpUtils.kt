/*
 * Produces the current TOTP code from the key stored in prefs, using UTC epoch milliseconds. If an
 * exception occurs, its message is returned instead of a code. An empty key returns a fixed error
 * text, so callers always receive a String.
 */
package com.elvevio.tridentity_headless.util

import android.content.Context
import android.text.TextUtils
import com.elvevio.tridentity_headless.totp.TotpGenerator
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

object TotpUtils {
    fun getTotp(context: Context): String {
        val prefs = PrefsUtil(context)
        try {
            if (!TextUtils.isEmpty(prefs.fkey)) {
                // The key bytes are the UTF-8 encoding of the stored string.
                val fkey: ByteArray = prefs.fkey.toByteArray(Charsets.UTF_8)
                 val timer=TotpGenerator()
                val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                cal.timeInMillis
                val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                dateFormat.format(cal.time)
                val totp =
                    timer.generateCode(fkey, cal.timeInMillis)
                return totp
            }
        } catch (e: Exception) {
            return e.message.toString()
        }

        return "Something went wrong"
    }
}
