/*
 * Runs feed syncs on BackgroundTask.EXECUTOR. Each sync loads either all subscribed feeds or one
 * module's feeds, fetches each feed through the FeedServer setting and stores the parsed items. A
 * shared AtomicInteger counts a sync from the moment it is queued until it ends, so getSyncState
 * is non-zero while any sync is waiting or running. Parsing tries RSS, then Atom, then RDF.
 * prepareItem fills in each item's feed, image, snippet and date before the items are stored.
 */
package com.appyet.manager;

import android.content.Intent;
import android.text.Html;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.common.BackgroundTask;
import app.core.util.AppLog;
import app.feed.parser.syndication.AtomParser;
import app.feed.parser.syndication.ParseResult;
import app.feed.parser.syndication.RdfParser;
import app.feed.parser.syndication.RssParser;

/** Fetches feeds in the background, stores their new items and tells the lists. */
public class SyncManager {
    /**
     * Captures the src of the first img tag, in either kind of quote and in any letter case. For
     * example, <IMG alt=x SRC='a.png'> yields a.png.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public final ApplicationContext appContext;
    private final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The number of syncs running; 0 when none. */
    public int getSyncState() {
        return running.get();
    }

    public void syncAll(boolean notify) {
        sync(null, notify);
    }

    public void syncModule(Long moduleId, boolean notify) {
        sync(moduleId, notify);
    }

    private void sync(final Long moduleId, final boolean notify) {
        // The count is raised before queueing, so getSyncState already shows the sync while it
        // waits for a thread.
        running.incrementAndGet();
        BackgroundTask.EXECUTOR.execute(() -> {
            try {
                List<Feed> feeds = moduleId == null ? appContext.database.getSubscribedFeeds() : appContext.database.getFeedsByModule(moduleId);
                for (Feed feed : feeds) {
                    syncFeed(feed);
                }
            } catch (RuntimeException ex) {
                AppLog.error(ex);
            } finally {
                // Because this runs in finally, the count always drops and the broadcast is still
                // sent after an error. setPackage limits the broadcast to this app.
                running.decrementAndGet();
                if (notify) {
                    appContext.sendBroadcast(new Intent(appContext.feedUpdateAction).setPackage(appContext.getPackageName()));
                }
            }
        });
    }

    /** Fetches one feed and stores the items it does not hold yet; returns how many. */
    public int syncFeed(Feed feed) {
        // The fresh Feed carries only the rewritten link, so the stored feed's own link stays
        // unchanged.
        Feed source = new Feed();
        source.setLink(appContext.preferences.pointAtServer(feed.getLink(), "FeedServer"));
        ParseResult result = new RssParser(appContext).parse(source);
        // Only the Failed result moves on to the next parser. Any other code skips the fallbacks
        // and, unless it is Success, returns 0 below.
        if (result.getResultCode() == ParseResult.ResultCodeEnum.Failed) {
            result = new AtomParser(appContext).parse(source);
        }
        if (result.getResultCode() == ParseResult.ResultCodeEnum.Failed) {
            result = new RdfParser(appContext).parse(source);
        }
        if (result.getResultCode() != ParseResult.ResultCodeEnum.Success) {
            return 0;
        }
        List<FeedItem> items = result.getData().getFeedItems();
        for (FeedItem item : items) {
            // Items are tied to the stored feed, not to the temporary source feed.
            prepareItem(feed, item);
        }
        return appContext.database.addFeedItems(feed, items);
    }

    /** Fills what an item needs before it is shown or stored: its feed, snippet, image and date. */
    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        String description = item.getDescription();
        if (description != null) {
            // An image link set by the parser is kept rather than one found in the description.
            if (item.getImageLink() == null) {
                Matcher matcher = IMAGE.matcher(description);
                if (matcher.find()) item.setImageLink(matcher.group(1));
            }
            // Html.fromHtml leaves U+FFFC where an image was. Replacing it and collapsing
            // whitespace gives a single line of plain text.
            String text = Html.fromHtml(description).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
            // The text is capped at 200 chars: a 350-char text keeps its first 200, and a 120-char
            // text is kept whole.
            item.setSnippet(text.length() > 200 ? text.substring(0, 200) : text);
        }
        if (item.getPubDate() == null) {
            // An item without a date gets the time it was prepared.
            item.setPubDate(new Date());
        }
    }

    /** As prepareItem for each item, with its own feed; markNew flags them new. */
    public void prepareItems(List<FeedItem> items, boolean markNew) {
        for (FeedItem item : items) {
            prepareItem(item.getFeed(), item);
            if (markNew) item.setFlag(FeedItem.FlagEnum.New);
        }
    }
}
