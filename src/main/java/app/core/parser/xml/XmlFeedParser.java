/*
 * Fetches a feed's resolved link with HttpURLConnection and walks the body with a namespace-aware
 * pull parser, building one FeedItem per item element. parse turns the outcome into a ParseResult:
 * 304 gives NoChange, and any code but 200, any exception or a wrong root gives Failed. readField
 * matches local names, so prefixed elements such as dc:creator or media:thumbnail fall into the
 * same cases as plain ones. A success is a new Feed that carries only the old feed's id and link
 * plus the parsed items.
 */
package app.core.parser.xml;

import android.content.Context;
import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads a feed's link over HTTP and its items with XmlPullParser. A parser reads only documents
 * whose root element it knows, and answers Failed for any other, so that the next one can try.
 */
public abstract class XmlFeedParser {
    /**
     * The formats are tried in order and the first that parses wins. The last one accepts any text
     * that starts with a year-month-day date.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};
    protected final ApplicationContext app;
    private final String rootElement;
    private final String itemElement;

    protected XmlFeedParser(Context context, String rootElement, String itemElement) {
        this.app = (ApplicationContext) context.getApplicationContext();
        this.rootElement = rootElement;
        this.itemElement = itemElement;
    }

    public ParseResult parse(Feed feed) {
        try {
            // The stored link goes through app.resolveUrl before connecting. Both status checks
            // and the body read share this one connection.
            HttpURLConnection connection = (HttpURLConnection) new URL(app.resolveUrl(feed.getLink())).openConnection();
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
                    return new ParseResult(ParseResult.ParseStatus.NoChange, null);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return new ParseResult(ParseResult.ParseStatus.Failed, null);
                // The stream is closed here, and the finally block disconnects even on the early
                // returns.
                try (InputStream in = connection.getInputStream()) {
                    List<FeedItem> items = read(in);
                    if (items == null) return new ParseResult(ParseResult.ParseStatus.Failed, null);
                    Feed result = new Feed();
                    result.setFeedId(feed.getFeedId());
                    result.setLink(feed.getLink());
                    result.setFeedItems(items);
                    return new ParseResult(ParseResult.ParseStatus.Success, result);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            return new ParseResult(ParseResult.ParseStatus.Failed, null);
        }
    }

    private List<FeedItem> read(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        // nextTag skips the prolog to the first start tag and throws if other content comes first.
        parser.nextTag();
        if (!rootElement.equals(parser.getName())) return null;
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        // The walk is flat, with the current item as its only state. Fields outside an item, such
        // as the channel's own title, are skipped because item is null there.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG && itemElement.equals(parser.getName())) {
                items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG) {
                if (itemElement.equals(parser.getName())) {
                    item = new FeedItem();
                    // RDF items carry their address in rdf:about, so it seeds the guid; a later
                    // guid or id element replaces it.
                    item.setGuid(attribute(parser, "about"));
                } else if (item != null) {
                    // readField may consume the element's text with nextText, leaving the parser
                    // on its end tag, so the loop resumes after that field.
                    readField(parser, item);
                }
            }
        }
        return items;
    }

    private void readField(XmlPullParser parser, FeedItem item) throws Exception {
        String name = parser.getName();
        switch (name) {
            case "link":
                String href = attribute(parser, "href");
                String rel = attribute(parser, "rel");
                // A link with only text is RSS. An Atom link with rel enclosure becomes an
                // enclosure; with no rel or rel alternate it becomes the item link; other rels
                // such as self are ignored.
                if (href == null) item.setLink(parser.nextText().trim());
                else if ("enclosure".equals(rel)) setEnclosure(item, href, attribute(parser, "type"));
                else if (rel == null || "alternate".equals(rel)) item.setLink(href);
                break;
            case "enclosure":
                String url = attribute(parser, "url");
                // RSS enclosures use url, while RDF ones give the address in rdf:resource.
                setEnclosure(item, url != null ? url : attribute(parser, "resource"), attribute(parser, "type"));
                break;
            case "thumbnail":
            case "content":
                // A url attribute marks a media element, and its value becomes the image link
                // whatever its media type. Without url, only content yields description text.
                if (attribute(parser, "url") != null) item.setImageLink(attribute(parser, "url"));
                else if ("content".equals(name)) item.setDescription(parser.nextText().trim());
                break;
            case "title":
                item.setTitle(parser.nextText().trim());
                break;
            case "guid":
            case "id":
                item.setGuid(parser.nextText().trim());
                break;
            case "description":
            case "summary":
            case "encoded":
                // The last of these in document order wins, so content:encoded after description
                // replaces it.
                item.setDescription(parser.nextText().trim());
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "date":
                Date date = parseDate(parser.nextText().trim());
                // updated counts only when no date is set yet. An entry with updated and then
                // published takes published, while one with published and then updated keeps
                // published.
                if (date != null && (item.getPubDate() == null || !"updated".equals(name))) item.setPubDate(date);
                break;
            case "creator":
            case "name":
                item.setAuthor(parser.nextText().trim());
                break;
            case "author":
                // RSS gives the author as text; Atom as a name element inside
                int event = parser.next();
                // Whitespace before an Atom name element leaves both branches untaken. The main
                // loop then reaches the name element itself, and its case sets the author.
                if (event == XmlPullParser.TEXT && !parser.getText().trim().isEmpty()) item.setAuthor(parser.getText().trim());
                else if (event == XmlPullParser.START_TAG) readField(parser, item);
                break;
            case "duration":
                // itunes:duration arrives here by its local name.
                item.setEnclosureDuration(parseDuration(parser.nextText().trim()));
                break;
        }
    }

    private static void setEnclosure(FeedItem item, String url, String type) {
        // An image-typed enclosure becomes the image link. Any other type, including none, fills
        // the enclosure fields.
        if (type != null && type.startsWith("image/")) {
            item.setImageLink(url);
        } else {
            item.setEnclosureLink(url);
            item.setEnclosureType(type);
        }
    }

    /**
     * Matches the local name in any namespace and returns the first hit, or null when absent.
     */
    private static String attribute(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) return parser.getAttributeValue(i);
        }
        return null;
    }

    static Date parseDate(String text) {
        for (String format : DATE_FORMATS) {
            try {
                // A new SimpleDateFormat per attempt avoids sharing that class, which is not
                // thread-safe. Z becomes +00:00 for XXX, and GMT and UT become +0000 for Z, so ISO
                // text ending in Z parses as UTC.
                return new SimpleDateFormat(format, Locale.US).parse(text.replace("Z", "+00:00").replace("GMT", "+0000").replace("UT", "+0000"));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * An iTunes duration, seconds or [h:]mm:ss, in milliseconds.
     */
    static Integer parseDuration(String text) {
        try {
            int seconds = 0;
            // Each colon part shifts the total by 60. For "1:02:03", ((1·60)+2)·60+3 = 3723 s,
            // which returns 3723000. Empty or decimal text fails parseInt and gives null.
            for (String part : text.split(":")) seconds = seconds * 60 + Integer.parseInt(part);
            return seconds * 1000;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
