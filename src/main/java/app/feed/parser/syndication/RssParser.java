/*
 * RSS setup of the shared parser: the root element is rss and items are item elements.
 */
package app.feed.parser.syndication;

import android.content.Context;

public class RssParser extends SyndicationParser {
    public RssParser(Context context) {
        super(context, "rss", "item");
    }
}
