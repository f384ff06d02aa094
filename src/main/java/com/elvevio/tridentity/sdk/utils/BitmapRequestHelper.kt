package com.elvevio.tridentity.sdk.utils

import android.graphics.Bitmap

/**
 * Fetches one image for BitmapLoader: downloads it, crops the white border and scales it to the
 * requested height.
 */
class BitmapRequestHelper {
    fun fetchBitmap(key: String, option: Int): Bitmap? = BitmapCropCoroutine(key, option).cropAndScale()
}
