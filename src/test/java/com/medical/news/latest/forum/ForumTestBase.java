/*
 * Sets up every forum test. Before each test it starts a ForumServer on the sample data and writes
 * that server's URL into the "ForumServer" preference, and after the test it stops the server.
 * Static helpers open MainActivity on the Forum tab and find the ForumBrowseFragment in the
 * current forum's root frame. Other helpers tap rows and open the conversation box, and each one
 * ends with idle() so the screens have settled before a test reads them.
 */
package com.medical.news.latest.forum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationBoxActivity;
import com.appyet.context.ApplicationContext;
import com.medical.news.latest.R;
import com.medical.news.latest.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.core.data.model.Topic;
import app.forum.browse.ForumBrowseFragment;
import stub.ForumServer;

/** Starts the forum server stand-in and points the Forum module (id 7) at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    static final long FORUM = 7;
    ForumServer server;
    ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        // A new server rereads the file for every test, so any edits a test makes to server.forums
        // or conversations never reach the next test.
        server = new ForumServer(Paths.get("stubs/server/forum.json"));
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL is stored before any activity is built.
        app.preferences.prefs.edit().putString("ForumServer", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.close();
    }

    static void idle() {
        Waits.idle();
    }

    /** Starts the app and chooses the Forum tab. */
    static MainActivity openForum() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab i+1 matches module i because one tab comes before the module tabs. If several
        // modules have type Forum, the last one found ends up selected.
        for (int i = 0; i < activity.tabModules.size(); i++) {
            if ("Forum".equals(activity.tabModules.get(i).getType())) activity.tabLayout.getTabAt(i + 1).select();
        }
        idle();
        return activity;
    }

    /** The forum level shown. */
    static Fragment shown(MainActivity activity) {
        // Gives null if nothing fills the root frame yet.
        return activity.currentForum().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    static ForumBrowseFragment level(MainActivity activity) {
        // Throws ClassCastException when the frame holds another kind of fragment.
        return (ForumBrowseFragment) shown(activity);
    }

    static List<String> titles(ForumBrowseFragment level) {
        List<String> titles = new ArrayList<>();
        for (Topic topic : level.topics) titles.add(topic.title);
        return titles;
    }

    /** Taps row i of the level shown (below its header). */
    static void tap(MainActivity activity, int i) {
        ListView list = level(activity).listView;
        // The list has one header at position 0, so tap(activity, 1) clicks position 2, which is
        // the second row.
        list.performItemClick(null, i + 1, 0);
        idle();
    }

    static ForumConversationBoxActivity openBox() {
        MainActivity activity = openForum();
        // Robolectric records the started activity without running it. The box is therefore built
        // by hand from the intent the menu click produced.
        shadowOf(activity).clickMenuItem(R.id.menu_conversations);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ForumConversationBoxActivity box = Robolectric.buildActivity(ForumConversationBoxActivity.class, intent).setup().get();
        idle();
        return box;
    }
}
