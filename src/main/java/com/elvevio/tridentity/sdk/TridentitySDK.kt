/*
 * Singleton SDK entry point. The internal constructor limits creation to this module, and the
 * companion is a SingletonHolder given TridentitySDKFactory. validateToken ignores all its
 * arguments.
 */
package com.elvevio.tridentity.sdk

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import com.elvevio.tridentity.sdk.di.TokenValidation
import com.elvevio.tridentity_headless.di.ValidateTokenCallback

class TridentitySDK internal constructor() : BaseTridentSDK(), DefaultLifecycleObserver, TokenValidation {

    companion object : SingletonHolder<TridentitySDK>(TridentitySDKFactory)

    override fun validateToken(
        trident: ValidateTokenCallback?,
        activity: Context,
        token: String,
        channelID: String
    ) {
        // No-op.
    }



}
