/*
 * A bare holder whose feeds list stays null until something sets it.
 */
package app.feed.json;

import java.util.List;

/** A FeedGroup module's JsonData: the Guids of the feeds it groups. */
public class FeedGroupData {
    public List<String> feeds;
}
