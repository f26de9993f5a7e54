package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.Hashtable;
import java.util.List;

/**
 * The feed tables that the article list last loaded, shared with the rest of the app.
 */
public class FeedCache {
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds;
    public List<Feed> feedList;
    public Hashtable<Long, Feed> feeds;
    private final ApplicationContext app;

    public FeedCache(ApplicationContext app) {
        this.app = app;
    }

    /**
     * A FeedQuery module's rows: the stored query of the metadata module with the module's Guid.
     */
    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql feedSql : app.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return app.db.getFeedItemsByQuery(feedSql.Query, limit, offset);
                }
            }
        }
        return null;
    }
}
