/*
 * Writes each screen name to the app log as "screen: " followed by the name; setScreen passes the
 * enum constant's name.
 */
package com.appyet.manager;

import app.core.util.AppLog;
import app.feed.model.type.ScreenName;

/** Stand-in for the analytics service: logs the screens shown, sends nothing. */
public class Analytics {
    public void logScreen(String screen) {
        AppLog.info("screen: " + screen);
    }

    public void setScreen(ScreenName screen) {
        logScreen(screen.name());
    }
}
