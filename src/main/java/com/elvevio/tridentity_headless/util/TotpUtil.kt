/*
 * Generates a TOTP code through TotpGenerator from the fkey stored in PrefsUtil and the current
 * time in epoch milliseconds.
 */
package com.elvevio.tridentity_headless.util

import android.content.Context
import android.text.TextUtils
import com.elvevio.tridentity_headless.totp.TotpGenerator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

object TotpUtil {
  fun generateTotp(context: Context): String {
    val prefsUtil = PrefsUtil(context)
    try {
      if (!TextUtils.isEmpty(prefsUtil.fkey)) {
        // The key is the UTF-8 encoding of the stored fkey text.
        val key = prefsUtil.fkey.toByteArray()
        val totpGenerator = TotpGenerator()
        val calendar: Calendar =
          Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Epoch milliseconds do not depend on time zone, so the UTC calendar leaves the value
        // passed to the generator unchanged.
        var curUTCTime = calendar.timeInMillis
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val curISTTime: String = sdf.format(calendar.time)
        return totpGenerator.generate(key, curUTCTime)
      }
    } catch (e: Exception) {
      return e.message.toString()
    }
    return "Something went wrong"
  }
}
