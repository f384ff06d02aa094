/*
 * Records the latest resumed AppCompatActivity on the shared SDK object so other code can use it
 * as a host; the other lifecycle callbacks do nothing.
 */
package com.elvevio.tridentity.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

internal class ActivityTracker(private val sdk: BaseTridentSDK): Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        // Plain Activity instances and ones already finishing are skipped, so a closing screen
        // never becomes the stored host.
        if (activity is AppCompatActivity && !activity.isFinishing) {
            sdk.lastResumedHostActivity = activity
        }
    }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

}
