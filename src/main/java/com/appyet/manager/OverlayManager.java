/*
 * Holds one overlay view and switches it between VISIBLE and GONE. Every call accepts a null
 * overlay, which counts as not visible.
 */
package com.appyet.manager;

import android.view.View;

/** Holds the view laid over the content (MainActivity.setOverlay) and hides or shows it. */
public class OverlayManager {
    public View overlay;

    public void set(View overlay, boolean visible) {
        this.overlay = overlay;
        // Hiding uses GONE, so the overlay also gives up its layout space.
        if (visible) show(); else hide();
    }

    public boolean isVisible() {
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        if (overlay != null) overlay.setVisibility(View.GONE);
    }

    public void show() {
        if (overlay != null) overlay.setVisibility(View.VISIBLE);
    }
}
