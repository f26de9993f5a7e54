/*
 * Runs each feed parser on files served by the test site. It checks which inputs give Failed and
 * reads a few fields from the first item of each successful parse.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.AppRule;
import app.core.parser.xml.AtomParser;
import app.core.parser.xml.ParseResult;
import app.core.parser.xml.RdfParser;
import app.core.parser.xml.RssParser;

/**
 * Each parser reads its own kind of feed from the site and fails on the others, so that the next
 * one in the order (RSS, Atom, RDF) gets its turn.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    /**
     * The rule points the site address setting at the test server before each test; the feed links
     * below are relative to it.
     */
    @Rule
    public AppRule rule = new AppRule();

    /**
     * A bare Feed with only its link set is all the parsers need here.
     */
    private static Feed feed(String link) {
        Feed feed = new Feed();
        feed.setLink(link);
        return feed;
    }

    @Test
    public void eachParserReadsOnlyItsOwnKind() {
        Feed rss = feed("feeds/sermons.rss"), atom = feed("feeds/church.atom"), rdf = feed("feeds/devotions.rdf");
        assertEquals(ParseResult.ParseStatus.Failed, new RssParser(rule.app).parse(atom).getStatus());
        assertEquals(ParseResult.ParseStatus.Failed, new AtomParser(rule.app).parse(rdf).getStatus());
        assertEquals(ParseResult.ParseStatus.Failed, new RdfParser(rule.app).parse(rss).getStatus());
        // This link must also give Failed rather than throw.
        assertEquals(ParseResult.ParseStatus.Failed, new RssParser(rule.app).parse(feed("feeds/missing.rss")).getStatus());

        FeedItem sermon = new RssParser(rule.app).parse(rss).getFeed().getFeedItems().get(0);
        // The enclosure link comes back relative, as written in the file;
        // SyncManager.prepareFeedItem resolves links against the feed's address later.
        assertEquals("/media/sermon-1.mp3", sermon.getEnclosureLink());
        assertEquals(Integer.valueOf(30000), sermon.getEnclosureDuration());

        FeedItem entry = new AtomParser(rule.app).parse(atom).getFeed().getFeedItems().get(0);
        assertEquals("/articles/church-1.html", entry.getLink());
        assertEquals("Church Life Desk", entry.getAuthor());

        FeedItem devotion = new RdfParser(rule.app).parse(rdf).getFeed().getFeedItems().get(0);
        assertEquals("/devotions/1.html", devotion.getGuid());
        assertEquals("Devotions Team", devotion.getAuthor());
    }
}
