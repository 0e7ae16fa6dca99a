/*
 * Data holder for one forum with three derived checks: signed in, any restricted node, and guest
 * search.
 */
package app.core.data.model;

import java.util.List;
import java.util.Map;

/** The forum of one Forum module: its tree and what the server said of it and of the user. */
public class Forum {
    public long moduleId;
    public String url;
    public String json;
    public List<Topic> topics;
    /** The server's config struct; null until loaded from the cache or fetched. */
    public Map<String, Object> forumInfo;
    public String userName;

    public boolean isSignedIn() {
        // Signed in means only that a user name is set; an empty name still counts.
        return userName != null;
    }

    public boolean hasRestrictedForums() {
        return topics != null && topics.stream().anyMatch(topic -> !topic.accessible);
    }

    public boolean canSearch() {
        // Boolean.TRUE.equals gives false for a missing key, a null value or a non-Boolean such as
        // the string "true".
        return forumInfo != null && Boolean.TRUE.equals(forumInfo.get("guest_search"));
    }
}
