package com.appyet.metadata;

/**
 * App-wide switches read from metadata.json. Each Allow flag and SearchMode keeps its default here
 * when the JSON leaves it out.
 */
public class MetadataSetting {
    public boolean IsAllowHideRead = true;
    public boolean IsAllowDelete = true;
    public boolean IsAllowSwitchLayout = true;
    public boolean IsAllowPodcastDownload = true;
    /** 1: search in the options menu, 2: search button in the app bar. */
    public int SearchMode = 1;

    public int getSearchMode() {
        return SearchMode;
    }
}
