/*
 * Builds ExoPlayer's DownloadManager over a SimpleCache in the app's "downloads" folder and wraps
 * it in a DownloadTracker. init must run before getSingle, which returns null until then; each
 * init call builds a new instance.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app-wide holder of ExoPlayer's DownloadManager and of the tracker of its downloads. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    public final DownloadManager downloadManager;
    public final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never removes content on its own, so downloaded media stays until its
        // download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Download work runs on a fixed pool of two threads, so at most two tasks run at once.
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        // Lets queued and restored downloads run.
        downloadManager.resumeDownloads();
        // Built after the manager so that its constructor can read the manager's download index.
        downloadTracker = new DownloadTracker(downloadManager);
    }

    /** Created at the application's start. */
    public static synchronized void init(Context context) {
        // The application context is used, so the holder keeps no reference to an activity.
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
