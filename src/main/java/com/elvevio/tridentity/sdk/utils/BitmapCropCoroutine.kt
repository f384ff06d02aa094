package com.elvevio.tridentity.sdk.utils

import android.graphics.Bitmap

/**
 * Loads a bitmap from [encodedImage] via [BitmapLoader2], crops it to the bounding box
 * of its non-white pixels and scales it so its height equals [targetHeight].
 *
 * @param encodedImage Image source passed to [BitmapLoader2.downloadBitmap].
 * @param targetHeight Desired height in pixels for the output bitmap.
 */
class BitmapCropCoroutine(private val encodedImage: String, private val targetHeight: Int) {

    /**
     * Performs the crop-and-scale operation.
     *
     * Steps:
     * 1. Loads the bitmap for [encodedImage].
     * 2. Scans all pixels to compute the bounding box of non-white content.
     * 3. Crops to the bounding box region.
     * 4. Scales the cropped bitmap to [targetHeight] height, preserving aspect ratio.
     *
     * @return The cropped and scaled [Bitmap], or `null` if no bitmap could be loaded.
     */
    fun cropAndScale(): Bitmap? {
        var bitmap = BitmapLoader2.downloadBitmap(encodedImage) ?: return null

        val width = bitmap.width
        val height = bitmap.height

        // Min bounds start at the image size and max bounds at 0, so the first non-white pixel
        // sets all four.
        var minX = width
        var minY = height
        var maxX = 0
        var maxY = 0

        val whiteColor = android.graphics.Color.WHITE

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                // Only exact opaque white is skipped. Near-white and transparent pixels count as
                // content.
                if (pixel != whiteColor) {
                    minX = minOf(minX, x)
                    minY = minOf(minY, y)
                    maxX = maxOf(maxX, x)
                    maxY = maxOf(maxY, y)
                }
            }
        }

        // Content spanning x=10..19 gives a croppedWidth of 10.
        val croppedWidth = maxX - minX + 1
        val croppedHeight = maxY - minY + 1

        // An all-white image leaves minX=width and maxX=0, giving a non-positive width, so the
        // original is kept uncropped.
        if (croppedWidth > 0 && croppedHeight > 0) {
            bitmap = Bitmap.createBitmap(bitmap, minX, minY, croppedWidth, croppedHeight)
        }

        // For example, 200x100 with targetHeight 50 gives 50/100*200 = 100.
        val scaledWidth = (targetHeight.toFloat() / bitmap.height * bitmap.width).toInt()

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, targetHeight, true)

    }
}
