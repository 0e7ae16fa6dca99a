/*
 * RDF setup: root rdf:RDF with items in item; with namespaces off, the prefix is part of the
 * element name.
 */
package app.feed.parser.syndication;

import android.content.Context;

public class RdfParser extends SyndicationParser {
    public RdfParser(Context context) {
        super(context, "rdf:RDF", "item");
    }
}
