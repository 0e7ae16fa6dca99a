package com.appyet.metadata;

/**
 * One module as Gson reads it from metadata.json. JsonData holds further JSON as text.
 */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    /** Feed, Media, FeedGroup, FeedQuery, Download or Forum. */
    public String Type;
    public String Layout;
    /** FeedGroup: {"feeds": [feed Guids]}; Forum: {"url": ...}. */
    public String JsonData;
}
