/*
 * Robolectric tests of feed syncing against a local FeedServer. Before each test the four feed
 * files are copied into a temporary folder, the server serves that folder, and pointAt writes its
 * URL to the FeedServer preference, so a test can edit or delete a feed file between refreshes.
 * The tests check that a refresh adds only new items and keeps star and read marks, that a second
 * refresh during a running sync starts nothing new, that a failed or non-feed answer leaves stored
 * items alone, and that opening a feed URL previews items without storing them. pointAt is also
 * used by DownloadTest.
 */
package com.medical.news.latest;

import static com.medical.news.latest.ArticleListTest.list;
import static com.medical.news.latest.ArticleListTest.openTab;
import static com.medical.news.latest.ArticleListTest.start;
import static com.medical.news.latest.ArticleListTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.feed.list.FeedArticleListFragment;
import app.feed.model.type.DisplayType;
import stub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Path feeds;
    FeedServer server;

    @Before
    public void serve() throws Exception {
        // The copies live under a "feeds" folder in the served root, so the server serves them at
        // /feeds/ paths, as the preview test relies on.
        feeds = folder.newFolder("feeds").toPath();
        for (String name : new String[]{"news.rss", "research.atom", "journal.rdf", "podcast.rss"}) {
            Files.copy(Paths.get("stubs/server/feeds", name), feeds.resolve(name));
        }
        server = new FeedServer(folder.getRoot().toPath());
        pointAt(server.url());
    }

    @After
    public void stop() {
        server.close();
    }

    static void pointAt(String url) {
        // commit writes synchronously, so the new URL is stored before any sync reads it.
        Seed.app().preferences.prefs.edit().putString("FeedServer", url).commit();
    }

    @Test
    public void refreshOfAFeedModuleAddsOnlyNewItemsAndKeepsMarks() throws Exception {
        MainActivity activity = start();
        FeedArticleListFragment list = openTab(activity, 1);
        // Refreshing the news tab syncs that module; Waits.sync waits until the sync state is back
        // to 0.
        list.onRefresh();
        Waits.sync();
        assertEquals(2, titles(list.adapter));
        assertEquals("News (2)", activity.tabLayout.getTabAt(1).getText().toString());
        FeedItem first = list.adapter.getItem(1);
        Seed.app().database.setFeedItemStar(first.getFeedItemId(), true);
        Seed.app().database.setFeedItemRead(first, true);
        String rss = new String(Files.readAllBytes(feeds.resolve("news.rss")), "UTF-8");
        // Inserts a new item with its own guid in front of the first existing one; the count goes
        // from 2 to 3 because items already stored are not added twice, and its date puts it at
        // position 1.
        Files.write(feeds.resolve("news.rss"), rss.replace("<item>", "<item><title>Measles alert</title><guid>news-3</guid><pubDate>Wed, 16 Dec 2026 09:00:00 +0000</pubDate></item>\n<item>").getBytes("UTF-8"));
        list.onRefresh();
        Waits.sync();
        assertEquals(3, titles(list.adapter));
        assertEquals("Measles alert", list.adapter.getItem(1).getTitle());
        // stored reloads the item from the database, so the marks set before the second refresh
        // are checked as they were stored, not on the old object.
        FeedItem kept = ArticleActionsTest.stored(first);
        assertTrue(kept.getIsStar() && kept.getIsRead());
    }

    @Test
    public void refreshOfAllSyncsOnceWhileRunning() throws Exception {
        // The socket never answers, so the first sync keeps running while the second refresh
        // happens; closing it at the end of the try block lets that sync end.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            pointAt("http://127.0.0.1:" + silent.getLocalPort());
            FeedArticleListFragment list = list(start());
            list.onRefresh();
            assertEquals("Sync started", ShadowToast.getTextOfLatestToast());
            assertEquals(1, Seed.app().getSyncState());
            ShadowToast.reset();
            list.onRefresh();
            assertEquals("Sync started", ShadowToast.getTextOfLatestToast());
            // The state stays at 1 after the second refresh, so no second sync was counted.
            assertEquals(1, Seed.app().getSyncState());
        }
        Waits.sync();
        // Once the socket is closed the sync ends and the state drops to 0.
        assertEquals(0, Seed.app().getSyncState());
    }

    @Test
    public void aFeedThatFailsOrIsNoFeedLeavesTheList() throws Exception {
        Seed.items("news-rss", "news", 1);
        FeedArticleListFragment list = openTab(start(), 1);
        // With the file deleted the request fails, and the item seeded earlier must still be
        // listed.
        Files.delete(feeds.resolve("news.rss"));
        list.onRefresh();
        Waits.sync();
        assertEquals(1, titles(list.adapter));
        // An HTML page in place of the feed is not parsed as items, so the list stays at its one
        // seeded item.
        Files.write(feeds.resolve("news.rss"), "<html><body>Not a feed</body></html>".getBytes("UTF-8"));
        list.onRefresh();
        Waits.sync();
        assertEquals(1, titles(list.adapter));
        assertEquals("news0", list.adapter.getItem(1).getTitle());
    }

    @Test
    public void previewOfAFeedUrlShowsItsItemsWithoutStoringThem() {
        // Each case holds a served file and the title expected in the first article row; none.xml
        // is not in the folder, so its preview is expected to be empty.
        String[][] cases = {{"research.atom", "Trial results for a new vaccine"}, {"news.rss", "New guidance on blood pressure targets"}, {"journal.rdf", "Sleep and heart health"}, {"none.xml", null}};
        for (String[] c : cases) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/feeds/" + c[0]));
            // An ACTION_VIEW intent carrying a feed URL makes MainActivity show that feed in
            // DisplayType.Preview.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Waits.idle();
            FeedArticleListFragment preview = list(activity);
            assertEquals(DisplayType.Preview, preview.displayType);
            if (c[1] == null) {
                assertEquals(0, titles(preview.adapter));
            } else {
                assertEquals(c[1], preview.adapter.getItem(1).getTitle());
            }
        }
        // After all four previews no feed item is stored.
        assertEquals(0, Seed.app().database.getAllFeedItems(10, 0).size());
    }
}
