package app.core.parser.xml;

import android.content.Context;

/**
 * Reads RSS 2.0 (root rss, items under channel).
 */
public class RssParser extends XmlFeedParser {
    public RssParser(Context context) {
        super(context, "rss", "item");
    }
}
