package com.elvevio.tridentity.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a URL into a bitmap.
 */
public final class BitmapLoader2 {

    /**
     * @param imageUrl - Accepts the image url
     * @return bitmap - Returns the bitmap image, or null if it could not be read
     */
    public static Bitmap downloadBitmap(String imageUrl) {
        Bitmap bitmap = null;
        try (InputStream inputStream = new URL(imageUrl).openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException exception) {
            exception.getMessage();
        }
        return bitmap;
    }
}
