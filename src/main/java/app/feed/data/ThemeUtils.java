/*
 * Reads the theme's action bar colour from the application's theme manager and paints the
 * activity's app bar with it.
 */
package app.feed.data;

import android.app.Activity;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.medical.news.latest.R;

import app.core.util.ColorUtils;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Colours the app bar with the theme's action bar colour. */
    public static void apply(Activity activity) {
        // The cast requires the app's Application object to be an ApplicationContext.
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        View appBar = activity.findViewById(R.id.appBarLayout);
        // Screens with no app bar are left unchanged; an unparseable colour turns the bar white
        // through parseColor.
        if (appBar != null) {
            appBar.setBackgroundColor(ColorUtils.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor));
        }
    }
}
