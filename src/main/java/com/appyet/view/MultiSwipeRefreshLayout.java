/*
 * Extends SwipeRefreshLayout so that the pull-to-refresh gesture checks a chosen set of
 * descendants instead of a single target. setSwipeableChildren looks those views up by id once,
 * and canChildScrollUp asks each shown one whether it can still scroll up. Until the ids are set,
 * the base behaviour applies.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull works on whichever of several children is shown. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Views are looked up now, so call this after the children are inflated. An id that is
            // not found stays null and is skipped.
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    /** A pull refreshes only when each shown swipeable child is scrolled to its top. */
    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        for (View view : swipeableChildren) {
            // canScrollVertically(-1) is true while content lies above. Hidden children are
            // ignored, so a list that is not on screen cannot block the refresh.
            if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                return true;
            }
        }
        // No shown child can scroll up, which includes the case where none is shown, so the pull
        // may start.
        return false;
    }
}
