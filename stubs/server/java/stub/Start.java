/*
 * The app's start on this machine: launches MainActivity under Robolectric as the launcher
 * would, with the feed server stand-in serving stubs/server/feeds and the forum server stand-in
 * serving stubs/server/forum.json, syncs, and prints what the first screen shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;

import app.core.common.BackgroundTask;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        try (FeedServer feeds = new FeedServer(Paths.get("stubs/server").toAbsolutePath());
             ForumServer forum = new ForumServer(Paths.get("stubs/server/forum.json"))) {
            ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
            app.preferences.prefs.edit().putString("FeedServer", feeds.url()).putString("ForumServer", forum.url()).commit();
            app.syncManager.syncAll(false);
            while (app.getSyncState() > 0) Thread.sleep(20);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 400 && (BackgroundTask.ACTIVE.get() > 0 || i < 5); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("=== First screen ===");
            print(activity.getWindow().getDecorView());
        }
    }

    /** The text of each shown TextView, in layout order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
