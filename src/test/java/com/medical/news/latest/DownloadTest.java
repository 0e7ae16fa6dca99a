/*
 * Robolectric tests of enclosure downloads started from the article list's item menu. Each test
 * first marks the network as validated and lets the ExoDownLoadManger singleton require only a
 * network, then seeds the podcast feed through a sync from a local FeedServer (servePodcast) or a
 * single stored item (podcast). Downloads run off the main thread while the list polls their state
 * on the main looper, so await and awaitRow advance both real time and the looper clock. The tests
 * check the row's download state and text, the bytes fetched, pause, resume and delete, the
 * downloads tab, and which menu choices appear and when. choose and snackbar come from
 * ArticleActionsTest.
 */
package com.medical.news.latest;

import static com.medical.news.latest.ArticleActionsTest.choose;
import static com.medical.news.latest.ArticleActionsTest.snackbar;
import static com.medical.news.latest.ArticleListTest.openTab;
import static com.medical.news.latest.ArticleListTest.start;
import static com.medical.news.latest.ArticleListTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.scheduler.Requirements;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.feed.list.FeedArticleListFragment;
import stub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * offered checks these ids in this order, so its first element is the first download choice
     * the menu shows.
     */
    static final int[] DOWNLOAD_ROWS = {R.id.menu_media_download, R.id.menu_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete};
    /**
     * Only servePodcast sets server, so stop closes it only when a test started one.
     */
    FeedServer server;

    /** The device's network as a connected one is: validated, which downloads wait for. */
    @Before
    public void validateNetwork() {
        ConnectivityManager connectivity = Seed.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Requirements.NETWORK lets downloads start on any connected network, which the validated
        // capability set above provides.
        ExoDownLoadManger.getSingle().downloadManager.setRequirements(new Requirements(Requirements.NETWORK));
    }

    @After
    public void stop() {
        if (server != null) server.close();
    }

    /** Syncs the podcast feed from the feed server stand-in, so its enclosure is served there. */
    void servePodcast() throws Exception {
        // Serves stubs/server and stores its URL in the FeedServer preference before syncing
        // module 3; Waits.sync blocks until the sync state falls back to 0.
        server = new FeedServer(Paths.get("stubs/server").toAbsolutePath());
        SyncTest.pointAt(server.url());
        Seed.app().syncManager.syncModule(3L, false);
        Waits.sync();
    }

    /**
     * The item is published now, so in newest-first order it comes before the synced episode;
     * theDownloadsModuleListsDownloadedItemsOnly relies on this when it downloads the episode at
     * position 3.
     */
    static void podcast(String enclosure) {
        FeedItem item = new FeedItem();
        item.setTitle("Episode 2");
        item.setGuid("episode-2");
        item.setPubDate(new Date());
        item.setEnclosureLink(enclosure);
        Seed.app().database.addFeedItems(Seed.feed("podcast-rss"), new ArrayList<>(Collections.singletonList(item)));
    }

    static Download download(FeedItem item) {
        // The tracker looks downloads up by the item's media URL and returns null once none is
        // tracked, as the check after a delete shows.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    /** Lets the list poll the downloads until the row's state is state (at most 10 s). */
    static void awaitRow(FeedArticleListFragment list, int state) throws InterruptedException {
        // Reads row 1, the first article row; -1 is the state the row holds once its download is
        // gone.
        await(() -> list.adapter.getItem(1).DownloadState == state);
    }

    /** Lets time pass, real and on the main looper, until done holds (at most 10 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds: the real sleep gives the download threads time to run, and idleFor
        // lets the list's polling run on the looper. The loop ends quietly on timeout, so the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Waits.idleFor(200);
        }
    }

    static String rowText(FeedArticleListFragment list) {
        // Reads the feeditem_download text of the row at position 1 as it is drawn on screen.
        return ((TextView) list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_download)).getText().toString();
    }

    static List<Integer> offered(Dialog menu) {
        List<Integer> ids = new ArrayList<>();
        for (int id : DOWNLOAD_ROWS) if (menu.findViewById(id) != null) ids.add(id);
        // Dismisses the menu after reading it, so the next choose opens a fresh dialog instead of
        // stacking on this one.
        menu.dismiss();
        return ids;
    }

    @Test
    public void downloadFetchesTheEnclosureAndTheRowShowsIt() throws Exception {
        servePodcast();
        MainActivity activity = start();
        FeedArticleListFragment list = openTab(activity, 3);
        choose(list, 1, R.id.menu_media_download);
        assertEquals("Downloading: Episode 1: Nutrition myths", snackbar(activity));
        awaitRow(list, Download.STATE_COMPLETED);
        // The completed download holds all 4096 bytes of the enclosure the server returns.
        assertEquals(4096, download(list.adapter.getItem(1)).getBytesDownloaded());
        assertEquals("Downloaded", rowText(list));
    }

    @Test
    public void pauseResumeAndDeleteADownload() throws Exception {
        // Port 0 picks a free port; the socket accepts connections but never answers, so the
        // download stays in STATE_DOWNLOADING long enough to be paused.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        podcast("http://127.0.0.1:" + silent.getLocalPort() + "/episode2.mp3");
        FeedArticleListFragment list = openTab(start(), 3);
        choose(list, 1, R.id.menu_media_download);
        awaitRow(list, Download.STATE_DOWNLOADING);
        // Passing 0 to choose returns the open menu without picking an entry; while downloading,
        // pause must be the first choice offered.
        assertEquals(Collections.singletonList(R.id.menu_pause), offered(choose(list, 1, 0)).subList(0, 1));
        choose(list, 1, R.id.menu_pause);
        awaitRow(list, Download.STATE_STOPPED);
        assertEquals(Collections.singletonList(R.id.menu_resume), offered(choose(list, 1, 0)).subList(0, 1));
        choose(list, 1, R.id.menu_resume);
        silent.close();
        choose(list, 1, R.id.menu_delete);
        // After the delete the row's state becomes -1, the tracker forgets the download and the
        // row's text is empty.
        awaitRow(list, -1);
        assertNull(download(list.adapter.getItem(1)));
        assertEquals("", rowText(list));
    }

    @Test
    public void theDownloadsModuleListsDownloadedItemsOnly() throws Exception {
        servePodcast();
        // A second podcast item whose enclosure the server cannot serve; only the synced episode
        // at position 3 is downloaded.
        podcast(server.url() + "/feeds/missing.mp3");
        MainActivity activity = start();
        FeedArticleListFragment podcasts = openTab(activity, 3);
        assertEquals(2, titles(podcasts.adapter));
        choose(podcasts, 3, R.id.menu_media_download);
        // Waits only until the tracker knows the download, not until it finishes, before opening
        // the downloads tab.
        await(() -> download(podcasts.adapter.getItem(3)) != null);
        FeedArticleListFragment downloads = openTab(activity, 6);
        assertEquals(1, titles(downloads.adapter));
        assertEquals("Episode 1: Nutrition myths", downloads.adapter.getItem(1).getTitle());
    }

    @Test
    public void downloadChoicesOnlyForEnclosuresAndWhenAllowed() {
        Seed.items("news-rss", "news", 1);
        Seed.items("podcast-rss", "podcast", 1);
        MainActivity activity = start();
        // News items have no enclosure, so their menu offers no download choice at all.
        assertEquals(Collections.emptyList(), offered(choose(openTab(activity, 1), 1, 0)));
        FeedArticleListFragment podcasts = openTab(activity, 3);
        assertEquals(Collections.singletonList(R.id.menu_media_download), offered(choose(podcasts, 1, 0)));
        // Turning off IsAllowPodcastDownload removes the download choice even for a podcast item,
        // while the menu dialog itself still opens.
        Seed.app().metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(Collections.emptyList(), offered(choose(podcasts, 1, 0)));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
