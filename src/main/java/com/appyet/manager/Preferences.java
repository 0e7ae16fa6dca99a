/*
 * Reads five settings from the private "settings" SharedPreferences into fields, at construction
 * and on each reload(), so the getters return cached values. The setters update the field and
 * write with apply(), which keeps the cache and the store in step. A value that other code writes
 * to prefs is seen only after the next reload(). pointAtServer reads its setting on every call, so
 * it is never cached.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's settings, kept in SharedPreferences and cached until the next reload. */
public class Preferences {
    public final SharedPreferences prefs;
    private boolean hideRead;
    private int sortArticleBy;
    private boolean confirmMarkAllRead;
    private boolean markUnreadOnStar;
    private String defaultLayout;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        reload();
    }

    public void reload() {
        hideRead = prefs.getBoolean("HideRead", false);
        sortArticleBy = prefs.getInt("SortArticleBy", 0);
        // Defaults to true, so mark-all-read asks for confirmation until the setting is turned
        // off.
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    /** An index into R.array.sortarticleby_entries: 0 newest first, 1 oldest first. */
    public int getSortArticleBy() {
        return sortArticleBy;
    }

    public void setSortArticleBy(int sortArticleBy) {
        this.sortArticleBy = sortArticleBy;
        prefs.edit().putInt("SortArticleBy", sortArticleBy).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    /**
     * The URL with its scheme, host and port replaced by the setting named key (for example
     * "FeedServer" = "http://127.0.0.1:8080") when that setting is given.
     */
    public String pointAtServer(String url, String key) {
        String server = prefs.getString(key, null);
        // A missing setting or a null url returns url unchanged.
        if (server == null || url == null) {
            return url;
        }
        android.net.Uri uri = android.net.Uri.parse(url);
        // Keeps everything after the first occurrence of the authority, which is the path, query
        // and fragment. For example, the setting "S/" and a url whose rest is "/rss?p=2" give "S"
        // plus "/rss?p=2", because trailing slashes are trimmed from the setting.
        String rest = url.substring(url.indexOf(uri.getAuthority()) + uri.getAuthority().length());
        return server.replaceAll("/+$", "") + rest;
    }
}
