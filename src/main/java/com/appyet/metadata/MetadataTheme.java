package com.appyet.metadata;

/**
 * Theme values from metadata.json. When keys are absent, the theme is light with a white action
 * bar colour.
 */
public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor = "#FFFFFF";
}
