/*
 * Creates the three tables on first open and seeds Module and Feed from app.metadata, while
 * FeedItem fills only through insertFeedItems. Every list read goes through queryFeedItems, which
 * adds the IsDeleted filter, the optional IsRead filter, the sort order picked from SORT_ORDERS by
 * preference, and LIMIT/OFFSET paging, so callers pass only a row source and a condition. Flag
 * changes go through setFlag, one row per call. Duplicate items are skipped by the UNIQUE (FeedId,
 * Guid) constraint rather than by a lookup.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.model.FeedGroupData;

/**
 * The app's database: modules and feeds seeded from the shipped data, and the feed items that
 * sync stores. Deleted rows stay, flagged, so that a sync does not bring them back, and never
 * list. Lists leave out read rows while the read-hidden preference is on and follow the chosen
 * sort order.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Indexed by the article sort order preference, so that value must be 0, 1 or 2: 0 lists
     * newest first, with the higher id first on equal dates; 1 lists oldest first; 2 sorts by
     * title, ignoring case.
     */
    public static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC"};
    private final ApplicationContext app;

    public DatabaseHelper(ApplicationContext app) {
        // SQLiteOpenHelper runs onCreate only when news.db does not exist yet, so the seeding
        // below happens once per install; with version 1 and an empty onUpgrade, schema changes
        // here reach only fresh installs.
        super(app, "news.db", null, 1);
        this.app = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId is not autoincremented: it takes the id from the shipped data, so stored ids
        // equal the shipped module ids. IsActive starts at 1 for every module.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, "
                + "JsonData TEXT, Image TEXT, IsActive INTEGER NOT NULL DEFAULT 1, SortOrder INTEGER)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, "
                + "Title TEXT, Link TEXT, ImageLink TEXT)");
        // UNIQUE (FeedId, Guid) is what lets insertFeedItems skip items already stored; since
        // deletion only sets IsDeleted, a deleted row still keeps its Guid from coming back.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, "
                + "Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, ImageLink TEXT, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, "
                + "IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
        // Reads app.metadata, so the application must have loaded it before the first database
        // access.
        Metadata metadata = app.metadata;
        int order = 0;
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            values.put("Image", m.Image);
            // SortOrder keeps the shipped order, which getModules sorts by.
            values.put("SortOrder", order++);
            db.insert("Module", null, values);
        }
        // Feeds get autoincrement ids in shipped order and start with no ImageLink.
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

    /**
     * Lists every module, inactive ones included, in shipped order.
     */
    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY SortOrder", null)) {
            while (c.moveToNext()) modules.add(readModule(c));
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?",
                new String[]{String.valueOf(moduleId)})) {
            // Null when no module has that id.
            return c.moveToNext() ? readModule(c) : null;
        }
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues values = new ContentValues();
        values.put("IsActive", active ? 1 : 0);
        updateModule(moduleId, values);
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        updateModule(moduleId, values);
    }

    private void updateModule(Long moduleId, ContentValues values) {
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                feed.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        // Module membership goes through Feed, since FeedItem stores only FeedId.
        return queryFeedItems("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)",
                new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    /**
     * The rows of the group's feeds, named by their Guids.
     */
    public List<FeedItem> getFeedItemsByFeedGroup(FeedGroupData group, long limit, long offset) {
        // One placeholder per Guid: a group of three feeds gives IN (?,?,?), and an empty group
        // gives IN (NULL), which matches no row.
        return queryFeedItems("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN ("
                + placeholders(group.feeds.size()) + "))", group.feeds.toArray(new String[0]), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // 1 = 1 fills the condition slot so that the AND joins in queryFeedItems stay valid SQL.
        return queryFeedItems("FeedItem", "1 = 1", new String[0], limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is matched anywhere in the title or description; any % or _ in it acts as a
        // LIKE wildcard, and SQLite's LIKE ignores case only for ASCII letters.
        String like = "%" + term + "%";
        return queryFeedItems("FeedItem", "(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /**
     * The rows that match the given condition and whose ids are listed.
     */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        // Ids are bound as text, one placeholder each; an empty list gives IN (NULL) and so no
        // rows.
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) args[i] = String.valueOf(ids.get(i));
        // The caller's condition is pasted in as SQL, not bound, and the parentheses keep an OR
        // inside it from escaping the AND with the id list.
        return queryFeedItems("FeedItem", "(" + where + ") AND FeedItemId IN (" + placeholders(args.length) + ")",
                args, limit, offset);
    }

    /**
     * The rows of a FeedQuery module: its stored query, run as given, as the row source.
     */
    public List<FeedItem> getFeedItemsByQuery(String query, long limit, long offset) {
        // The query becomes the FROM source, so it must yield FeedItem's columns by name:
        // IsDeleted, IsRead and the sort columns for the filter, and every column readFeedItem
        // reads, or getColumnIndexOrThrow throws.
        return queryFeedItems("(" + query + ")", "1 = 1", new String[0], limit, offset);
    }

    /**
     * The given rows as they are stored now; rows that are gone are left out.
     */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<FeedItem> reloaded = new ArrayList<>();
        for (FeedItem item : items) {
            // Null items, items with no id and items with negative ids are skipped without a
            // query.
            if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;
            // There is no IsDeleted or IsRead filter here, so a row deleted or read elsewhere
            // still comes back, with its changed flags.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM FeedItem WHERE FeedItemId = ?",
                    new String[]{String.valueOf(item.getFeedItemId())})) {
                if (c.moveToNext()) reloaded.add(readFeedItem(c));
            }
        }
        return reloaded;
    }

    public void setDeleted(FeedItem item, boolean deleted) {
        setFlag(item.getFeedItemId(), "IsDeleted", deleted);
    }

    /**
     * All updates commit together; the count is the number of rows actually changed, so ids no
     * longer stored add nothing.
     */
    public int setDeletedItems(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null) count += setFlag(item.getFeedItemId(), "IsDeleted", deleted);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void setRead(FeedItem item, boolean read) {
        setFlag(item.getFeedItemId(), "IsRead", read);
    }

    public void setStar(Long feedItemId, boolean star) {
        setFlag(feedItemId, "IsStar", star);
    }

    /**
     * Unlike setDeletedItems this runs without a transaction, so each update commits on its own.
     */
    public void markRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) setFlag(item.getFeedItemId(), "IsRead", true);
        }
    }

    public void markModuleRead(Long moduleId) {
        // Marks every row of the module's feeds, deleted ones included.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN "
                + "(SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
    }

    /**
     * Marks read the rows that a FeedQuery module's query selects.
     */
    public void markReadByQuery(String query) {
        // The query is pasted in as SQL and must expose a FeedItemId column for the IN list.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedItemId IN (SELECT FeedItemId FROM ("
                + query + "))");
    }

    /**
     * A null position stores NULL, which readFeedItem reads back as null rather than 0.
     */
    public void setEnclosureCurrentPosition(Long feedItemId, Integer position) {
        ContentValues values = new ContentValues();
        values.put("EnclosureCurrentPosition", position);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * Drops the unstarred rows of modules that are no longer followed.
     */
    public void cleanUp() {
        // This is a hard delete, unlike setDeleted: rows flagged deleted in these modules go too,
        // so a later sync of a reactivated module can store their Guids again.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE IsStar = 0 AND FeedId IN (SELECT FeedId FROM Feed "
                + "WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 0))");
    }

    /**
     * Unread, undeleted rows per module id.
     */
    public Map<Long, Integer> getUnreadCounts() {
        // Modules with no unread rows have no entry, so callers must treat a missing key as 0; the
        // hide-read preference does not apply here.
        Map<Long, Integer> counts = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Feed.ModuleId, COUNT(*) FROM FeedItem JOIN Feed "
                + "ON FeedItem.FeedId = Feed.FeedId WHERE IsRead = 0 AND IsDeleted = 0 GROUP BY Feed.ModuleId", null)) {
            while (c.moveToNext()) counts.put(c.getLong(0), c.getInt(1));
        }
        return counts;
    }

    /**
     * Stores the items of a feed that it does not hold yet (by Guid) and gives them their ids;
     * returns how many were new.
     */
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("Author", item.getAuthor());
                // PubDate is stored as epoch milliseconds; a missing date stays NULL.
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("ImageLink", item.getImageLink());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // Flags take their column default of 0. CONFLICT_IGNORE returns -1 for a Guid the
                // feed already has: of 10 items with 7 already stored, 3 are inserted, only those
                // 3 get ids, and the method returns 3.
                long id = db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id != -1) {
                    item.setFeedItemId(id);
                    count++;
                }
            }
            // Without this call endTransaction rolls back, so an exception in the loop stores none
            // of the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Returns the number of rows changed: 1 for a stored id, 0 otherwise.
     */
    private int setFlag(Long feedItemId, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private List<FeedItem> queryFeedItems(String source, String where, String[] args, long limit, long offset) {
        // With hide-read on and sort order 0 this gives SELECT * FROM FeedItem WHERE IsDeleted = 0
        // AND 1 = 1 AND IsRead = 0 ORDER BY PubDate DESC, FeedItemId DESC LIMIT ? OFFSET ?; source
        // and where are pasted in, and only args are bound.
        String sql = "SELECT * FROM " + source + " WHERE IsDeleted = 0 AND " + where
                + (app.preferences.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY " + SORT_ORDERS[app.preferences.getArticleSortOrder()] + " LIMIT ? OFFSET ?";
        // Limit and offset go last because their placeholders come after every placeholder in the
        // condition.
        String[] allArgs = Arrays.copyOf(args, args.length + 2);
        allArgs[args.length] = String.valueOf(limit);
        allArgs[args.length + 1] = String.valueOf(offset);
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, allArgs)) {
            while (c.moveToNext()) items.add(readFeedItem(c));
        }
        return items;
    }

    private static String placeholders(int count) {
        // A count of 0 gives NULL so the list is never empty, and IN (NULL) matches no row; a
        // count of 3 gives ?,?,?.
        return count == 0 ? "NULL" : TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private static Module readModule(Cursor c) {
        Module module = new Module();
        module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
        module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
        module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
        module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
        module.setImage(c.getString(c.getColumnIndexOrThrow("Image")));
        module.setIsActive(c.getInt(c.getColumnIndexOrThrow("IsActive")) == 1);
        return module;
    }

    private static FeedItem readFeedItem(Cursor c) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
        // The item's Feed carries only the FeedId; its title, link and module are not loaded.
        Feed feed = new Feed();
        feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
        item.setFeed(feed);
        item.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
        item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
        item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
        item.setAuthor(c.getString(c.getColumnIndexOrThrow("Author")));
        // Nullable columns are checked first because getLong and getInt return 0 for NULL, which
        // would turn a missing date into the epoch and a missing duration into 0.
        int pubDate = c.getColumnIndexOrThrow("PubDate");
        item.setPubDate(c.isNull(pubDate) ? null : new Date(c.getLong(pubDate)));
        item.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
        item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
        item.setEnclosureType(c.getString(c.getColumnIndexOrThrow("EnclosureType")));
        int duration = c.getColumnIndexOrThrow("EnclosureDuration");
        item.setEnclosureDuration(c.isNull(duration) ? null : c.getInt(duration));
        int position = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
        item.setEnclosureCurrentPosition(c.isNull(position) ? null : c.getInt(position));
        item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
        item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
        item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
        return item;
    }
}
