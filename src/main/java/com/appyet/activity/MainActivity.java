/*
 * Hosts the main screen: a tab strip with All plus every subscribed module, above one content
 * frame whose fragment is swapped by showContent. Tab taps, deep links and openModule all end in
 * showContent, which also drops the previous content's Back handler. Fragments report back through
 * setCurrentFragment, so the matching tab is marked without being reopened; the selectingTab flag
 * guards this. Unread counts are gathered on a background task, both at setup and whenever the
 * sync broadcast arrives, and are written into the tab labels. Helpers for the toolbar, bottom
 * bar, ad banner and bottom sheet are public methods.
 */
package com.appyet.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumConversationBoxActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.medical.news.latest.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.callback.MainActivityCallback;
import app.core.common.BackgroundTask;
import app.feed.data.ThemeUtils;
import app.feed.json.FeedGroupData;
import app.feed.list.FeedArticleListFragment;
import app.feed.model.type.DisplayType;
import app.feed.receiver.FeedReceiver;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumRootFragment;
import stub.ads.AdLoader;

/** The start: the tab strip of modules above the list of the chosen one, or a feed's preview. */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.ArticleOpenListener, ForumBrowseFragment.OnForumSelectedListener {
    public ApplicationContext appContext;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public View bottomBar;
    public AdLoader adLoader;
    public Fragment currentFragment;
    /**
     * The current content sets this so it handles Back first; showContent clears it, so a replaced
     * fragment no longer receives Back.
     */
    public MainActivityCallback navigationCallback;
    public boolean toolbarVisible = true;
    /**
     * Subscribed modules in tab order. Index i here belongs to tab i + 1, because tab 0 is All.
     */
    public List<Module> tabModules = new ArrayList<>();
    /**
     * This is true only while selectModuleTab selects a tab in code, so the tab listener does not
     * reload content for that selection.
     */
    private boolean selectingTab;
    /** Shows the new unread counts once a sync ends. */
    private final FeedReceiver syncReceiver = new FeedReceiver(intent -> refreshUnreadCounts());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        setSupportActionBar(findViewById(R.id.toolbar));
        appBarLayout = findViewById(R.id.appBarLayout);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        bottomBar = findViewById(R.id.bottom_bar);
        adLoader = new AdLoader(this);
        ThemeUtils.apply(this);
        setupTabs();
        // The receiver is registered here and unregistered in onDestroy, which keeps the two calls
        // paired over the activity's life.
        registerReceiver(syncReceiver, new IntentFilter(appContext.feedUpdateAction));
        // On recreation the fragment manager restores the content fragment, so a new one is added
        // only on a first start.
        if (savedInstanceState == null) {
            Uri data = getIntent().getData();
            // A VIEW intent with an http or https link opens that link as a preview. The preview
            // is titled by EXTRA_TITLE or, when that is missing, by the link itself; any other
            // start shows All.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && data != null && ("http".equals(data.getScheme()) || "https".equals(data.getScheme()))) {
                String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
                Bundle args = new Bundle();
                args.putString("DisplayType", "Preview");
                args.putString("PreviewLink", data.toString());
                args.putString("PreviewTitle", title != null ? title : data.toString());
                showContent(new FeedArticleListFragment(), args, false);
            } else {
                showContent(new FeedArticleListFragment(), allArguments(), false);
            }
        }
    }

    private static Bundle allArguments() {
        Bundle args = new Bundle();
        args.putBoolean("HideTabStrip", false);
        return args;
    }

    /** All, then a tab for each subscribed module. */
    public void setupTabs() {
        // The tab list is rebuilt from the store on each call. tabModules is filled before the
        // tabs are built because refreshUnreadCounts indexes both the same way.
        tabModules.clear();
        for (Module module : appContext.database.getModules()) {
            if (module.getIsSubscribed()) tabModules.add(module);
        }
        tabLayout.removeAllTabs();
        // The All tab has no tag; both the listener and selectModuleTab treat a null tag as All.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.all));
        for (Module module : tabModules) {
            tabLayout.addTab(tabLayout.newTab().setText(module.getName()).setTag(module));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A selection made by selectModuleTab only marks the tab, because that content is
                // already shown.
                if (selectingTab) return;
                Module module = (Module) tab.getTag();
                if (module == null) {
                    showContent(new FeedArticleListFragment(), allArguments(), false);
                } else {
                    // Tab taps are not added to the back stack. selectTab is false here because
                    // this tab is already selected.
                    openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        refreshUnreadCounts();
    }

    /**
     * Opens a module: its article list, or the forum for a Forum module. addToBackStack lets Back
     * return to what was shown; selectTab marks the module's tab.
     */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean selectTab) {
        Fragment fragment;
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        // Forum modules get the forum fragment with only ModuleId. Every other type is passed on
        // as DisplayType to the article list.
        if ("Forum".equals(type)) {
            fragment = new ForumRootFragment();
        } else {
            fragment = new FeedArticleListFragment();
            args.putString("DisplayType", type);
            args.putBoolean("HideTabStrip", false);
        }
        showContent(fragment, args, addToBackStack);
        // This runs after the transaction is queued; selectingTab keeps the tab listener from
        // opening the module a second time.
        if (selectTab) selectModuleTab(moduleId);
    }

    /** Marks the tab of the module (All for null) without opening it again. */
    private void selectModuleTab(Long moduleId) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            Module module = (Module) tabLayout.getTabAt(i).getTag();
            // A null moduleId matches only the untagged All tab, because the tag side is null just
            // for that tab.
            if (Objects.equals(module == null ? null : module.getModuleId(), moduleId)) {
                // The flag is set only around selectTab, which calls the tab listener before it
                // returns.
                selectingTab = true;
                tabLayout.selectTab(tabLayout.getTabAt(i));
                selectingTab = false;
            }
        }
    }

    public void showContent(Fragment fragment, Bundle args, boolean addToBackStack) {
        fragment.setArguments(args);
        // Cleared so that Back no longer goes to the callback of the fragment being replaced; the
        // new content may set its own.
        navigationCallback = null;
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        // With a back stack entry, Back restores the previous content, and updateToolbar shows Up
        // while an entry remains.
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    /** Shows each tab's unread count from the store. */
    public void refreshUnreadCounts() {
        new BackgroundTask<Void, Void, int[]>() {
            @Override
            public int[] doInBackground(Void... params) {
                // Slot 0 holds All and slot i + 1 holds the module of tab i + 1. With two
                // subscribed modules, the array has three entries.
                int[] counts = new int[tabModules.size() + 1];
                counts[0] = appContext.database.getUnreadCount(null);
                for (int i = 0; i < tabModules.size(); i++) {
                    counts[i + 1] = unreadCount(tabModules.get(i));
                }
                return counts;
            }

            @Override
            public void onPostExecute(int[] counts) {
                // If the tabs were rebuilt while counting, the lengths differ and the stale counts
                // are dropped rather than written onto the wrong tabs.
                if (counts == null || counts.length != tabLayout.getTabCount()) return;
                for (int i = 0; i < counts.length; i++) {
                    String name = i == 0 ? getString(R.string.all) : tabModules.get(i - 1).getName();
                    // Labels are rebuilt from names rather than appended, so repeated refreshes
                    // never stack counts. A tab named News with 5 unread reads News (5); with 0
                    // unread it reads News.
                    tabLayout.getTabAt(i).setText(counts[i] > 0 ? name + " (" + counts[i] + ")" : name);
                }
            }
        }.execute();
    }

    /** The unread items that the module's list shows. */
    private int unreadCount(Module module) {
        List<FeedItem> items;
        // Feed and Media modules take the store's count directly. Groups and queries load their
        // items and count the unread ones, and any other type, such as Forum, counts 0.
        switch (module.getType()) {
            case "Feed":
            case "Media":
                return appContext.database.getUnreadCount(module.getModuleId());
            case "FeedGroup":
                // The module's JsonData is parsed with Gson into the group definition that selects
                // the items.
                items = appContext.database.getFeedItemsByGroup(new Gson().fromJson(module.getJsonData(), FeedGroupData.class), 50000, 0);
                break;
            case "FeedQuery":
                items = appContext.feedCache.queryFeedItems(module, 50000, 0);
                break;
            default:
                return 0;
        }
        int count = 0;
        for (FeedItem item : items) {
            if (!item.getIsRead()) count++;
        }
        return count;
    }

    @Override
    public void onArticleOpened(List<FeedItem> feedItems, Module module, DisplayType displayType, String searchterm, int page, boolean endReached, int position, Long moduleId) {
        // Only the chosen item's link is used, and it is handed to openUrl; the list, paging and
        // display arguments are ignored here.
        FeedItem item = feedItems.get(position);
        if (item != null && item.getLink() != null) {
            appContext.openUrl(item.getLink());
        }
    }

    public void setTabStripVisibility(int visibility) {
        tabLayout.setVisibility(visibility);
    }

    /** The Up arrow while something can be popped. */
    public void updateToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
        // An article list that shows the strip brings the strip back and marks its module's tab; a
        // null moduleId marks All.
        if (fragment instanceof FeedArticleListFragment && !((FeedArticleListFragment) fragment).hideTabStrip) {
            setTabStripVisibility(View.VISIBLE);
            selectModuleTab(((FeedArticleListFragment) fragment).moduleId);
        }
        updateToolbar();
    }

    public void setNavigationCallback(MainActivityCallback callback) {
        navigationCallback = callback;
    }

    public boolean isOverlayVisible() {
        return appContext.overlayManager.isVisible();
    }

    public void setOverlay(View overlay, boolean visible) {
        appContext.overlayManager.set(overlay, visible);
    }

    public AdLoader getAdLoader() {
        return adLoader;
    }

    /** The bottom bar holds the ad banner. */
    public void updateAdView() {
        if (!appContext.isAdFree) {
            // The ad loads into the bottom bar only when the ad-free purchase was not found at
            // startup.
            adLoader.loadInto((android.view.ViewGroup) bottomBar);
        }
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(Runnable onHidden) {
        bottomBar.setVisibility(View.GONE);
        if (onHidden != null) onHidden.run();
    }

    public void showBottomBar(Runnable onShown) {
        bottomBar.setVisibility(View.VISIBLE);
        if (onShown != null) onShown.run();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Runnable onHidden) {
        // isToolbarVisible reads this flag, not the app bar. onHidden runs right after the
        // collapse is requested, not when the collapse ends.
        toolbarVisible = false;
        appBarLayout.setExpanded(false);
        if (onHidden != null) onHidden.run();
    }

    public void showToolbar(Runnable onShown) {
        toolbarVisible = true;
        appBarLayout.setExpanded(true);
        if (onShown != null) onShown.run();
    }

    /** Closes the bottom sheet once its content is dismissed. */
    public void handleSheetDismissed() {
        // BottomSheetBehavior.from requires the frame to carry a BottomSheetBehavior in its
        // CoordinatorLayout params, and it throws otherwise.
        BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /** The forum shown in the content frame, if one is. */
    public ForumRootFragment currentForum() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        return fragment instanceof ForumRootFragment ? (ForumRootFragment) fragment : null;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The content's callback gets Back first and returns true when it handled it. Otherwise
        // the activity's default behaviour pops the back stack or finishes.
        if (navigationCallback != null && navigationCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow takes the same path as Back, including the content's callback.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // The conversations item works only while a forum is the content, and it passes that
        // forum's module id on.
        if (item.getItemId() == R.id.menu_conversations && currentForum() != null) {
            Intent intent = new Intent(this, ForumConversationBoxActivity.class);
            intent.putExtra("ARG_MODULE_ID", currentForum().moduleId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
