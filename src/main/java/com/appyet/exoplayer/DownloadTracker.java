/*
 * Keeps a map of the DownloadManager's downloads keyed by request URI. The constructor loads the
 * persisted download index, and the listener callbacks keep the map current after that. Lookups
 * take the media URL as a string and parse it, so the string must give the same Uri as the
 * request. Reads and callbacks synchronize on the tracker.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.core.util.AppLog;

/** Keeps the DownloadManager's downloads by URI, as they change. */
public class DownloadTracker implements DownloadManager.Listener {
    public final DownloadManager downloadManager;
    /**
     * Replaced on every change, so each entry holds the latest state the manager reported.
     */
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // The listener is added before the index is read, so callbacks that arrive later still
        // fill the map.
        downloadManager.addListener(this);
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            // If reading fails, the map keeps whatever was read before the failure.
            AppLog.error(ex);
        }
    }

    public synchronized Download getDownload(String url) {
        // A null URL returns null without parsing.
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public synchronized Map<Uri, Download> getDownloads() {
        // A copy, so callers can iterate it while callbacks keep changing the map.
        return new HashMap<>(downloads);
    }

    /** Adds a download of url whose request id is id (the feed item's id). */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        // The request id is the feed item's id; the title is stored as UTF-8 bytes in the request
        // data; the parsed URL becomes the key that onDownloadChanged stores under.
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url))
                .setData(title == null ? null : title.getBytes(StandardCharsets.UTF_8))
                .build();
        downloadManager.addDownload(request);
    }

    @Override
    public synchronized void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        // Completed and failed downloads stay in the map with their final state.
        downloads.put(download.request.uri, download);
    }

    @Override
    public synchronized void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        downloads.remove(download.request.uri);
    }
}
