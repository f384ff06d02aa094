// Stand-in for the view binding library (androidx.databinding:viewbinding), which no registry here serves.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Helpers used by view binding classes. */
public final class ViewBindings {
    private ViewBindings() {
    }

    /** Finds the first descendant of rootView (rootView itself excluded) with the given id, or null. */
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        final ViewGroup rootViewGroup = (ViewGroup) rootView;
        final int childCount = rootViewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final T view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
