/*
 * Keeps a visibility flag for the mini player and pauses, resumes or removes the download of a
 * feed item's enclosure. Each download action looks the download up by the item's media URL
 * through the tracker of the ExoDownLoadManger singleton, then acts on its DownloadManager by the
 * request id. When there is no singleton or no download for that URL, the action does nothing.
 */
package com.appyet.manager;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/** Controls the enclosure downloads and the mini player. */
public class MediaManager {
    /** The stop reason of a download the user paused. */
    public static final int STOP_REASON_PAUSED = 1;

    public boolean miniPlayerVisible = true;

    public void hideMiniPlayer() {
        miniPlayerVisible = false;
    }

    public void showMiniPlayer() {
        miniPlayerVisible = true;
    }

    public void pauseDownload(FeedItem item) {
        // A stop reason other than Download.STOP_REASON_NONE keeps the download stopped, and
        // setting STOP_REASON_NONE again lets it continue.
        setStopReason(item, STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        setStopReason(item, Download.STOP_REASON_NONE);
    }

    public void deleteDownload(FeedItem item) {
        Download download = find(item);
        if (download != null) {
            manager().removeDownload(download.request.id);
        }
    }

    private void setStopReason(FeedItem item, int reason) {
        Download download = find(item);
        if (download != null) {
            manager().setStopReason(download.request.id, reason);
        }
    }

    private Download find(FeedItem item) {
        ExoDownLoadManger single = ExoDownLoadManger.getSingle();
        // Returns null while the singleton does not exist, so each caller skips its action.
        return single == null ? null : single.getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    private DownloadManager manager() {
        // This is called only after find returned a download, so the singleton exists by then.
        return ExoDownLoadManger.getSingle().downloadManager;
    }
}
