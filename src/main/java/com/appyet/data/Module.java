/*
 * Holds one Module row, seeded from the metadata by Database; the only fields the database updates
 * later are layout and the subscription flag.
 */
package com.appyet.data;

public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    /** Feed, Media, FeedGroup, FeedQuery, Download or Forum. */
    private String type;
    private String layout;
    /**
     * For a FeedGroup it holds the list of feed Guids; for a Forum it holds its "url".
     */
    private String jsonData;
    /**
     * Starts true, matching the column default given to seeded modules.
     */
    private boolean isSubscribed = true;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public boolean getIsSubscribed() { return isSubscribed; }
    public void setIsSubscribed(boolean isSubscribed) { this.isSubscribed = isSubscribed; }
}
