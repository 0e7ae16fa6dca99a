/*
 * Labels for what a feed list is showing; the constants carry no data.
 */
package app.feed.model.type;

public enum DisplayType {
    Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All
}
