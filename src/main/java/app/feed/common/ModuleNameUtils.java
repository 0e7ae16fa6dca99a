/*
 * Turns a module name that may hold HTML into trimmed plain text for titles.
 */
package app.feed.common;

import android.content.Context;
import android.text.Html;

public final class ModuleNameUtils {
    private ModuleNameUtils() {
    }

    /** The name as shown in titles: HTML entities decoded, never null. */
    public static String getDisplayName(Context context, String name) {
        // fromHtml decodes entities and drops tags, so "<b>A &amp; B</b>" becomes "A & B".
        return name == null ? "" : Html.fromHtml(name).toString().trim();
    }
}
