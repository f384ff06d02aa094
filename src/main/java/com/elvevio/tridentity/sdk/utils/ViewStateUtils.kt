package com.elvevio.tridentity.sdk.utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.WeakHashMap

object ViewStateUtils {

    /**
     * Entries are dropped when their activity is destroyed, so removeOverlay need not be called.
     * While an activity has an entry, its overlay counts as shown.
     */
    private val savedStates = WeakHashMap<AppCompatActivity, SavedChromeState>()

    /**
     * Request insets on the given view.
     */
    fun requestInsets(view: View) {
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Re-request insets after the overlay has changed the visibility of
     * the host views.
     */
    fun restoreInsets(view: View) {
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Apply top padding so the view sits below the status bar cutout.
     *
     * Uses [View.setPadding] so the top padding is overwritten rather than
     * added to the existing one.
     *
     * @param view    the view that should be pushed below the cutout
     * @param topInset the pixel height of the status-bar / display-cutout area
     */
    fun applyTopPadding(view: View, topInset: Int) {
        val paddingLeft = view.paddingLeft
        val paddingRight = view.paddingRight
        val paddingBottom = view.paddingBottom

        // Only the overlapped part of the inset becomes padding. With an inset of 80 and the view
        // top at 30 on screen, padding is 50. With the view top at 100, padding is 0.
        val extraTop = if (topInset > 0) {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            val viewScreenTop = loc[1]
            if (viewScreenTop < topInset) topInset - viewScreenTop else 0
        } else {
            0
        }

        // Overwrite the top padding instead of adding to it
        view.setPadding(paddingLeft, extraTop, paddingRight, paddingBottom)
    }

    /**
     * Listener for [ViewCompat.setOnApplyWindowInsetsListener] — applies top
     * padding matching the status bar / display cutout top inset.
     */
    fun applyStatusBarInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // With combined types, the top value is the larger of the status bar and cutout heights.
        val inset = insets.getInsets(
            WindowInsetsCompat.Type.statusBars()
                    or WindowInsetsCompat.Type.displayCutout()
        ).top
        // Defer the padding update to the view's message queue.
        view.post { applyTopPadding(view, inset) }
        // Insets are returned unconsumed, so child views still receive them.
        return insets
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Chrome management (hide host toolbars, show overlay, restore)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Show a full-screen overlay by hiding:
     *  1. The host activity's **action bar** (via `getSupportActionBar().hide()`)
     *  2. All **immediate** children of `android.R.id.content` except [view]
     *  3. Any visible [androidx.appcompat.widget.Toolbar] instances found anywhere
     *     in the content tree that do NOT live inside [view].
     *
     * Calls [restoreInsets] afterwards, or only [requestInsets] if the overlay
     * is already shown for this activity.
     *
     * @param view     the full-screen overlay view to show
     * @param activity the host AppCompatActivity
     */
    fun showOverlay(view: View, activity: AppCompatActivity) {
        // Runs on every call, including repeated ones, so the overlay always sits at its laid-out
        // position.
        view.translationY = 0f

        // Prevent double-save if already showing
        if (savedStates.containsKey(activity)) {
            // Already hidden: only re-request insets
            view.post { requestInsets(view) }
            return
        }

        val saved = SavedChromeState(false, mutableListOf(), mutableListOf())
        // Stored before anything is hidden. removeOverlay restores only what is recorded in this
        // object.
        savedStates[activity] = saved
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                savedStates.remove(activity)
            }
        })

        // 1. Hide the host activity's action bar (toolbar)
        activity.supportActionBar?.also {
            // Recorded so that removeOverlay re-shows only a bar that was visible. With no action
            // bar this stays false.
            saved.actionBarWasShowing = it.isShowing
            it.hide()
        }

        // 2. Hide every direct child of the content view except the overlay itself
        activity.findViewById<android.view.ViewGroup>(android.R.id.content)?.also { content ->
            for (i in 0 until content.childCount) {
                val child = content.getChildAt(i)
                if (child == view) continue  // never touch our overlay itself
                saved.hostContentVisibilities.add(child to child.visibility)
                // INVISIBLE keeps these views in layout, so the overlay's siblings keep their size
                // and position while hidden.
                child.visibility = View.INVISIBLE
            }
        }

        // 3. Walk the whole content tree and hide Toolbars that aren't part of the overlay view.
        //    We skip toolbars that are children of [view] (our own overlay toolbar).
        //    This handles deeply-nested host toolbars that would otherwise remain visible.
        activity.findViewById<android.view.ViewGroup>(android.R.id.content)?.also { content ->
            for (i in 0 until content.childCount) {
                val child = content.getChildAt(i)
                if (child == view) continue
                // Check the parent chain — don't touch toolbars inside our overlay
                var parent: View? = child
                var insideOverlay = false
                while (parent != null) {
                    if (parent.parent == view) { insideOverlay = true; break }
                    parent = parent.parent as? View
                }
                if (!insideOverlay) {
                    hideToolbarsIn(child, saved)
                }
            }
        }

        // Request insets again now that the host views are hidden.
        view.post { restoreInsets(view) }
    }

    /**
     * Restore all views that were hidden by [showOverlay].
     * Restores (1) action bar, (2) any nested Toolbars, (3) host content views.
     * Safe to call multiple times or on an activity that was never overlaid.
     */
    fun removeOverlay(activity: AppCompatActivity) {
        // Removing the entry first makes a repeat call a no-op and lets the next showOverlay save
        // fresh state.
        val saved = savedStates.remove(activity) ?: return

        // Restore action bar
        if (saved.actionBarWasShowing) {
            activity.supportActionBar?.show()
        }

        // Restore nested toolbars
        for ((tb, v) in saved.toolbarVisibilities) {
            // A toolbar that has lost both its window and its parent is left as it is.
            if (tb.isAttachedToWindow || tb.parent != null) tb.visibility = v
        }

        // Restore host content views
        for ((child, vis) in saved.hostContentVisibilities) {
            // The same attachment rule as for toolbars applies to host content views.
            if (child.isAttachedToWindow || child.parent != null) child.visibility = vis
        }

        // Clears the removed state's lists so they stop holding view references.
        saved.toolbarVisibilities.clear()
        saved.hostContentVisibilities.clear()
    }

    /**
     * Walk a view tree and record + hide any visible [Toolbar] instances.
     */
    private fun hideToolbarsIn(view: View, saved: SavedChromeState) {
        // Only visible toolbars are recorded, so restoring always sets them back to VISIBLE. A
        // hidden toolbar is left alone, and returning here skips the toolbar's own children.
        if (view is androidx.appcompat.widget.Toolbar && view.visibility == View.VISIBLE) {
            saved.toolbarVisibilities.add(view to view.visibility)
            // GONE also frees the toolbar's layout space, unlike the INVISIBLE used for the
            // content children.
            view.visibility = View.GONE
            return
        }
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                hideToolbarsIn(view.getChildAt(i), saved)
            }
        }
    }

    /**
     * Convenience: install an insets listener on a view and request insets immediately.
     */
    fun installInsetsListener(headerRoot: ConstraintLayout) {
        ViewCompat.setOnApplyWindowInsetsListener(headerRoot) { v, insets ->
            applyStatusBarInsets(v, insets)
        }
        // Triggers a pass at once, so padding is applied without waiting for the next insets
        // change.
        ViewCompat.requestApplyInsets(headerRoot)
    }
}
