/*
 * One Robolectric test that starts MainActivity with nothing seeded and checks that the content
 * frame holds the article list in DisplayType.All, shows its empty view, and that the tab strip
 * has 8 tabs beginning with All and News.
 */
package com.medical.news.latest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.feed.list.FeedArticleListFragment;
import app.feed.model.type.DisplayType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsAllArticlesWithModuleTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertTrue(fragment instanceof FeedArticleListFragment);
        FeedArticleListFragment list = (FeedArticleListFragment) fragment;
        assertEquals(DisplayType.All, list.displayType);
        // With no items stored, the list shows its empty view.
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals("All", activity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("News", activity.tabLayout.getTabAt(1).getText().toString());
        // The tab strip holds All, one tab per module, and the forum tab that ForumBrowseTest
        // opens at index 7.
        assertEquals(8, activity.tabLayout.getTabCount());
    }
}
