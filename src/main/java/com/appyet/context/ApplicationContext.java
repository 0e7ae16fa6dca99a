/*
 * Builds the app's shared managers once at process start and exposes them as public fields that
 * screens read through getApplicationContext. Image loading is set up first, and then the bundled
 * metadata is read. The store, caches, theme and forum parts are built from the metadata in
 * dependency order, and the ad-free purchase is checked once.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.FeedCache;
import com.appyet.manager.ForumConfig;
import com.appyet.manager.ForumManager;
import com.appyet.manager.MediaManager;
import com.appyet.manager.OverlayManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataSetting;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.io.IOException;

import stub.billing.BillingClient;

/** The application: creates and holds the app's parts. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public Preferences preferences;
    public Database database;
    public FeedCache feedCache;
    public ThemeManager themeManager;
    public MetadataSetting uiSettings;
    public Analytics analytics;
    public Analytics screenTracker;
    public ForumSession forumSession;
    public ForumConfig forumConfig;
    public ForumManager forumManager;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public OverlayManager overlayManager;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public boolean isAdFree;
    public Long playingFeedItemId;
    public int playState;
    public String feedUpdateAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialized before any of its image views are inflated, so it comes
        // first; native code is turned off so that decoding stays in Java.
        ImagePipelineConfig imageConfig = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, imageConfig, null, false);
        try {
            metadata = Metadata.load(this);
        } catch (IOException ex) {
            // Nothing else can be built without metadata, so a read failure stops the app at
            // startup instead of leaving null fields.
            throw new IllegalStateException("assets/metadata.json cannot be read", ex);
        }
        // Package-scoped action that MainActivity's sync receiver filters on.
        feedUpdateAction = getPackageName() + ".FEED_UPDATE";
        preferences = new Preferences(this);
        // Preferences and metadata must exist before the store, and the store must exist before
        // the feed cache that takes it.
        database = new Database(this, metadata, preferences);
        feedCache = new FeedCache(database, metadata);
        themeManager = new ThemeManager(metadata.MetadataTheme);
        uiSettings = metadata.MetadataSetting;
        analytics = new Analytics();
        // Both names refer to the same Analytics instance.
        screenTracker = analytics;
        forumSession = new ForumSession();
        forumConfig = new ForumConfig(this);
        forumManager = new ForumManager(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager();
        overlayManager = new OverlayManager();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        isAdFree = BillingClient.isPurchased(this, "ad_free");
        ExoDownLoadManger.init(this);
    }

    /** Opens url in whatever the system offers for it. */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The flag is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** The number of syncs running; 0 when none. */
    public int getSyncState() {
        return syncManager.getSyncState();
    }
}
