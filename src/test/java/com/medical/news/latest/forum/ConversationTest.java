/*
 * Tests of the forum conversation screens against the forum server that ForumTestBase provides,
 * together with app, FORUM, openBox and idle. The box loads pages of 20 conversations newest first
 * and stops once a page comes back short; opening a conversation lists its messages; menu refresh
 * starts again from page 0; starting a new conversation first requires signing in, then sending a
 * form whose result is handed back to the box; and refusals show the empty view with a toast. Rows
 * are read by asking the adapter for fresh views, and send fills a screen's fields, taps Send and
 * checks the toast or that the screen finished.
 */
package com.medical.news.latest.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumConversationBoxActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.medical.news.latest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.core.util.DateUtils;
import app.forum.browse.ConversationBoxFragment;

public class ConversationTest extends ForumTestBase {
    @Test
    public void boxShowsPagesOf20NewestFirstUntilFewerArrive() {
        app.forumManager.signIn(FORUM, "alice", "secret");
        ConversationBoxFragment box = openBox().fragment;
        // The first page holds 20 conversations.
        assertEquals(20, box.adapter.getCount());
        assertEquals("Bob Stone", row(box, 0, R.id.conversationauthor));
        // The newest conversation's time is shown with formatTime, while the second row's is shown
        // with formatDate.
        assertEquals(DateUtils.formatTime(app, box.adapter.getItem(0).date, TimeZone.getDefault()), row(box, 0, R.id.conversationtime));
        assertEquals(DateUtils.formatDate(app, box.adapter.getItem(1).date, TimeZone.getDefault()), row(box, 1, R.id.conversationtime));
        assertEquals("Ward rota", row(box, 0, R.id.conversationtitle));
        scrollToEnd(box);
        // Scrolling to the end loads the next page, which brings only 2 more, 22 in all; a page
        // shorter than 20 ends the paging.
        assertEquals(22, box.adapter.getCount());
    }

    @Test
    public void choosingAConversationShowsItsMessages() {
        app.forumManager.signIn(FORUM, "alice", "secret");
        ForumConversationBoxActivity box = openBox();
        // Clicking the last position starts no activity; clicking position 1 starts the
        // conversation screen.
        box.fragment.listView.performItemClick(null, box.fragment.listView.getCount() - 1, 0);
        assertNull(shadowOf(box).getNextStartedActivity());
        box.fragment.listView.performItemClick(null, 1, 0);
        Intent intent = shadowOf(box).getNextStartedActivity();
        ForumConversationActivity conversation = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        idle();
        // The opened conversation has 2 messages; row 1 is the reply, whose first line begins with
        // its author's name and a "· " separator.
        assertEquals(2, conversation.listView.getAdapter().getCount());
        View row = conversation.listView.getAdapter().getView(1, null, conversation.listView);
        assertTrue(((TextView) row.findViewById(android.R.id.text1)).getText().toString().startsWith("Alice Grant · "));
        assertEquals("Yes, fine.", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void menuRefreshLoadsFromPage0Again() {
        app.forumManager.signIn(FORUM, "alice", "secret");
        ForumConversationBoxActivity box = openBox();
        scrollToEnd(box.fragment);
        // Adds a conversation dated now to the server; after the refresh it must come first and
        // the total must grow to 23.
        server.conversations.add(new HashMap<>(Map.of("id", "c99", "from", "carol", "to", List.of("alice"), "title", "Just now",
                "date", new Date(), "messages", List.of(List.of("carol", "Hi")))));
        shadowOf(box).clickMenuItem(R.id.menu_refresh);
        idle();
        // Refresh resets pageIndex to 0 and reloads a single page of 20, even though two pages
        // were loaded before.
        assertEquals(0, box.fragment.pageIndex);
        assertEquals(20, box.fragment.adapter.getCount());
        assertEquals("Just now", row(box.fragment, 0, R.id.conversationtitle));
        scrollToEnd(box.fragment);
        assertEquals(23, box.fragment.adapter.getCount());
    }

    @Test
    public void newConversationSignsInFirstThenSendsAndListsItFirst() {
        // No one is signed in, so the new-conversation menu opens the sign-in screen instead of
        // the form.
        ForumConversationBoxActivity box = openBox();
        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        Intent intent = shadowOf(box).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        // Fields keep their text between send calls: the second call only blanks the password, and
        // the third only fixes it, after which the screen finishes and the forum reports signed
        // in.
        send(signIn, "Wrong user name or password", R.id.forum_user_name, "alice", R.id.forum_password, "wrong");
        send(signIn, app.getString(R.string.forum_empty_field), R.id.forum_password, " ");
        send(signIn, null, R.id.forum_password, "secret");
        assertTrue(app.forumManager.getForum(FORUM).isSignedIn());
        shadowOf(box).clickMenuItem(R.id.menu_refresh);
        idle();
        scrollToEnd(box.fragment);

        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult compose = shadowOf(box).getNextStartedActivityForResult();
        // The form is started for a result with request code 8.
        assertEquals(8, compose.requestCode);
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, compose.intent).setup().get();
        // An unknown recipient is refused; the next call changes only the recipient, keeping
        // subject and message, and the form then finishes with result code 1.
        send(form, "No user named dave", R.id.forum_recipients, "dave", R.id.forum_subject, "Night shift", R.id.forum_message, "Can you cover?");
        send(form, null, R.id.forum_recipients, "bob");
        assertEquals(1, shadowOf(form).getResultCode());
        // Hands the form's result to the box as the system would, which makes the box reload with
        // the new conversation first.
        shadowOf(box).receiveResult(compose.intent, 1, null);
        idle();
        assertEquals("Night shift", row(box.fragment, 0, R.id.conversationtitle));
        scrollToEnd(box.fragment);
        // The 22 earlier conversations plus the new one give 23.
        assertEquals(23, box.fragment.adapter.getCount());
    }

    @Test
    public void refusalShowsEmptyViewAndServerMessageOrStandardError() {
        ConversationBoxFragment guest = openBox().fragment;
        // Without signing in, the box shows its empty view and the server's refusal text as a
        // toast.
        assertEquals(View.VISIBLE, guest.emptyView.getVisibility());
        assertEquals("Sign in to see your conversations", ShadowToast.getTextOfLatestToast());
        // With the server closed, opening the box again shows the empty view and the standard
        // error message instead of a server message.
        server.close();
        app.forumManager.signIn(FORUM, "alice", "secret");
        assertEquals(View.VISIBLE, openBox().fragment.emptyView.getVisibility());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    /** Scrolls to the last row, which loads the next page while there is more. */
    private static void scrollToEnd(ConversationBoxFragment box) {
        // Selecting the last row makes the list load its next page while more are expected.
        box.listView.setSelection(box.listView.getCount() - 1);
        idle();
    }

    private static String row(ConversationBoxFragment box, int i, int id) {
        // Asks the adapter for a new row view, so rows can be read without being laid out on
        // screen.
        return ((TextView) box.adapter.getView(i, null, box.listView).findViewById(id)).getText().toString();
    }

    /** Fills the fields (id, text, ...), taps Send, and checks the toast, or that the screen finished when none. */
    private static void send(android.app.Activity activity, String toast, Object... fields) {
        ShadowToast.reset();
        // Fields come in (id, text) pairs, read at i and i + 1.
        for (int i = 0; i < fields.length; i += 2) ((TextView) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        activity.findViewById(R.id.forum_send).performClick();
        idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The screen finishes exactly when no toast is expected.
        assertEquals(toast == null, activity.isFinishing());
    }
}
