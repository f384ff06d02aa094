/*
 * Maps a loading flag onto the SDK's progress indicator: true shows it and false hides it.
 */
package com.elvevio.tridentity.sdk

class ProgressHandler(private val sdk: BaseTridentSDK) : (Boolean) -> Unit {

    override fun invoke(loading: Boolean) {
        if (loading) sdk.progress.show()
        else sdk.progress.hide()

    }
}
