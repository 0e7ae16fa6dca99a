/*
 * Holds the database and metadata for the lists, plus feed tables that this class never fills
 * itself. queryFeedItems finds a FeedQuery module's SQL through the metadata by pairing each
 * query's ModuleId with a metadata module of the same Guid, then runs it through
 * Database.queryFeedItems.
 */
package com.appyet.manager;

import com.appyet.data.Database;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds as the lists last loaded them, and the FeedQuery modules' queries. */
public class FeedCache {
    public final Database database;
    public final Metadata metadata;
    public List<Feed> feedList;
    public Hashtable<Long, Feed> feeds;
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds;

    public FeedCache(Database database, Metadata metadata) {
        this.database = database;
        this.metadata = metadata;
    }

    /** The items that the FeedQuery module's own Query selects (found through its Guid). */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        // The first pairing found wins; with none, the module gets an empty list.
        for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : metadata.MetadataModules) {
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return database.queryFeedItems(sql.Query, limit, offset);
                }
            }
        }
        return new ArrayList<>();
    }
}
