/*
 * Plain data holder for one conversation; fields are public and set directly, with no checks.
 */
package app.core.data.model;

import java.util.Date;
import java.util.Map;

public class Conversation {
    public String id;
    public String author;
    /** Keyed by user name; each value is the participant's struct (icon_url, username as bytes). */
    public Map<String, Object> participants;
    public Date date;
    public String title;
}
