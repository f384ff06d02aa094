/*
 * Contract for checking a token on a channel, reporting the result through a ValidateTokenCallback
 * that may be null.
 */
package com.elvevio.tridentity.sdk.di

import android.content.Context
import com.elvevio.tridentity_headless.di.ValidateTokenCallback

interface TokenValidation {
    fun validateToken(
        trident: ValidateTokenCallback?,
        activity: Context,
        token: String,
        channelID: String
    )
}
