package com.appyet.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.parser.xml.AtomParser;
import app.core.parser.xml.ParseResult;
import app.core.parser.xml.RdfParser;
import app.core.parser.xml.RssParser;
import app.core.util.ErrorLogger;

/**
 * Fetches feeds, stores their new items and then broadcasts ApplicationContext.syncAction. Each
 * sync runs on its own thread and is counted while it runs.
 */
public class SyncManager {
    private final ApplicationContext app;
    private final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    public int getSyncCount() {
        return running.get();
    }

    public void syncModule(Long moduleId, boolean manual) {
        List<Feed> feeds = new ArrayList<>();
        for (Feed feed : app.db.getFeeds()) {
            if (feed.getModuleId().equals(moduleId)) feeds.add(feed);
        }
        start(feeds);
    }

    /**
     * Every feed of the modules that are followed.
     */
    public void syncAll(boolean manual) {
        List<Long> active = new ArrayList<>();
        for (Module module : app.db.getModules()) {
            if (module.getIsActive()) active.add(module.getModuleId());
        }
        List<Feed> feeds = new ArrayList<>();
        for (Feed feed : app.db.getFeeds()) {
            if (active.contains(feed.getModuleId())) feeds.add(feed);
        }
        start(feeds);
    }

    private void start(final List<Feed> feeds) {
        running.incrementAndGet();
        new Thread(() -> {
            try {
                for (Feed feed : feeds) sync(feed);
            } finally {
                running.decrementAndGet();
                app.sendBroadcast(new Intent(app.syncAction).setPackage(app.getPackageName()));
            }
        }).start();
    }

    private void sync(Feed feed) {
        try {
            ParseResult result = new RssParser(app).parse(feed);
            if (result.getStatus() == ParseResult.ParseStatus.Failed) result = new AtomParser(app).parse(feed);
            if (result.getStatus() == ParseResult.ParseStatus.Failed) result = new RdfParser(app).parse(feed);
            if (result.getStatus() != ParseResult.ParseStatus.Success) return;
            List<FeedItem> items = result.getFeed().getFeedItems();
            for (FeedItem item : items) prepareFeedItem(feed, item);
            prepareFeedItems(items, true);
            app.db.insertFeedItems(feed, items);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fills what a row needs and a feed may leave out: the feed, a Guid (the link, else the
     * title), a date (now), and absolute addresses for the link, image and enclosure.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (TextUtils.isEmpty(item.getGuid()))
            item.setGuid(!TextUtils.isEmpty(item.getLink()) ? item.getLink() : item.getTitle());
        if (item.getPubDate() == null) item.setPubDate(new Date());
        String base = app.resolveUrl(feed.getLink());
        item.setLink(ApplicationContext.resolve(base, item.getLink()));
        item.setImageLink(ApplicationContext.resolve(base, item.getImageLink()));
        item.setEnclosureLink(ApplicationContext.resolve(base, item.getEnclosureLink()));
    }

    /**
     * Flags the items new when they come from a sync, rather than a preview.
     */
    public void prepareFeedItems(List<FeedItem> items, boolean markNew) {
        for (FeedItem item : items) item.setFlag(markNew ? FeedItem.FlagEnum.New : FeedItem.FlagEnum.None);
    }
}
