/*
 * Finds a Forum module's server address: it reads the module's JsonData from the database, takes
 * its "url", and lets Preferences point that address at a configured server.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;

import java.util.Map;

import app.core.data.model.Forum;

/** Where a Forum module's server is: from the module's JsonData. */
public class ForumConfig {
    public final ApplicationContext appContext;

    public ForumConfig(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The JsonData's "url", pointed at the "ForumServer" setting when that is given. */
    public String getUrl(Forum forum) {
        String json = getJson(forum);
        // With no module or no JsonData the url is null and is still passed on; Gson parses the
        // JSON into a Map and ignores all keys but "url".
        Object url = json == null ? null : new Gson().fromJson(json, Map.class).get("url");
        return appContext.preferences.pointAtServer((String) url, "ForumServer");
    }

    public String getJson(Forum forum) {
        // Read from the database on every call, with no caching here.
        Module module = appContext.database.getModule(forum.moduleId);
        return module == null ? null : module.getJsonData();
    }
}
