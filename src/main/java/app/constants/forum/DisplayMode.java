/*
 * Two list modes with no data of their own; whoever shows the list makes the choice.
 */
package app.constants.forum;

/** How ForumTopicFragment lists topics: a forum's own, or those a search found. */
public enum DisplayMode {
    Browse, Search
}
