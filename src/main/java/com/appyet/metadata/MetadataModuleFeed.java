package com.appyet.metadata;

/**
 * A feed that belongs to the module with this ModuleId. IsAllowDelete stays true when the JSON
 * omits it.
 */
public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Title;
    public String Link;
    public boolean IsAllowDelete = true;
}
