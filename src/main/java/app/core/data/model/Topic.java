/*
 * One node or topic; its defaults make a fresh instance an accessible root node.
 */
package app.core.data.model;

/** A node of a forum tree (category, forum or link forum) or a topic inside a forum. */
public class Topic {
    public String id;
    /** "-1" at the root. */
    public String parentId = "-1";
    public String title;
    public String link;
    public String author;
    public boolean category;
    public boolean accessible = true;
}
