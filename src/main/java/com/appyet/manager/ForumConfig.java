package com.appyet.manager;

import com.appyet.context.ApplicationContext;

import app.core.data.model.Forum;

/** Where a Forum module's server is: from the module's JsonData. */
public class ForumConfig {
    public final ApplicationContext appContext;

    public ForumConfig(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public String getUrl(Forum forum) {
        return forum.url;
    }

    public String getJson(Forum forum) {
        return forum.json;
    }
}
