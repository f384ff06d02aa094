package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.TridentitySDK

/**
 * Observes the binding loading state and shows progress or surfaces
 * callback errors when progress cannot be displayed.
 */
class LoadingObserver(private val presenter: SimBindingManager) : (Boolean) -> Unit {
  private var watchedActivity: Any? = null
  override fun invoke(isLoading: Boolean) {
    onLoadingChanged(isLoading)
  }

  private fun onLoadingChanged(isLoading: Boolean) {
    if (isLoading) {
      try {
        // If show() throws, the merchant gets onError code 311 with the exception message.
        presenter.progress.show()
      } catch (e: Exception) {
        TridentitySDK.getInstance().getRegistrationStatusCallback()?.onError(
          311, e.message.toString())
      }
    } else {
      // A single ProgressWatcher is added per activity, bound to the activity's lifecycle.
      if (watchedActivity !== presenter.activity) {
        watchedActivity = presenter.activity
        presenter.mViewModelRegistration.simCardsData.observe(presenter.activity) { it?.let(ProgressWatcher(presenter)) }
      }
    }
  }
}
