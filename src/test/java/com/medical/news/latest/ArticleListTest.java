/*
 * Robolectric tests that seed items into the app database, start MainActivity and inspect the
 * FeedArticleListFragment held in main_content_frame. They cover newest-first order with header
 * and ad rows, tab counts, each module's row layout and grid, paging in steps of 50, opening an
 * item's link, and rebinding visible rows once a second while resumed. start, list, openTab and
 * titles are static so the other test classes can reuse them. Each helper calls Waits.idle, so
 * background loads have finished and their results have reached the list before anything is read.
 */
package com.medical.news.latest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.feed.list.FeedArticleListFragment;
import app.feed.list.adapter.FeedItemAdapter;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {
    /**
     * Builds and sets up the activity, then waits until no background task is left, so the first
     * list load has reached the adapter.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.idle();
        return activity;
    }

    static FeedArticleListFragment list(MainActivity activity) {
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /**
     * Selecting a tab replaces the fragment in main_content_frame, so the fragment is looked up
     * again after idling; callers must use the returned one, not one they held before.
     */
    static FeedArticleListFragment openTab(MainActivity activity, int tab) {
        activity.tabLayout.getTabAt(tab).select();
        Waits.idle();
        return list(activity);
    }

    @Test
    public void allListsNewestFirstWithHeaderAndAdRows() {
        Seed.items("news-rss", "news", 3);
        Seed.items("research-atom", "atom", 1);
        MainActivity activity = start();
        FeedItemAdapter adapter = list(activity).adapter;
        // Position 0 reports view type 0 and position 2 reports -1; these are the header and ad
        // rows named in the test name.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(-1, adapter.getItemViewType(2));
        // Seed dates item i i hours after item 0, so news2 is newest and fills position 1;
        // position 2 is the ad row, which pushes news1 to position 3.
        assertEquals("news2", adapter.getItem(1).getTitle());
        assertEquals("news1", adapter.getItem(3).getTitle());
        // Tab labels carry their item count: 3 news items plus 1 atom item give "All (4)".
        assertEquals("All (4)", activity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Journals (1)", activity.tabLayout.getTabAt(4).getText().toString());
    }

    @Test
    public void eachModuleTypeShowsItsItemsInItsLayout() {
        Seed.items("news-rss", "news", 2);
        Seed.items("research-atom", "atom", 1);
        Seed.items("research-rdf", "rdf", 1);
        Seed.items("podcast-rss", "podcast", 2);
        MainActivity activity = start();

        FeedArticleListFragment feed = openTab(activity, 2);
        // Each module tab builds its adapter with its own row layout, which the adapter exposes in
        // its layout field.
        assertEquals(R.layout.feeditem_list_item_classic_mg_card_light, feed.adapter.layout);
        assertEquals(2, titles(feed.adapter));

        FeedArticleListFragment media = openTab(activity, 3);
        assertEquals(R.layout.feeditem_list_item_classic_rich_ex, media.adapter.layout);
        // Of the two podcast items, podcast1 is the newer one, so it fills the first article row.
        assertEquals("podcast1", media.adapter.getItem(1).getTitle());

        FeedArticleListFragment group = openTab(activity, 4);
        assertEquals(3, ((GridLayoutManager) group.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(2, titles(group.adapter));

        FeedArticleListFragment query = openTab(activity, 5);
        assertEquals(R.layout.feeditem_list_item_classic_nice_flat_stroke, query.adapter.layout);
        assertEquals(2, titles(query.adapter));
        // Seed gives only podcast feeds an enclosure ending in ".mp3", so this row must come from
        // a podcast item.
        assertTrue(query.adapter.getItem(1).getEnclosureLink().endsWith(".mp3"));
    }

    @Test
    public void scrollingToTheEndLoadsPagesOfFiftyUntilTheEnd() {
        Seed.items("news-rss", "news", 120);
        MainActivity activity = start();
        FeedArticleListFragment list = list(activity);
        // Only the first page of 50 is loaded at start, even though 120 items are stored.
        assertEquals(50, titles(list.adapter));
        // Each scroll to the last position asks for the next page: 50, then 100, then 120, after
        // which endReached is set; the cap of 5 rounds stops a list that never reaches its end
        // from looping forever.
        for (int i = 0; i < 5 && !list.endReached; i++) {
            list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
            Waits.idle();
        }
        assertEquals(120, titles(list.adapter));
        assertTrue(list.endReached);
        // In newest-first order the last article row holds news0, the oldest item.
        assertEquals("news0", list.adapter.getItem(lastItem(list.adapter)).getTitle());
    }

    @Test
    public void tappingAnItemOpensItsLink() {
        Seed.items("news-rss", "news", 1);
        MainActivity activity = start();
        FeedArticleListFragment list = list(activity);
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/news0", intent.getDataString());
    }

    @Test
    public void visibleRowsArePolledEverySecondOnlyWhileResumed() {
        Seed.items("news-rss", "news", 1);
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Waits.idleFor(1000);
        FeedItemAdapter adapter = list(controller.get()).adapter;
        // Sets playingFeedItemId to the shown item's id before any rebinds are counted.
        Seed.app().playingFeedItemId = adapter.getItem(1).getFeedItemId();
        // A one-element array lets the anonymous observer change the count, since a captured local
        // must be effectively final.
        int[] rebinds = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                rebinds[0]++;
            }
        });
        controller.pause();
        Waits.idleFor(3000);
        // While paused, 3 s of looper time must not change any row.
        assertEquals(0, rebinds[0]);
        controller.resume();
        Waits.idle();
        // The count is reset after resume has settled, so only the polling counts: 3 s of looper
        // time must give exactly 3 range changes, one per second.
        rebinds[0] = 0;
        Waits.idleFor(3000);
        assertEquals(3, rebinds[0]);
    }

    /**
     * Counts rows whose getItem is not null; the header and ad rows return null, so the result is
     * the number of article rows.
     */
    static int titles(FeedItemAdapter adapter) {
        int count = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null) count++;
        }
        return count;
    }

    /**
     * Walks back from the last position past trailing null rows to the last article row, and also
     * checks that position 0, the header, has no item.
     */
    static int lastItem(FeedItemAdapter adapter) {
        int last = adapter.getItemCount() - 1;
        while (adapter.getItem(last) == null) last--;
        assertNull(adapter.getItem(0));
        return last;
    }
}
