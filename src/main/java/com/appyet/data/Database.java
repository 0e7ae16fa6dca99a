/*
 * Keeps modules, feeds and feed items in one SQLite file. onCreate builds the three tables and
 * copies the metadata's modules and feeds into them, so those rows exist from the first open;
 * items arrive only through addFeedItems. Every item list goes through queryItems, which adds the
 * deleted filter, the hide-read preference, the sort order and paging, and cursors become objects
 * through toModule, toFeedItem and queryFeeds. Most writes are a single UPDATE by id; addFeedItems
 * and deleteFeedItems batch theirs in a transaction. Feed points to Module by ModuleId and
 * FeedItem to Feed by FeedId, with no declared foreign keys.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.manager.Preferences;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.json.FeedGroupData;

/** The SQLite store of modules, feeds and feed items, filled from the metadata on first start. */
public class Database extends SQLiteOpenHelper {
    /**
     * Read only by onCreate, to seed the Module and Feed tables.
     */
    public final Metadata metadata;
    /**
     * Read by queryItems on every list query, so a changed hide-read or sort setting shows on the
     * next query without reopening the database.
     */
    public final Preferences preferences;

    /**
     * Version 1 of feeds.db; SQLiteOpenHelper opens the file lazily, so onCreate runs on the first
     * getReadableDatabase or getWritableDatabase call, after both fields are set.
     */
    public Database(Context context, Metadata metadata, Preferences preferences) {
        super(context, "feeds.db", null, 1);
        this.metadata = metadata;
        this.preferences = preferences;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId is not autoincrement: it takes the metadata's Id, so the ModuleId values copied
        // into Feed line up with it. IsSubscribed defaults to 1, so every seeded module starts
        // subscribed.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        // FeedId is assigned on insert, in the metadata's feed order, because metadata feeds carry
        // no id of their own.
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT)");
        // The read, star and deleted flags start at 0 for every inserted item; PubDate holds epoch
        // milliseconds, as written by addFeedItems.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Snippet TEXT, ImageLink TEXT, PubDate INTEGER, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER)");
        // The metadata Id is inserted explicitly; SQLiteDatabase.insert returns -1 instead of
        // throwing on a conflict, so a repeated Id leaves only its first module.
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            db.insert("Module", null, values);
        }
        // Feed rows copy ModuleId as given, with no check that such a module was inserted.
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // --- Modules and feeds

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // Ordered by ModuleId, which is the metadata's Id.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) modules.add(toModule(c));
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        // Returns null when no row matches; args turns a null id into the text "null", which
        // matches no integer id.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", args(moduleId))) {
            return c.moveToNext() ? toModule(c) : null;
        }
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        // Stored as 1 or 0; the items of an unsubscribed module stay until cleanUp runs.
        getWritableDatabase().execSQL("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", new Object[]{subscribed ? 1 : 0, moduleId});
    }

    public void setModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    public List<Feed> getFeeds() {
        // FeedId order is the order the metadata listed the feeds.
        return queryFeeds("SELECT * FROM Feed ORDER BY FeedId", null);
    }

    public List<Feed> getFeedsByModule(Long moduleId) {
        return queryFeeds("SELECT * FROM Feed WHERE ModuleId = ? ORDER BY FeedId", args(moduleId));
    }

    /** Feeds of the modules still subscribed. */
    public List<Feed> getSubscribedFeeds() {
        return queryFeeds("SELECT * FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1) ORDER BY FeedId", null);
    }

    /** Deletes the items of feeds whose module is no longer subscribed. */
    public void cleanUp() {
        // The Feed rows themselves stay, so subscribing again brings the feeds back into
        // getSubscribedFeeds with no items until they are refreshed.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
    }

    // --- Lists; each skips deleted items and honours hide read and the sort order

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        // limit and offset page the list; for example limit 20, offset 40 returns the third page
        // of twenty.
        return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId), limit, offset);
    }

    public List<FeedItem> getFeedItemsByGroup(FeedGroupData group, long limit, long offset) {
        // group.feeds holds feed Guids, bound in the same order as the placeholders that inGroup
        // writes.
        return queryItems(inGroup(group), group.feeds.toArray(new String[0]), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // A condition that is always true keeps queryItems' "AND condition" valid when there is no
        // filter.
        return queryItems("1 = 1", new String[0], limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The % on both sides makes LIKE match the term anywhere in Title or Description; SQLite's
        // LIKE ignores case for ASCII letters.
        String like = "%" + term + "%";
        return queryItems("(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /** Items matching where (SQL given by the caller) whose id is one of ids. */
    public List<FeedItem> getFeedItemsByDownloads(String where, List<Long> ids, long limit, long offset) {
        // One placeholder per id: ids [5, 9] give "?,?" and the values {"5", "9"}.
        String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
        String[] values = new String[ids.size()];
        for (int i = 0; i < values.length; i++) values[i] = String.valueOf(ids.get(i));
        // where is wrapped in parentheses so that an OR inside it cannot escape the AND that
        // follows.
        return queryItems("(" + where + ") AND FeedItemId IN (" + marks + ")", values, limit, offset);
    }

    /** Items whose row matches query, a condition on the FeedItem table from the metadata. */
    public List<FeedItem> queryFeedItems(String query, long limit, long offset) {
        // The parentheses keep an OR in query from escaping the IsDeleted and IsRead filters that
        // queryItems adds; nothing is bound besides limit and offset.
        return queryItems("(" + query + ")", new String[0], limit, offset);
    }

    /** Fresh copies of the given items, deleted ones included; null and negative ids skipped. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        // One query per item, keeping the input order; an item whose row is gone is dropped, so
        // the result can be shorter than the input. queryItems is bypassed, so read items come
        // back even when hide-read is on.
        List<FeedItem> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        for (FeedItem item : items) {
            if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;
            try (Cursor c = db.rawQuery("SELECT * FROM FeedItem WHERE FeedItemId = ?", args(item.getFeedItemId()))) {
                if (c.moveToNext()) result.add(toFeedItem(c));
            }
        }
        return result;
    }

    public int getUnreadCount(Long moduleId) {
        // A null moduleId counts unread items across all modules; deleted items never count, and
        // the hide-read setting has no effect here.
        String sql = "SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0"
                + (moduleId == null ? "" : " AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)");
        // The argument is bound only when the module clause, and so its ?, is present.
        try (Cursor c = getReadableDatabase().rawQuery(sql, moduleId == null ? null : args(moduleId))) {
            return c.moveToNext() ? c.getInt(0) : 0;
        }
    }

    // --- Writes

    public void setFeedItemRead(FeedItem item, boolean read) {
        // Affects only the stored row; the item object's own flag is left as it is.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", new Object[]{read ? 1 : 0, item.getFeedItemId()});
    }

    public void setFeedItemStar(Long feedItemId, boolean star) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", new Object[]{star ? 1 : 0, feedItemId});
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        // A null position stores NULL, which toFeedItem reads back as null.
        getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", new Object[]{position, feedItemId});
    }

    public void markItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            // Applies the same id filter as reloadFeedItems; each item is its own UPDATE, with no
            // enclosing transaction.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) setFeedItemRead(item, true);
        }
    }

    /** Marks read the items that the module's list shows: a FeedGroup's are those of the feeds its JsonData names. */
    public void markModuleRead(Long moduleId) {
        // An unknown module makes getModule return null, so the code falls through to the ModuleId
        // update, which then matches no feed.
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            // JsonData is parsed on every call; its feeds list holds the Guids of the member
            // feeds.
            FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            // Unlike the lists, this does not skip deleted items, so those in the group are marked
            // read as well.
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + inGroup(group), group.feeds.toArray());
            return;
        }
        // Any other module type: every item of the feeds whose ModuleId is this module.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
    }

    public void markQueryRead(String query) {
        // query is used as the whole WHERE, so deleted items that it matches are marked read as
        // well.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }

    /** delete true marks the item deleted; false (the undo) restores it. */
    public void deleteFeedItem(FeedItem item, boolean delete) {
        // Only the flag changes and the row stays, so the undo can restore it; lists skip the row
        // while reloadFeedItems still returns it.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", new Object[]{delete ? 1 : 0, item.getFeedItemId()});
    }

    /** As deleteFeedItem for each item; returns how many rows changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean delete) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // The updates commit together; an exception before setTransactionSuccessful rolls all of
        // them back.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                values.put("IsDeleted", delete ? 1 : 0);
                // update returns the rows it changed, so an id with no row adds 0 and count can be
                // less than items.size().
                count += db.update("FeedItem", values, "FeedItemId = ?", args(item.getFeedItemId()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Stores the items of feed that it does not hold yet (by guid, or link when there is none). */
    public int addFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        // All checks and inserts share one transaction, so an item inserted earlier in the list is
        // seen by the duplicate check of a later one with the same key.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // The key is the guid, or the link when the item has no guid.
                String key = item.getGuid() != null ? item.getGuid() : item.getLink();
                // The check covers only this feed: the same guid in another feed is stored again.
                // A key is matched against Guid, or against Link on rows stored without a guid.
                try (Cursor c = db.rawQuery("SELECT 1 FROM FeedItem WHERE FeedId = ? AND (Guid = ? OR (Guid IS NULL AND Link = ?))", new String[]{String.valueOf(feed.getFeedId()), key, key})) {
                    if (c.moveToNext()) continue;
                }
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("Snippet", item.getSnippet());
                values.put("ImageLink", item.getImageLink());
                // Milliseconds since the epoch; a missing date stays NULL, and SQLite sorts NULL
                // before every value, so in the default descending order undated items come last.
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureLength", item.getEnclosureLength());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // The item's own read, star, deleted and position values are not copied; new rows
                // start unread and unstarred.
                db.insert("FeedItem", null, values);
                added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    // --- Helpers

    /** The condition that an item is of one of the group's feeds, with a ? for each feed Guid. */
    private static String inGroup(FeedGroupData group) {
        // For example, three feed Guids give "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN
        // (?,?,?))"; items are matched through Feed.Guid, not FeedId.
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + String.join(",", Collections.nCopies(group.feeds.size(), "?")) + "))";
    }

    private List<FeedItem> queryItems(String condition, String[] values, long limit, long offset) {
        // A sort setting of 1 gives oldest first and any other value newest first; the FeedItemId
        // tie-break keeps page boundaries stable when PubDates are equal. values must hold exactly
        // one string per ? in condition, because limit and offset are bound last.
        String sql = "SELECT * FROM FeedItem WHERE IsDeleted = 0 AND " + condition
                + (preferences.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY PubDate " + (preferences.getSortArticleBy() == 1 ? "ASC" : "DESC") + ", FeedItemId"
                + " LIMIT ? OFFSET ?";
        // For example values {"7"}, limit 20, offset 0 become {"7", "20", "0"}.
        String[] all = java.util.Arrays.copyOf(values, values.length + 2);
        all[values.length] = String.valueOf(limit);
        all[values.length + 1] = String.valueOf(offset);
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, all)) {
            while (c.moveToNext()) items.add(toFeedItem(c));
        }
        return items;
    }

    private List<Feed> queryFeeds(String sql, String[] values) {
        List<Feed> feeds = new ArrayList<>();
        // Every feed query selects *, so all columns read below exist.
        try (Cursor c = getReadableDatabase().rawQuery(sql, values)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(string(c, "Guid"));
                feed.setTitle(string(c, "Title"));
                feed.setLink(string(c, "Link"));
                feed.setImageLink(string(c, "ImageLink"));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    private static Module toModule(Cursor c) {
        Module m = new Module();
        m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        m.setGuid(string(c, "Guid"));
        m.setName(string(c, "Name"));
        m.setType(string(c, "Type"));
        m.setLayout(string(c, "Layout"));
        m.setJsonData(string(c, "JsonData"));
        // 1 reads as subscribed; any other stored value reads as unsubscribed.
        m.setIsSubscribed(c.getInt(c.getColumnIndexOrThrow("IsSubscribed")) == 1);
        return m;
    }

    private static FeedItem toFeedItem(Cursor c) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
        // The item gets a Feed holding only its FeedId; title, link and module are not loaded.
        Feed feed = new Feed();
        feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
        item.setFeed(feed);
        item.setGuid(string(c, "Guid"));
        item.setTitle(string(c, "Title"));
        item.setLink(string(c, "Link"));
        item.setDescription(string(c, "Description"));
        item.setSnippet(string(c, "Snippet"));
        item.setImageLink(string(c, "ImageLink"));
        // longOrNull keeps a NULL PubDate as null instead of a zero date.
        Long pubDate = longOrNull(c, "PubDate");
        item.setPubDate(pubDate == null ? null : new Date(pubDate));
        item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
        item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
        item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
        item.setEnclosureLink(string(c, "EnclosureLink"));
        item.setEnclosureType(string(c, "EnclosureType"));
        item.setEnclosureLength(longOrNull(c, "EnclosureLength"));
        Long duration = longOrNull(c, "EnclosureDuration");
        // Duration and position are read as longs and narrowed to Integer, keeping NULL as null.
        item.setEnclosureDuration(duration == null ? null : duration.intValue());
        Long position = longOrNull(c, "EnclosureCurrentPosition");
        item.setEnclosureCurrentPosition(position == null ? null : position.intValue());
        return item;
    }

    private static String string(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing from
        // the query.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Long longOrNull(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Checked first so that NULL becomes null rather than 0.
        return c.isNull(index) ? null : c.getLong(index);
    }

    private static String[] args(Object value) {
        // String.valueOf gives 42L as "42" and null as "null".
        return new String[]{String.valueOf(value)};
    }
}
