/*
 * Checks forum rules against the local ForumServer set up in ForumTestBase. The rules are where
 * the forum root comes from when no forum has parent "-1", when restricted rows are dimmed, when
 * conversation paging stops, and when a failed call carries the server's message. Each test drives
 * the real screens under Robolectric and waits on idle() before reading fields of the fragment
 * shown.
 */
package com.medical.news.latest.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.medical.news.latest.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import app.core.data.model.ConversationPage;
import app.core.service.result.ServiceResult;
import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseFragment;

/** The rules the forum's jobs rest on. */
public class ForumRulesTest extends ForumTestBase {
    @Test
    public void rootNotMinus1IsShownThroughTheFirstOrphanParent() {
        // The data is changed before openForum loads the tree, and forum.tree copies this shared
        // list on every call. Afterwards no forum has parent "-1", so the app has to take the root
        // from the parent the top-level rows share.
        for (Map<String, Object> forum : server.forums) {
            if (forum.get("parent").equals("-1")) forum.put("parent", "0");
        }
        ForumBrowseFragment root = level(openForum());
        // The level shown takes the orphan parent id "0" as its own id.
        assertEquals("0", root.forumId);
        assertEquals(List.of("Clinical practice", "Community"), titles(root));
    }

    @Test
    public void restrictedRowsAreDimmedOnlyForASignedInUser() {
        // No sign-in happens here, so the session lookup for a guest finds no user and the server
        // marks restricted forums inaccessible.
        ForumBrowseFragment guest = communityLevel();
        assertFalse(guest.topics.get(1).accessible);
        // The restricted row and the open row share one text colour, so a guest sees no dimming.
        assertEquals(color(guest, 0), color(guest, 1));
    }

    @Test
    public void pagingStopsAfterAPageOfFewerThan20() {
        // Sign-in has to come before openBox, because forum.conversations refuses a session that
        // has no user.
        app.forumManager.signIn(FORUM, "alice", "secret");
        ConversationBoxFragment box = openBox().fragment;
        // Each pass scrolls to the last row, footer included, to ask for the next page. The server
        // returns box.subList(page*20, …), so alice's 22 conversations give 20 rows on page 0 and
        // 2 rows on page 1. The second scroll then has to request nothing.
        for (int i = 0; i < 2; i++) {
            box.listView.setSelection(box.listView.getCount() - 1);
            idle();
        }
        assertEquals(1, box.pageIndex);
        assertEquals(22, box.adapter.getCount());
        assertFalse(box.hasMore);
        assertEquals(0, box.listView.getFooterViewsCount());
    }

    @Test
    public void failuresCarryTheServerMessageOnlyWhenTheServerRefused() {
        // No one is signed in, so handle throws fault 1 with this text.
        ServiceResult<ConversationPage> refused = app.forumManager.getConversations(FORUM, 0, 20);
        assertFalse(refused.success);
        assertEquals("Sign in to see your conversations", refused.message);
        // Asks with module id 1 instead of FORUM, and that failure carries no message.
        assertNull(app.forumManager.getConversations(1, 0, 20).message);
        // After close no server answers, so sign-in fails without any server message.
        server.close();
        ServiceResult<Void> stopped = app.forumManager.signIn(FORUM, "alice", "secret");
        assertFalse(stopped.success);
        assertNull(stopped.message);
    }

    private ForumBrowseFragment communityLevel() {
        MainActivity activity = openForum();
        tap(activity, 1);
        return level(activity);
    }

    /**
     * Builds row i's view fresh (null convertView) and reads the colour of its title.
     */
    private static int color(ForumBrowseFragment level, int i) {
        return ((TextView) level.adapter.getView(i, null, level.listView).findViewById(R.id.title)).getCurrentTextColor();
    }
}
