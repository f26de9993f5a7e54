package app.core.parser.xml;

import android.content.Context;

/**
 * Reads Atom (root feed, entry elements).
 */
public class AtomParser extends XmlFeedParser {
    public AtomParser(Context context) {
        super(context, "feed", "entry");
    }
}
