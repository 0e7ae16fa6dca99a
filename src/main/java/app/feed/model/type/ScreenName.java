/*
 * A screen name enum with a single constant, the article view.
 */
package app.feed.model.type;

public enum ScreenName {
    FeedArticleView
}
