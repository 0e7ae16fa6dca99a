/*
 * Atom setup of the shared parser: the root element is feed and items are entry elements.
 */
package app.feed.parser.syndication;

import android.content.Context;

public class AtomParser extends SyndicationParser {
    public AtomParser(Context context) {
        super(context, "feed", "entry");
    }
}
