/*
 * The outcome of one feed fetch: a status, plus a new Feed only for Success from XmlFeedParser.
 * Failed and NoChange carry null.
 */
package app.core.parser.xml;

import com.appyet.data.Feed;

public class ParseResult {
    public enum ParseStatus {Success, Failed, NoChange}

    private final ParseStatus status;
    private final Feed feed;

    public ParseResult(ParseStatus status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public ParseStatus getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
