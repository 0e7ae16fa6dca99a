/*
 * Static helpers that write items straight into the app database of the running Robolectric
 * application, so tests can fill lists without a network sync. feed finds one of the feeds already
 * in the database by guid, and items builds a whole batch in memory and stores it with a single
 * addFeedItems call.
 */
package com.medical.news.latest;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stores items in the app's store as a sync would. */
final class Seed {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Seed() {
    }

    /**
     * Casts the Robolectric application, so the tests must run with ApplicationContext as their
     * application class.
     */
    static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Linear search over all stored feeds; an unknown guid fails the test with an AssertionError
     * naming that guid.
     */
    static Feed feed(String guid) {
        for (Feed feed : app().database.getFeeds()) {
            if (feed.getGuid().equals(guid)) return feed;
        }
        throw new AssertionError(guid);
    }

    /** count items titled prefix + i, item i published i hours after the first. */
    static void items(String feedGuid, String prefix, int count) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(prefix + i);
            item.setTitle(prefix + i);
            item.setLink("http://127.0.0.1/" + prefix + i);
            // Each step of i adds 3,600,000 ms, one hour, so with count 3 the item with i = 2 is
            // the newest and sorts first in newest-first lists.
            item.setPubDate(new Date(1_700_000_000_000L + i * 3_600_000L));
            // Only feeds whose guid starts with "podcast" get an .mp3 enclosure, a 300 duration
            // and a 120 current position.
            if (feedGuid.startsWith("podcast")) {
                item.setEnclosureLink("http://127.0.0.1/" + prefix + i + ".mp3");
                item.setEnclosureDuration(300);
                item.setEnclosureCurrentPosition(120);
            }
            items.add(item);
        }
        app().database.addFeedItems(feed(feedGuid), items);
    }
}
