/*
 * Keeps SDK screens clear of the status bar and lets a full-screen overlay hide the host
 * activity's chrome. Inset listeners read the top status-bar and cutout inset and post the padding
 * or height change to the view. A pair of calls hides and later restores the ActionBar, the
 * sibling views under the content root and any nested Toolbars. The original visibilities live in
 * a per-activity SavedChromeState held in a weak map, so hideOthersForOverlay must be paired with
 * restoreChrome for the same activity, and a second hide before a restore keeps the first saved
 * state.
 */
package com.elvevio.tridentity.sdk.utils

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.WeakHashMap

/**
 * Shared window inset / chrome utilities.
 */
internal object WindowChromeHelper {

    // ──────────────────────────────────────────────────────────────────────────
    // Inset listener helpers
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Sets top padding to (statusBarHeight − viewTop) so the content starts exactly
     * below the status bar without overlapping it.
     */
    fun applyTopPadding(view: View, statusBarHeight: Int) {
        // Only the part of the status bar the view still overlaps is padded. With a 72 px inset
        // and the view at screen y 24 the padding is 48, at y 100 it is 0, and a zero inset clears
        // the top padding.
        val extraTop = if (statusBarHeight > 0) {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            val viewTopOnScreen = loc[1]
            if (viewTopOnScreen < statusBarHeight) statusBarHeight - viewTopOnScreen else 0
        } else 0
        view.setPadding(view.paddingLeft, extraTop, view.paddingRight, view.paddingBottom)
    }

    /**
     * Insets listener that posts [applyTopPadding] with the top inset of the
     * status bars and display cutout.
     */
    fun onApplyTopPaddingInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarHeight = windowInsets
            .getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
            .top
        // Posting defers the screen-position read to a later turn of the main loop rather than
        // doing it during inset dispatch. The insets are returned unconsumed so children still
        // receive them.
        view.post { applyTopPadding(view, statusBarHeight) }
        return windowInsets
    }

    /**
     * Sets the height of a fixed status-bar placeholder view to [statusBarHeight].
     * Hides the view when height is zero.
     */
    fun applyStatusBarHeight(view: View, statusBarHeight: Int) {
        val lp = view.layoutParams
        // Layout params are reassigned only when the height differs, which avoids a layout request
        // on every inset dispatch.
        if (lp.height != statusBarHeight) {
            lp.height = statusBarHeight
            view.layoutParams = lp
        }
        view.visibility = if (statusBarHeight > 0) View.VISIBLE else View.GONE
    }

    /**
     * Insets listener that posts [applyStatusBarHeight] with the top inset of the
     * status bars and display cutout.
     */
    fun onApplyStatusBarHeightInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarHeight = windowInsets
            .getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
            .top
        view.post { applyStatusBarHeight(view, statusBarHeight) }
        return windowInsets
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Overlay chrome management (hide / restore ActionBar + host content)
    // ──────────────────────────────────────────────────────────────────────────

    private val savedStates = WeakHashMap<AppCompatActivity, SavedChromeState>()

    /**
     * Overlay show/hide:
     *  - Hides the host Activity ActionBar and all host content in
     *    [android.R.id.content] except [overlayRoot].
     *  - Hides visible Toolbars nested inside host content that is not part of the overlay.
     *  - Only the overlay remains visible.
     */
    fun hideOthersForOverlay(overlayRoot: View, activity: AppCompatActivity) {
        overlayRoot.translationY = 0f
        // A second call before a restore only refreshes insets, so the first saved visibilities
        // are not overwritten by the already hidden ones.
        if (savedStates.containsKey(activity)) {
            overlayRoot.post { ViewCompat.requestApplyInsets(overlayRoot) }
            return
        }

        val state = SavedChromeState(
            actionBarWasShowing = false,
            toolbarVisibilities = mutableListOf(),
            hostContentVisibilities = mutableListOf()
        )
        savedStates[activity] = state

        // Hide the host Activity ActionBar
        activity.supportActionBar?.let { ab ->
            state.actionBarWasShowing = ab.isShowing
            ab.hide()
        }

        // Hide every child of the content root except the overlay
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        if (content != null) {
            for (i in 0 until content.childCount) {
                val child = content.getChildAt(i)
                if (child === overlayRoot) continue
                state.hostContentVisibilities.add(child to child.visibility)
                // INVISIBLE keeps the host views measured in place, so the layout behind the
                // overlay does not shift.
                child.visibility = View.INVISIBLE
            }
        }

        // Second pass: hide visible Toolbars nested inside each host-content child.
        val contentRoot = activity.findViewById<ViewGroup>(android.R.id.content)
        if (contentRoot != null) {
            // This pass still finds Toolbars under the children hidden above, because a child's
            // own visibility value is unchanged when its parent is hidden.
            for (i in 0 until contentRoot.childCount) {
                val top = contentRoot.getChildAt(i)
                if (top === overlayRoot) continue

                // Skip children that sit inside the overlay itself
                var current: View? = top
                var skip = false
                // Walks up from the child and skips it when any ancestor's parent is the overlay
                // root.
                while (current != null) {
                    if (current.parent === overlayRoot) { skip = true; break }
                    current = current.parent as? View
                }
                if (skip) continue

                // Find and hide Toolbars by recursive tree walk
                hideToolbarsRecursively(top, state)
            }
        }

        // Re-request insets for the overlay
        overlayRoot.post { ViewCompat.requestApplyInsets(overlayRoot) }
    }

    /**
     * Restores ActionBar + all torched toolbars / host-content children saved by
     * [hideOthersForOverlay]. Safe to call multiple times — no-ops if nothing was saved.
     */
    fun restoreChrome(activity: AppCompatActivity) {
        // Removing the state first makes later calls return at once until the next hide.
        val state = savedStates.remove(activity) ?: return

        // Restore main ActionBar
        activity.supportActionBar?.let { ab ->
            if (state.actionBarWasShowing) ab.show()
        }

        // Restore nested toolbars — only touch views still attached or parented
        state.toolbarVisibilities.forEach { (v, vis) ->
            if (v.isAttachedToWindow || v.parent != null) v.visibility = vis
        }

        // Restore every host-content child that was torched
        state.hostContentVisibilities.forEach { (v, vis) ->
            if (v.isAttachedToWindow || v.parent != null) v.visibility = vis
        }

        // Clearing drops the saved view references once they are restored.
        state.toolbarVisibilities.clear()
        state.hostContentVisibilities.clear()
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Convenience installers
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Installs a top-padding inset listener on [headerRoot] and requests insets.
     */
    fun installHeaderInsetsListener(headerRoot: ConstraintLayout) {
        ViewCompat.setOnApplyWindowInsetsListener(headerRoot, ::onApplyTopPaddingInsets)
        // Requesting insets right away makes the listener run now instead of waiting for the next
        // inset change.
        ViewCompat.requestApplyInsets(headerRoot)
    }

    /**
     * Fills a fixed-height status-bar placeholder [statusBarView] with [color] and installs
     * an insets listener so it occupies exactly the status bar height.
     */
    fun setStatusBarColor(statusBarView: View, color: Int) {
        statusBarView.setBackgroundColor(color)
        // The placeholder height follows the inset, and the placeholder is set to GONE when the
        // inset is zero.
        ViewCompat.setOnApplyWindowInsetsListener(statusBarView, ::onApplyStatusBarHeightInsets)
        ViewCompat.requestApplyInsets(statusBarView)
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Private helpers
    // ──────────────────────────────────────────────────────────────────────────

    private fun hideToolbarsRecursively(view: View, state: SavedChromeState) {
        // Only visible appcompat Toolbars are recorded, so the saved value is always VISIBLE and
        // already hidden ones stay untouched. The walk stops at a Toolbar without descending into
        // it.
        if (view is Toolbar && view.visibility == View.VISIBLE) {
            state.toolbarVisibilities.add(view to view.visibility)
            // GONE, unlike the INVISIBLE used for host content, also frees the toolbar's space.
            view.visibility = View.GONE
            return
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                hideToolbarsRecursively(view.getChildAt(i), state)
            }
        }
    }
}
