/*
 * Tests of the forum tab of MainActivity against the forum server that ForumTestBase provides,
 * along with app, FORUM, openForum, level, shown, tap, titles and idle. They cover root categories
 * loaded from the server and again from cache, taps that drill into sub-forums, topics and link
 * forums, dimmed restricted rows, back and up moving one level at a time until the activity
 * finishes, refresh from the menu and by pull, search, a stopped server, and leaving the tab
 * mid-load. Two tests hold the server's monitor so it answers nothing, which lets them act on the
 * screen before the forum has loaded.
 */
package com.medical.news.latest.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.medical.news.latest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.list.FeedArticleListFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

public class ForumBrowseTest extends ForumTestBase {
    @Test
    public void forumTabShowsRootCategoriesFromServerThenFromCache() {
        // The root level lists the categories in the server's order.
        assertEquals(List.of("Clinical practice", "Community"), titles(level(openForum())));
        // The server is closed and the topics and forum info are cleared, so the second open can
        // only take the same root list from what the app cached.
        server.close();
        app.forumManager.clearTopics(FORUM);
        app.forumManager.getForum(FORUM).forumInfo = null;
        assertEquals(List.of("Clinical practice", "Community"), titles(level(openForum())));
    }

    @Test
    public void tapsOpenSubForumsTopicsAndLinksAndDimRestrictedRows() {
        // The restricted Staff room row checked below is only reachable when signed in.
        assertTrue(app.forumManager.signIn(FORUM, "alice", "secret").success);
        MainActivity activity = openForum();
        tap(activity, 0);
        assertEquals(List.of("Cardiology", "Dermatology"), titles(level(activity)));
        tap(activity, 0);
        // A sub-forum level lists the tapped forum itself first and its sub-forums after it;
        // tapping that first row shows the forum's own topics.
        assertEquals(List.of("Cardiology", "Heart failure", "Arrhythmia"), titles(level(activity)));
        tap(activity, 0);
        assertEquals("New guideline on statins by bob", topicRow((ForumTopicFragment) shown(activity), 0));
        // Two backs return to the Clinical practice level, where row 1 is Dermatology, whose tap
        // opens topics directly.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        tap(activity, 1);
        assertEquals("Eczema in winter by carol", topicRow((ForumTopicFragment) shown(activity), 0));
        // Two backs return to the root level, where row 1 is Community.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        tap(activity, 1);
        ForumBrowseFragment community = level(activity);
        assertEquals(List.of("Journal club", "Staff room"), titles(community));
        // The restricted Staff room row is drawn in the theme_light_footer color, unlike the open
        // Journal club row.
        assertNotEquals(rowColor(community, 0), rowColor(community, 1));
        assertEquals(app.getColor(R.color.theme_light_footer), rowColor(community, 1));
        // Journal club is a link forum, so tapping it starts an ACTION_VIEW for its URL instead of
        // opening a level.
        tap(activity, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:8090/journal-club", link.getDataString());
    }

    @Test
    public void backAndUpReturnLevelByLevelThenLeaveTheModule() {
        MainActivity activity = openForum();
        tap(activity, 0);
        tap(activity, 0);
        tap(activity, 0);
        assertTrue(shown(activity) instanceof ForumTopicFragment);
        // Back from the topic list returns to the Cardiology level, whose row 1 is Heart failure.
        activity.onBackPressed();
        idle();
        assertEquals("Heart failure", titles(level(activity)).get(1));
        // Up moves one level, to Clinical practice, whose row 0 is Cardiology.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals("Cardiology", titles(level(activity)).get(0));
        activity.onBackPressed();
        idle();
        assertEquals("Clinical practice", titles(level(activity)).get(0));
        // At the root level the activity is still open; one more back leaves the module by
        // finishing it.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuRefreshAndPullToRefreshFetchTheTreeAgain() {
        MainActivity activity = openForum();
        // A new root category ("parent" "-1") on the server appears only after the tree is fetched
        // again.
        server.forums.add(new HashMap<>(Map.of("id", "9", "parent", "-1", "title", "Pharmacy", "category", true)));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(List.of("Clinical practice", "Community", "Pharmacy"), titles(level(activity)));
        server.forums.add(new HashMap<>(Map.of("id", "10", "parent", "-1", "title", "Careers", "category", true)));
        level(activity).onRefresh();
        idle();
        assertEquals(List.of("Clinical practice", "Community", "Pharmacy", "Careers"), titles(level(activity)));
        tap(activity, 0);
        tap(activity, 0);
        // Refreshing two levels deep and going back must leave navigation working, so the same
        // taps still reach a topic list.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        activity.onBackPressed();
        idle();
        tap(activity, 0);
        tap(activity, 0);
        assertTrue(shown(activity) instanceof ForumTopicFragment);
    }

    @Test
    public void searchOpensTheTopicsFoundOrTheEmptyView() {
        MainActivity activity;
        // The server answers no call while held, so the menu is built before the forum's info is in.
        synchronized (server) {
            activity = chooseForumTab();
        }
        idle();
        // Submitting a query starts ForumSearchActivity; its topic list shows the single match.
        level(activity).searchView.setQuery("heart", true);
        ForumTopicFragment found = search(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, found.listView.getAdapter().getCount());
        assertEquals("Diuretics in acute heart failure by alice", topicRow(found, 0));
        // Calls the submit handler directly; a query with no match shows the search screen's empty
        // view.
        level(activity).onQueryTextSubmit("zebra");
        assertEquals(View.VISIBLE, search(shadowOf(activity).getNextStartedActivity()).emptyView.getVisibility());
    }

    @Test
    public void stoppedServerShowsEmptyViewAndErrorToast() {
        server.close();
        MainActivity activity = openForum();
        assertEquals(View.VISIBLE, level(activity).emptyView.getVisibility());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        // An error toast does not close the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingTheForumTabWhileItLoads() {
        MainActivity activity;
        // The server answers no call while held, so the tab is left before the forum is loaded.
        synchronized (server) {
            activity = chooseForumTab();
            // The All tab is chosen while the forum load is still waiting on the server, and once
            // it answers the article list must still be the shown fragment.
            activity.tabLayout.getTabAt(0).select();
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof FeedArticleListFragment);
    }

    /** Starts the app and chooses the Forum tab without waiting for its load; callers hold the server. */
    private static MainActivity chooseForumTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.tabLayout.getTabAt(7).select();
        // Runs only the looper tasks due now and does not wait for background tasks, unlike idle,
        // which would block while the server is held.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Checks that the intent targets ForumSearchActivity, starts it, and returns its first
     * fragment as the topic list.
     */
    private static ForumTopicFragment search(Intent intent) {
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        ForumSearchActivity activity = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        idle();
        return (ForumTopicFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** A topic row's title, and its author after " by ". */
    private static String topicRow(ForumTopicFragment fragment, int i) {
        View row = fragment.listView.getAdapter().getView(i, null, fragment.listView);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " by " + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    /**
     * Reads the title's text color from a new row view, which is how restricted rows are told
     * apart.
     */
    private static int rowColor(ForumBrowseFragment level, int i) {
        return ((TextView) level.adapter.getView(i, null, level.listView).findViewById(R.id.title)).getCurrentTextColor();
    }
}
