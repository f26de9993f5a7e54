package app.core.parser.xml;

import android.content.Context;

/**
 * Reads RDF / RSS 1.0 (root rdf:RDF, items beside the channel).
 */
public class RdfParser extends XmlFeedParser {
    public RdfParser(Context context) {
        super(context, "RDF", "item");
    }
}
