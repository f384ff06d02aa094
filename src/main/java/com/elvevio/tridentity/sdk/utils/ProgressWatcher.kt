package com.elvevio.tridentity.sdk.utils

/**
 * Observes the registration list and dismisses progress once it holds two entries.
 */
class ProgressWatcher(private val presenter: SimBindingManager) : (ArrayList<*>) -> Unit {
  override fun invoke(simCards: ArrayList<*>) {
    // Dismisses only at exactly two entries. Any other size leaves the progress showing.
    if (simCards.size == 2) {
      presenter.progress.dismiss()
    }
  }
}
