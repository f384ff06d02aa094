package com.elvevio.tridentity.sdk.utils

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object BitmapLoader {
  /**
   * With Main.immediate, launch starts inline when already on the main thread. SupervisorJob keeps
   * one failed fetch from cancelling the others.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  val requestHelper = BitmapRequestHelper()

  // Cache of loaded bitmaps by key
  val bitmapCache = ConcurrentHashMap<String, Bitmap>()

  // Track keys currently being fetched to avoid duplicate requests
  val pendingKeys = ConcurrentHashMap.newKeySet<String>()

  // Thread-safe callback registry
  val pendingCallbacks = ConcurrentHashMap<String, CopyOnWriteArrayList<(Bitmap) -> Unit>>()

  fun loadBitmap(key: String?, option: Int, onLoaded: (Bitmap) -> Unit) {
    // Null or blank keys return without ever calling onLoaded. Trimming makes " a" and "a" share
    // entries.
    val cleanKey = key?.trim()?.takeIf { it.isNotEmpty() } ?: return

    // Return cached immediately
    bitmapCache[cleanKey]?.let {
      onLoaded(it)
      return
    }

    // Add the callback for this key
    val callbacks = pendingCallbacks.computeIfAbsent(cleanKey) { CopyOnWriteArrayList() }
    // Registered before the in-flight check, so a second caller joins the running fetch instead of
    // starting another.
    callbacks.add(onLoaded)

    // Abort if request already in progress
    if (!pendingKeys.add(cleanKey)) return

    scope.launch { BitmapFetchCoroutine(cleanKey, option).fetch() }
  }

  fun getCachedBitmap(key: String?): Bitmap? {
    val cleanKey = key?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return bitmapCache[cleanKey]
  }
}
