package com.elvevio.tridentity.sdk.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the bitmap off the main thread and delivers results to pending callbacks.
 */
class BitmapFetchCoroutine(private val key: String, private val option: Int) {
  suspend fun fetch() {
    try {
      // Only the load runs on IO. The cache write and callbacks resume on the launching scope's
      // main dispatcher.
      val bitmap = withContext(Dispatchers.IO) { BitmapLoader.requestHelper.fetchBitmap(key, option) }
      if (bitmap != null) {
        BitmapLoader.bitmapCache[key] = bitmap
        BitmapLoader.pendingCallbacks.remove(key)?.forEach { it(bitmap) }
      } else {
        // A null bitmap drops waiting callbacks without calling them. A later loadBitmap starts a
        // fresh fetch.
        BitmapLoader.pendingCallbacks.remove(key)
      }
    } finally {
      // Cleared even on exception or cancellation, so the key is never stuck as in flight.
      BitmapLoader.pendingKeys.remove(key)
    }
  }
}
