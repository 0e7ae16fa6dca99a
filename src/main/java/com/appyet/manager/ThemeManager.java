/*
 * Wraps the metadata theme and falls back to a default MetadataTheme when none is given, so theme
 * is never null. Snackbars are coloured to contrast with the theme: light grey on dark themes and
 * dark grey otherwise, with the text colour that ColorUtils picks for that background.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

/** The app's theme as its metadata sets it. */
public class ThemeManager {
    public final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme != null ? theme : new MetadataTheme();
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    public MetadataTheme getThemeConfig() {
        return theme;
    }

    /** Colours a snackbar to stand out from the theme's background. */
    public void applyTheme(Snackbar snackbar) {
        int background = isDarkTheme() ? Color.LTGRAY : Color.DKGRAY;
        snackbar.getView().setBackgroundColor(background);
        snackbar.setTextColor(ColorUtils.textColorFor(background));
    }
}
