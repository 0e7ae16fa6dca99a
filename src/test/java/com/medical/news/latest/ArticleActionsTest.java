/*
 * Robolectric tests of the article list's actions in MainActivity. They cover the long-press menu
 * (star, read, played, delete, go to channel), the options menu (mark all read, delete read or
 * all, hide read, sort, layout) and search with its recent suggestions. Each test seeds items
 * through Seed, starts the activity and opens a tab with the ArticleListTest helpers, then
 * performs clicks. Checks read either the adapter or items reloaded from the database. Waits.idle
 * is called between each action and its check.
 */
package com.medical.news.latest;

import static com.medical.news.latest.ArticleListTest.openTab;
import static com.medical.news.latest.ArticleListTest.start;
import static com.medical.news.latest.ArticleListTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import app.feed.list.FeedArticleListFragment;
import app.feed.model.type.DisplayType;

@RunWith(RobolectricTestRunner.class)
public class ArticleActionsTest {
    /** Long-presses the row at position and taps the menu row id; returns the menu's dialog. */
    static Dialog choose(FeedArticleListFragment list, int position, int id) {
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An id of 0 only opens the menu, so a test can inspect which rows the menu offers.
        if (id != 0) {
            dialog.findViewById(id).performClick();
            Waits.idle();
        }
        return dialog;
    }

    static FeedItem stored(FeedItem item) {
        // Reads the item again from the database, so assertions see the stored state and not the
        // adapter's copy.
        return Seed.app().database.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    static String snackbar(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /**
     * Presses the positive button of the newest AlertDialog, such as the mark-all-read
     * confirmation that Preferences asks for by default.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.idle();
    }

    static void markAllRead(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        confirm();
    }

    static void pick(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing index as both position and id selects that row, as a tap on the dialog's choice
        // list would.
        dialog.getListView().performItemClick(null, index, index);
        Waits.idle();
    }

    @Test
    public void starTogglesAndMarksUnreadWhenSetTo() {
        Seed.items("news-rss", "news", 1);
        // Module 1 is marked read first, so the test can see that starring makes an item unread.
        Seed.app().database.markModuleRead(1L);
        // commit writes at once, before the activity starts.
        Seed.app().preferences.prefs.edit().putBoolean("MarkUnreadOnStar", true).commit();
        FeedArticleListFragment list = openTab(start(), 1);
        FeedItem item = list.adapter.getItem(1);
        choose(list, 1, R.id.feeditem_context_menu_toggle_star);
        assertTrue(stored(item).getIsStar());
        // With MarkUnreadOnStar set, starring also leaves the item unread.
        assertFalse(stored(item).getIsRead());
        // The row's star icon follows the stored flag: VISIBLE when starred and GONE once
        // unstarred.
        assertEquals(View.VISIBLE, list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_star).getVisibility());
        choose(list, 1, R.id.feeditem_context_menu_toggle_star);
        assertFalse(stored(item).getIsStar());
        assertEquals(View.GONE, list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_star).getVisibility());
    }

    @Test
    public void toggleReadAndPlayed() {
        Seed.items("podcast-rss", "podcast", 1);
        FeedArticleListFragment list = openTab(start(), 3);
        FeedItem item = list.adapter.getItem(1);
        choose(list, 1, R.id.feeditem_context_menu_toggle_read);
        assertTrue(stored(item).getIsRead());
        choose(list, 1, R.id.feeditem_context_menu_toggle_read);
        assertFalse(stored(item).getIsRead());
        choose(list, 1, R.id.feeditem_context_menu_toggle_played);
        // Marking the seeded podcast item played sets its position to 300 and marks it read.
        // Unmarking resets the position to 0 and the item to unread.
        assertEquals(Integer.valueOf(300), stored(item).getEnclosureCurrentPosition());
        assertTrue(stored(item).getIsRead());
        choose(list, 1, R.id.feeditem_context_menu_toggle_played);
        assertEquals(Integer.valueOf(0), stored(item).getEnclosureCurrentPosition());
        assertFalse(stored(item).getIsRead());
    }

    @Test
    public void deleteAndUndo() {
        Seed.items("news-rss", "news", 2);
        MainActivity activity = start();
        FeedArticleListFragment list = openTab(activity, 1);
        choose(list, 1, R.id.feeditem_context_menu_delete);
        assertEquals(1, titles(list.adapter));
        // The snackbar counts the deleted items, and its action undoes the deletion.
        assertEquals("1 deleted", snackbar(activity));
        activity.findViewById(R.id.snackbar_action).performClick();
        // The test idles for 600 ms before it expects the restored item.
        Waits.idleFor(600);
        assertEquals(2, titles(list.adapter));
    }

    @Test
    public void deleteIsOfferedOnlyWhereTheFeedAllowsIt() {
        Seed.items("research-atom", "atom", 1);
        Seed.items("research-rdf", "rdf", 1);
        FeedArticleListFragment list = openTab(start(), 2);
        // The atom item's row position is found by its title. The row is at 1 or 3, and the rdf
        // row is then at 4 - atom: 3 when atom is 1, and 1 when atom is 3.
        int atom = list.adapter.getItem(1).getTitle().startsWith("atom") ? 1 : 3;
        // The atom feed's row offers no delete, while the rdf feed's row does.
        assertNull(choose(list, atom, 0).findViewById(R.id.feeditem_context_menu_delete));
        // Dismissing the menu means the next long-press opens a fresh dialog for getLatestDialog.
        ShadowDialog.getLatestDialog().dismiss();
        assertNotNull(choose(list, 4 - atom, 0).findViewById(R.id.feeditem_context_menu_delete));
    }

    @Test
    public void deleteAllReadThenDeleteAllKeepStarredAndUndo() {
        Seed.items("news-rss", "news", 3);
        FeedItem first = Seed.app().database.getAllFeedItems(10, 0).get(0);
        FeedItem second = Seed.app().database.getAllFeedItems(10, 0).get(1);
        Seed.app().database.setFeedItemRead(first, true);
        // The first item is read and the second is starred. Delete-read then removes only the
        // first, and delete-all keeps the starred second.
        Seed.app().database.setFeedItemStar(second.getFeedItemId(), true);
        MainActivity activity = start();
        FeedArticleListFragment list = openTab(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        Waits.idle();
        assertEquals(2, titles(list.adapter));
        assertEquals("1 deleted", snackbar(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        Waits.idle();
        // Of the two remaining items, only the starred one is left.
        assertEquals(1, titles(list.adapter));
        assertTrue(list.adapter.getItem(1).getIsStar());
        activity.findViewById(R.id.snackbar_action).performClick();
        Waits.idle();
        // Undo restores only the last deletion, giving 2 and not 3.
        assertEquals(2, titles(list.adapter));
    }

    @Test
    public void markAllReadInAQueryModuleAGroupModuleSearchResultsAndAll() {
        Seed.items("news-rss", "news", 2);
        Seed.items("podcast-rss", "podcast", 2);
        Seed.items("research-atom", "atom", 1);
        Seed.items("research-rdf", "rdf", 1);
        MainActivity activity = start();
        // Marks the query tab read, and afterwards module 3, the podcast module, has no unread
        // items.
        openTab(activity, 5);
        markAllRead(activity);
        assertEquals(0, Seed.app().database.getUnreadCount(3L));
        openTab(activity, 4);
        markAllRead(activity);
        // Marking the group tab read leaves module 2 with no unread items and keeps the tab's
        // title.
        assertEquals(0, Seed.app().database.getUnreadCount(2L));
        assertEquals("Journals", activity.tabLayout.getTabAt(4).getText().toString());
        // Within a search for news1 only the matching item is marked, so one of module 1's two
        // items stays unread.
        openTab(activity, 1).searchView.setQuery("news1", true);
        Waits.idle();
        markAllRead(activity);
        assertEquals(1, Seed.app().database.getUnreadCount(1L));
        openTab(activity, 0);
        // Tab 0 covers every item, so this clears module 1's last unread item.
        markAllRead(activity);
        assertEquals(0, Seed.app().database.getUnreadCount(1L));
    }

    @Test
    public void hideAndShowRead() {
        Seed.items("news-rss", "news", 2);
        Seed.app().database.setFeedItemRead(Seed.app().database.getAllFeedItems(10, 0).get(0), true);
        // The activity is built with a controller so the test can pause and resume it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Waits.idle();
        FeedArticleListFragment list = openTab(controller.get(), 1);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_hide_read);
        Waits.idle();
        assertEquals(1, titles(list.adapter));
        controller.pause().resume();
        // Resuming while read items are hidden shows a toast that says so.
        assertEquals("Read articles are hidden", ShadowToast.getTextOfLatestToast());
        shadowOf(controller.get()).clickMenuItem(R.id.menu_show_read);
        Waits.idle();
        assertEquals(2, titles(list.adapter));
    }

    @Test
    public void sortOldestFirst() {
        Seed.items("news-rss", "news", 3);
        MainActivity activity = start();
        openTab(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        // Index 1 of the sort choices is oldest first, so the first article becomes news0.
        pick(1);
        assertEquals("news0", ArticleListTest.list(activity).adapter.getItem(1).getTitle());
    }

    @Test
    public void layoutGridIsKept() {
        Seed.items("news-rss", "news", 2);
        MainActivity activity = start();
        FeedArticleListFragment list = openTab(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        Waits.idle();
        pick(2);
        // Layout choice 2 gives a grid of three columns.
        assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        openTab(activity, 2);
        list = openTab(activity, 1);
        // Opening another tab and then coming back still shows the three-column grid with the
        // classic simple item layout, so the choice is kept.
        assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, list.adapter.layout);
    }

    @Test
    public void searchKeepsTheQueryAsASuggestion() throws Exception {
        Seed.items("news-rss", "flu", 2);
        MainActivity activity = start();
        FeedArticleListFragment all = ArticleListTest.list(activity);
        // Reads the private mTint field of the icon's constant state through reflection, to check
        // that the search icon is tinted white.
        ColorStateList tint = ReflectionHelpers.getField(all.searchMenuItem.getIcon().getConstantState(), "mTint");
        assertEquals(Color.WHITE, tint.getDefaultColor());
        all.searchMenuItem.expandActionView();
        all.searchView.setQuery("flu1", true);
        Waits.idle();
        FeedArticleListFragment search = ArticleListTest.list(activity);
        // Submitting a query replaces the list with a Search fragment that holds only the match.
        assertEquals(DisplayType.Search, search.displayType);
        assertEquals(1, titles(search.adapter));
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        Waits.idle();
        pick(2);
        // Changing the layout during a search keeps the search results.
        assertEquals(1, titles(search.adapter));
        Cursor suggestions = null;
        // Polls the provider every 20 ms, up to 100 times (about 2 s), until the saved query
        // appears.
        for (int i = 0; i < 100 && (suggestions == null || suggestions.getCount() == 0); i++) {
            Thread.sleep(20);
            // An empty first argument asks SearchRecentSuggestionsProvider for all recent queries.
            suggestions = activity.getContentResolver().query(Uri.parse("content://com.medical.news.latest.suggestion.provider/search_suggest_query"), null, " ?", new String[]{""}, null);
        }
        // The adapter is set by hand so that onSuggestionClick(0) can read the first suggestion
        // from it.
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, suggestions, new String[]{"suggest_text_1"}, new int[]{android.R.id.text1}, 0));
        search.onSuggestionClick(0);
        Waits.idle();
        FeedArticleListFragment again = ArticleListTest.list(activity);
        assertNotSame(search, again);
        // Picking the suggestion opens a new fragment that searches for that term.
        assertEquals("flu1", again.searchTerm);
        again.searchView.setQuery("nothing", true);
        Waits.idle();
        // A query with no match shows the empty view.
        assertEquals(View.VISIBLE, ArticleListTest.list(activity).emptyView.getVisibility());
    }

    @Test
    public void goToChannelOpensTheItemsOwnModule() {
        Seed.items("podcast-rss", "podcast", 1);
        MainActivity activity = start();
        choose(openTab(activity, 5), 1, R.id.feeditem_context_menu_goto_channel);
        FeedArticleListFragment channel = ArticleListTest.list(activity);
        assertEquals(DisplayType.Media, channel.displayType);
        // Going to the channel from the query tab opens module 3 as a Media list and selects its
        // tab, 3.
        assertEquals(Long.valueOf(3), channel.moduleId);
        assertEquals(3, activity.tabLayout.getSelectedTabPosition());
        // Back returns to the query tab it came from.
        activity.onBackPressed();
        Waits.idle();
        assertEquals(DisplayType.FeedQuery, ArticleListTest.list(activity).displayType);
        assertEquals(5, activity.tabLayout.getSelectedTabPosition());
    }
}
