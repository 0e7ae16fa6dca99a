package com.appyet.metadata;

/**
 * Links a module, by ModuleId, to the condition that selects its items.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    /** A condition on the FeedItem table. */
    public String Query;
}
