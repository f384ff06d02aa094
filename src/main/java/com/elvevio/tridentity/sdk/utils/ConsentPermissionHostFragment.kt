/*
 * A fragment with no UI that is attached to an activity to ask for a named group of runtime
 * permissions and report the outcome through two callbacks. The companion's request() sets the
 * type and callbacks and adds the fragment under a fixed tag. onCreate restores the type and builds
 * the PermissionRequester, and the first onResume starts the request. The result goes to a
 * PermissionResultListener that holds this fragment. A type with no mapped permissions counts as
 * granted at once.
 */
package com.elvevio.tridentity.sdk.utils

import android.Manifest
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

class ConsentPermissionHostFragment : Fragment() {

    var permissionType: String = ""
    private lateinit var permissionRequester: PermissionRequester
    var onGranted: (() -> Unit)? = null
    var onDenied: (() -> Unit)? = null

    /**
     * onResume runs again each time the fragment resumes, for example after a system permission
     * dialog closes, so this flag limits each instance to one request.
     */
    private var requestStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getString(TAG)?.let { permissionType = it }
        permissionRequester = PermissionRequester(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(TAG, permissionType)
    }

    override fun onResume() {
        super.onResume()
        if (requestStarted) return
        requestStarted = true

        val permissions = permissionsForType(permissionType)
        // An empty string or an unknown type maps to no permissions, so onGranted runs at once and
        // the fragment detaches without asking.
        if (permissions.isEmpty()) {
            onGranted?.invoke()
            removeSelf()
            return
        }

        // The flag is true for "SMS" and "Permissions" and false for "PHONE_STATE".
        val isSms = permissionType == "SMS" || permissionType == "Permissions"
        permissionRequester.requestPermissions(
            permissions,
            isSms,
            PermissionResultListener(this)
        )
    }

    /**
     * Removal is committed while allowing state loss, so it still goes through after the activity
     * has saved its state.
     */
    fun removeSelf() {
        parentFragmentManager.beginTransaction()
            .remove(this)
            .commitAllowingStateLoss()
    }

    private fun permissionsForType(type: String): List<String> = when (type) {
        "SMS" -> listOf(Manifest.permission.SEND_SMS)
        "PHONE_STATE" -> listOf(Manifest.permission.READ_PHONE_STATE)
        "Permissions" -> listOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS
        )
        else -> emptyList()
    }

    companion object {
        private const val TAG = "ConsentPermissionHostFragment"

        /**
         * Entry point — attaches this fragment to the activity to request the permissions for [permissionType].
         * Safe against double-request: silently ignores if already attached. A fragment restored
         * with its activity has lost its callbacks, so it takes these ones.
         */
        fun request(
            activity: AppCompatActivity,
            permissionType: String,
            onGranted: () -> Unit,
            onDenied: () -> Unit
        ) {
            val fm = activity.supportFragmentManager
            // Guard: don't double-attach if a request is already in flight.
            (fm.findFragmentByTag(TAG) as? ConsentPermissionHostFragment)?.let { existing ->
                if (existing.onGranted == null) {
                    existing.onGranted = onGranted
                    existing.onDenied = onDenied
                }
                return
            }

            val fragment = ConsentPermissionHostFragment().apply {
                this.permissionType = permissionType
                this.onGranted = onGranted
                this.onDenied = onDenied
            }

            fm.beginTransaction()
                .add(fragment, TAG)
                .commitAllowingStateLoss()
        }
    }
}
