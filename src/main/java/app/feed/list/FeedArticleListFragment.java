/*
 * Shows a paged, pull-to-refresh list of feed items from one source (a module, feed group, saved
 * query, search, downloads, media, all items, or a parsed preview of a feed link) in a
 * RecyclerView laid out by the module's layout name. ReloadItemsTask rebuilds the lookup tables,
 * loads the first rows, adds null placeholder and header rows, and hands them to applyLayout,
 * which builds the adapter and a GridLayoutManager; LoadMoreTask appends pages of 50 when the
 * scroll listener asks. Item actions run as background tasks that write the database, then update
 * the row or reload the list. onResume registers a receiver, a bottom sheet callback and a
 * one-second state refresh loop, and onPause removes them.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.medical.news.latest.R;

import app.core.common.BackgroundTask;
import app.feed.common.ModuleNameUtils;
import app.core.common.ViewUtils;
import app.feed.data.ThemeUtils;
import app.feed.json.FeedGroupData;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.type.DisplayType;
import app.feed.model.type.ScreenName;
import app.feed.parser.syndication.AtomParser;
import app.feed.parser.syndication.ParseResult;
import app.feed.parser.syndication.RdfParser;
import app.feed.parser.syndication.RssParser;
import app.feed.receiver.ActionListener;
import app.feed.receiver.FeedReceiver;
import app.feed.sheet.SheetCallbacks;
import app.feed.sheet.ThemedBottomSheetDialog;
import app.feed.sheet.MenuSheetView;
import app.core.util.AppLog;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fragment that acts as its own search, refresh, scroll, sheet and layout-picker listener, so
 * every callback reads and writes the shared fields below. Most view fields are bound in
 * onActivityCreated, and the lifecycle callbacks that follow rely on that order.
 */
public class FeedArticleListFragment extends Fragment implements ActionListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, SheetCallbacks, LayoutPickerFragment.OnLayoutSelectedListener {

    public static final Uri PLACEHOLDER_IMAGE_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * recyclerView, swipeRefresh and emptyView come from this fragment's view, while appBarLayout,
     * tabLayout and homeTabFrame come from the activity. All of them stay null until
     * onActivityCreated runs.
     */
    public ObservableRecyclerView recyclerView;
    public FeedItemAdapter adapter;
    public MultiSwipeRefreshLayout swipeRefresh;
    public SearchView searchView;
    /**
     * Set in onCreateOptionsMenu and null before it runs, which is why onPause and
     * onQueryTextSubmit check it before collapsing the search view.
     */
    public MenuItem searchMenuItem = null;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public RelativeLayout homeTabFrame;
    public TabLayout tabLayout;
    public TextView emptyView;

    /**
     * A new receiver is created on each onResume and unregistered in onPause. The two calls must
     * stay paired, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    public FeedReceiver receiver;
    /**
     * Host activity, cast in onAttach. openArticle reports each tap to it.
     */
    public ArticleOpenListener listener;
    public TextView appBarSearchButton;
    /**
     * These two flags are only written to and read from the saved instance state in this class.
     * Their defaults are false and true, and onActivityCreated restores them when the saved keys
     * are present.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Counts showRefreshDelayed calls since the last resetRefreshing. The delayed spinner appears
     * only while this count is above zero.
     */
    public int refreshCount = 0;
    /**
     * Current page loader. onLoadMore starts a new one only when none exists or the current one is
     * pending or finished, so a running fetch blocks a second one.
     */
    public LoadMoreTask loadMoreTask = null;
    public boolean hideTabStrip = true;
    /**
     * Number of extra pages fetched since the last reload. ReloadItemsTask sets it back to 0, and
     * LoadMoreTask increments it before computing its row offset.
     */
    public int page = 0;
    /**
     * Set when a page returns no rows or fewer than 50. LoadMoreTask skips its query while this is
     * true, and onCreate and every reload clear it.
     */
    public boolean endReached = true;
    public AppBarLayout appBarLayout;
    /**
     * Set in onPause. The next onResume sees it, runs refreshItemStates to pick up changes made in
     * the meantime, and clears it.
     */
    public boolean paused = false;

    /**
     * Chosen from the DisplayType argument in onActivityCreated, or All when that argument is
     * absent. Every load and delete task switches on it to pick its query.
     */
    public DisplayType displayType;
    /**
     * Read with Bundle.getLong, which yields 0 when the ModuleId key is missing. It is therefore
     * non-null whenever a DisplayType argument exists, and null only for the All list.
     */
    public Long moduleId = null;
    /**
     * Lookup tables filled by ReloadItemsTask and passed to the adapter. feedsById is also
     * published as appContext.feedCache.feeds, which is where the preview list registers its
     * synthetic feed.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    public String searchTerm;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Resolved from modulesById on each reload, or a fresh empty Module for a preview. A null
     * module sends applyLayout to its default branch and makes showItemMenu return without showing
     * anything.
     */
    public com.appyet.data.Module module;

    /**
     * Orientation the current layout was built for. It is -1 until onActivityCreated reads it, and
     * onConfigurationChanged and onResume compare the live orientation against it to decide
     * whether to relayout.
     */
    public int orientation = -1;
    /**
     * Size of the first page: 50, or the adapter's count when it already holds more than 50. A
     * reload therefore keeps the rows already scrolled in, and LoadMoreTask continues from
     * pageSize onward.
     */
    public long pageSize;

    /**
     * Both fields are cleared at the end of their own onPostExecute. reloadItems and
     * refreshItemStates start a new task only when the field is null or the task has finished.
     */
    public ReloadItemsTask loadTask;
    public RefreshItemStatesTask refreshTask;

    /**
     * Used only by the visible-row refresh loop, so onPause can remove all of its posts with
     * removeCallbacksAndMessages(null) without cancelling anything else.
     */
    public Handler scrollHandler = new Handler();
    public final Runnable refreshVisibleItemsRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItems();
        }
    };

    /**
     * Separate handler for the one-second spinner timeout in onRefresh. onPause does not clear it.
     */
    public final Handler handler = new Handler();


    public EndlessScrollListener scrollListener;
    public int itemCount;
    /**
     * Saved layout manager state. Whichever applyLayout branch builds the next GridLayoutManager
     * restores it and then sets it to null, so it is applied only once.
     */
    public Parcelable listState;
    /**
     * Id of the first fully visible item, captured on a configuration change. scrollToSavedItem
     * looks for it and clears it even when it fails.
     */
    public Long scrollToItemId;
    /**
     * Used in the width thresholds of both applyLayout and insertPlaceholders. The two must
     * compute the same column count so that the placeholders line up with the grid rows.
     */
    public int spacingPx;



    /**
     * Polls the rows currently on screen and notifies the adapter only for rows whose download
     * state, download percent or playback state differs from the shared app state, so unchanged
     * rows are not rebound. Rows that are null, or whose id is null or negative, are skipped. When
     * the tracker is null the download checks are skipped, but the playback checks still run.
     */
    public final void refreshVisibleItems() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            if (layoutManager == null)
                return;
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                FeedItem item = adapter.getItem(i);
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                    continue;

                if(item.getEnclosureLink() != null && downloadTracker != null){
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if(download != null){
                        // Both fields are copied from the tracker before notifying. Passing the
                        // item as the payload of notifyItemChanged lets the adapter rebind only
                        // part of the row.
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, item);
                            AppLog.debug("mAdapter: " + i);
                        }
                    }else {
                        // When the tracker has no entry, any state other than -1 or -2 is set to
                        // -1 and the row is redrawn. Rows already at -1 or -2 are left alone, so
                        // this fires once per change rather than every second.
                        if(item.DownloadState != -2 && item.DownloadState != -1){
                            item.DownloadState = -1;
                            adapter.notifyItemChanged(i, item);
                            AppLog.debug("mAdapter: " + i);
                        }
                    }
                }

                // Redraws the row when its isPlaying flag disagrees, in either direction, with
                // whether it is the app's playing item. isPlaying itself is not written here; only
                // the row is notified.
                if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)
                        || item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId)) {
                    adapter.notifyItemChanged(i, item);
                    AppLog.debug("mAdapter: " + i);
                }

                // For the item that is both flagged and actually playing, a playState different
                // from the app's also triggers a redraw.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playState) {
                    adapter.notifyItemChanged(i, item);
                    AppLog.debug("mAdapter: " + i);
                }
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
        // Reschedules itself one second later on scrollHandler, whose posts onPause removes. The
        // loop therefore continues while a view exists, including after an exception above.
        if(getView() != null){
            scrollHandler.postDelayed(refreshVisibleItemsRunnable, 1000);
        }
    }

    /**
     * Attaches an EndlessScrollListener bound to the current GridLayoutManager; its onLoadMore
     * starts a LoadMoreTask unless one is still running. Each call builds a new listener for the
     * current manager, and when a listener already existed pageSize is recomputed from the adapter
     * too. The last two statements run even when the recycler or its manager is null, and every
     * caller shown runs this right after setLayoutManager.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager)recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // PENDING counts as free because a task that was created but never
                        // executed has fetched nothing. Only a RUNNING task blocks a new fetch.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager)recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // Example: an adapter holding 120 rows sets pageSize to 120, so the next
                // LoadMoreTask starts at offset 120 + (page - 1) * 50. With 30 rows, pageSize
                // falls back to 50.
                if (adapter != null && adapter.getItemCount() > 50L) {
                    pageSize = adapter.getItemCount();
                } else {
                    pageSize = 50;
                }
            }
        }
        // Clearing all scroll listeners first keeps repeated layout rebuilds from stacking
        // listeners that would each start their own page loads.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }


    /**
     * Registered on the activity's bottom sheet in onResume and removed in onPause. The list
     * reloads every time that sheet settles in the hidden or collapsed state; sliding is ignored.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both casts assume the host is MainActivity running in the app's ApplicationContext. Any
        // other host fails here with ClassCastException.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // Paging starts fresh for each new instance. Search lists are created with
        // setRetainInstance(true), so for them onCreate is not repeated on a configuration change
        // and these values survive rotation.
        page = 0;
        endReached = false;
        scrollToItemId = null;
        setHasOptionsMenu(true);
        appContext.preferences.reload();

        spacingPx = DisplayUtils.dpToPx(appContext, 0.0f);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement ArticleOpenListener. If it does not, the
            // ClassCastException is rethrown with a message naming the context.
            this.listener = (ArticleOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ArticleOpenListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against the
        // container; the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Binds the views, maps the arguments onto displayType and its extras, adjusts the toolbar and
     * restores the options. An adapter kept by a retained instance is reattached through
     * applyLayout without reloading; otherwise reloadItems loads the list from the database.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View rootView = getView();
            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            homeTabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);
            emptyView = (TextView) rootView.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The recycled view pool comes from the application context, so row views of the same
            // type can be reused across list instances. setScrollViewCallbacks routes up and down
            // gestures to onUpOrCancelMotionEvent.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle bundle = getArguments();
            // Module and Feed both map to DisplayType.Module. Search reads a SearchTerm, and
            // Preview reads a link, a title and an image list that ReloadItemsTask later parses
            // and displays.
            if (bundle != null && bundle.containsKey("DisplayType")) {
                String value = bundle.getString("DisplayType");
                moduleId = bundle.getLong("ModuleId");
                if (value.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (value.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = bundle.getString("SearchTerm");
                } else if (value.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (value.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (value.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (value.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = bundle.getString("PreviewLink");
                    previewTitle = bundle.getString("PreviewTitle");
                    previewImages = bundle.getStringArrayList("PreviewImages");
                }
                else if (value.equals("Download")) {
                    displayType = DisplayType.Download;
                }
                else if (value.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                displayType = DisplayType.All;
            }

            // --- Toolbar ---
            if (bundle != null && bundle.containsKey("HideTabStrip")) {
                hideTabStrip = bundle.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            // The strip is hidden unless the HideTabStrip argument is present and false.
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            // A list hosted inside ModuleTabsFragment leaves the toolbar alone here. The same
            // check guards updateTitle after each reload and refresh.
            if (!(getParentFragment() instanceof ModuleTabsFragment)) {
                mainActivity.updateToolbar();
            }

            // --- Options ---
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.logScreen("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;

            // The adapter survives only when the instance was retained. In that case a layout
            // manager is rebuilt around it, because the new view has none, and the empty view
            // follows the existing row count.
            if (adapter == null) {
                reloadItems();
            } else {
                applyLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeUtils.apply(getActivity());
            // Remember the first visible item to scroll back to it
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                FeedItem feedItem = adapter.getItem(((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

                if (feedItem != null) {
                    scrollToItemId = feedItem.getFeedItemId();
                }
            }
            // A real orientation change can alter the column count, so the layout manager is
            // dropped and the placeholders are redistributed. insertPlaceholders first strips
            // every null, including the header, and reinserts placeholders for the new width; then
            // a fresh null header goes back at index 0. applyLayout then builds a new manager
            // because the current one is null.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null) {
                    if (appContext.isAdFree == false) {
                        insertPlaceholders(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }
            applyLayout(false, null, false, false);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // If the cast or any lookup throws, the catch logs the exception and the menu stays
            // empty.
            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

            int position = contextMenuInfo.position;
            position = getFeedItemPosition(position);

            final FeedItem feedItem = getFeedItemAt(position);
            if (feedItem == null) {
                return;
            }

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            MetadataModuleFeed metadataModuleFeed = this.appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            // Delete follows the feed's metadata flag when metadata exists. Feeds without metadata
            // always show it.
            if (metadataModuleFeed != null) {
                deleteItem.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Maps each context action to its toggle or delete task by adapter position. Unknown items
        // fall through to the superclass.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = adapterContextMenuInfo.position;
            position = getFeedItemPosition(position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
           searchMenuItem = menu.findItem(R.id.menu_search);

            // Search mode 1 shows the search action in the toolbar. Mode 2 instead shows the app
            // bar search button, which onResume wires up.
            if (appContext.uiSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // A white contrast colour means the action bar is dark, so the icon is tinted white
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Restores everything onPause tears down: the adapter's active flag, the feed receiver, the
     * bottom sheet callback and the refresh loop. It also relays the list out if the orientation
     * changed, and refreshes item states when returning from a pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setCurrentFragment(this);
        if (adapter != null) {
            adapter.setActive(true);
        }

        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBarLayout.setExpanded(true);

        if (mainActivity.isOverlayVisible() == true) {
            mainActivity.setOverlay(null, false);
        }

        appBarSearchButton = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // The search button is hidden inside ModuleHostFragment and for previews. Otherwise a
        // click expands the search action view, which relies on onCreateOptionsMenu having set
        // searchMenuItem.
        if ((getParentFragment() instanceof ModuleHostFragment) || (displayType == DisplayType.Preview)) {
            appBarSearchButton.setVisibility(View.GONE);
        } else if (appBarSearchButton != null) {
            appBarSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.uiSettings.getSearchMode() == 2) {
                appBarSearchButton.setVisibility(View.VISIBLE);
            } else {
                appBarSearchButton.setVisibility(View.GONE);
            }
        }

        registerFeedReceiver();
        appContext.screenTracker.setScreen(ScreenName.FeedArticleView);

        // When the stored orientation differs from the live one, the list state is captured and
        // applyLayout runs. The layout manager still exists and forceLayout is false, so that call
        // only re-applies the background; afterwards the new orientation is stored.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            applyLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        if (this.paused == true) {
            refreshItemStates();
            this.paused = false;
        }

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(bottomSheetCallback);
        // Starts the one-second refresh loop. refreshVisibleItems reschedules itself, and onPause
        // removes the pending post.
        scrollHandler.postDelayed(refreshVisibleItemsRunnable, 1000);

        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is pushed below the app bar by getToolbarHeight. For example, a standalone
        // list in portrait adds 56 dp to both the start and end margins.
        int actionBarSize = this.getToolbarHeight();

        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarSize, progressBarEndMargin + actionBarSize);
        if (!appContext.isAdFree) {
            mainActivity.updateAdView();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * LIST_STATE_KEY is read back into listState in onViewStateRestored. The next layout manager
     * that applyLayout builds then restores it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current scroll state
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: it deactivates the adapter, unregisters the receiver and collapses an
        // open search view. It also keeps the scroll position in listState for a later relayout.
        super.onPause();

        // Disable the adapter
        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterFeedReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Save scroll offset
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        this.paused = true;
        // Without this, the loop would keep running while paused, since refreshVisibleItems stops
        // rescheduling only when the view is gone.
        scrollHandler.removeCallbacksAndMessages(null);
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Only the recycler view is detached; the adapter field is kept, so a retained
            // instance can reattach the same adapter in onActivityCreated.
            if (recyclerView != null)
                recyclerView.setAdapter(null);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.clearMemoryCache();
        super.onLowMemory();
    }

    /**
     * Runs each time the menu is prepared, so visibility follows the current preferences.
     * Show-read and hide-read are mutually exclusive according to the hide-read preference, and a
     * metadata flag can hide both. Delete entries follow the app-wide delete flag, unsubscribe is
     * hidden in every case, and the layout entry needs a moduleId and the switch-layout flag.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);

        if (displayType == DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);
            sortByItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);

            if (appContext.preferences.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }

            unsubscribeItem.setVisible(false);

            layoutItem.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_show_read:
                // Both read toggles store the new preference and then reload, so the list is
                // queried again under the new setting.
                appContext.preferences.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_mark_all_read:
                showMarkAllReadDialog();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling the content up hides the bottom bar and the mini player, and scrolling down
        // shows them. The visibility checks make each call happen only on a change.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onRefresh() {
        // The spinner is dismissed after one second however long the reload or the sync take.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // Reload items
        reloadItems();

        // Start sync
        if (this.displayType != DisplayType.Preview) {
            // A Feed module syncs only itself. Otherwise a full sync starts only when
            // getSyncState() returns 0; any other state shows the same toast but starts nothing.
            if (module != null && module.getType().equals("Feed")) {
                syncCurrentModule();
            } else if (appContext.getSyncState() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void syncCurrentModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    @Override
    public void onSheetDismissed() {
        mainActivity.handleSheetDismissed();
    }

    @Override
    public void onAction(Intent intent) {
        try {
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }


    // Callbacks
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Saves the query in the recent-suggestions provider, whose authority is the package name
        // plus .suggestion.provider. It then replaces the main content with a new retained search
        // list that keeps this moduleId and hides the tab strip. The transaction goes on the back
        // stack so Back returns here, and commitAllowingStateLoss avoids an exception if the state
        // was already saved.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public final String getSuggestionText(int position) {
        // The suggestions adapter is cursor-backed, and the text shown for each row is its
        // SUGGEST_COLUMN_TEXT_1 column.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Used in search cursor adapter
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        // Submitting with true routes the suggestion through onQueryTextSubmit, which saves it
        // again and opens the search list.
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }


    /**
     * Applies the chosen layout name to the module and rebuilds adapter and layout manager from
     * the current rows. Placeholders are recalculated first because their spacing depends on the
     * layout. A list without a module, such as a search from the all-items list, keeps its layout.
     */
    @Override
    public void onLayoutSelected(String layout) {
        if (module == null) return;
        module.setLayout(layout);
        List<FeedItem> feedItems = adapter.getItems();
        if (appContext.isAdFree == false) {
            insertPlaceholders(feedItems, true, false);
            feedItems.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        applyLayout(true, feedItems, false, true);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new adapter when forceLoad is set, and a new GridLayoutManager when none exists or
     * forceLayout is set. The module's layout name picks the row layouts and the span count; when
     * neither flag applies and a manager exists, only the background changes. In every span
     * lookup, header, ad and view-type -2 rows take the full width and items take one span. Each
     * new manager restores listState once, reattaches the scroll and click listeners, and scrolls
     * to the saved item when loadRest is set.
     */
    public final void applyLayout(boolean forceLoad, List<FeedItem> feedItems, boolean loadRest, boolean forceLayout) {
        // Calculate column number
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // The width in dp is pixels divided by density; for example, 1440 px at density 3.5 gives
        // about 411 dp. With spacingPx at 0, widths from 660 dp get 2 columns and narrower ones
        // get 1. The second test, at 980 dp, also yields 2.
        float outWidth = dm.widthPixels;
        float dpWidth = outWidth / getResources().getDisplayMetrics().density;
        int columns = 1;
        FragmentActivity activity = getActivity();
        if (null != activity) {
            if (dpWidth >= ((spacingPx * 2) + (320 * 2) + 20)) {
                columns = 2;
            }

            if (dpWidth >= ((spacingPx * 2) + (480 * 2) + 20)) {
                columns = 2;
            }
        }

        // An empty layout name is replaced by the default layout preference and stored on the
        // module, so later checks and insertPlaceholders see the same name.
        if (this.module != null && TextUtils.isEmpty(this.module.getLayout())) {
            this.module.setLayout(appContext.preferences.getDefaultLayout());
        }

        if (this.module != null && (this.module.getLayout().equals("GRID") || this.module.getLayout().equals("GRID_COMPACT") || this.module.getLayout().equals("TILE"))) {
            // Grid layouts use columns * 3 spans, and TILE uses columns * 2; for example, two
            // columns give 6 spans for GRID and 4 for TILE. This branch gives the adapter
            // spanCount + 1, while the list and flat card branches give it columns + 1.
            int spanCount = columns * 3;
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            int layout = R.layout.feeditem_grid_item_classic_simple;
            if (this.module.getLayout().equals("GRID_COMPACT")) {
                layout = R.layout.feeditem_grid_item_classic_simple_compact;
            } else if (this.module.getLayout().equals("TILE")) {
                layout = R.layout.feeditem_tile_item_classic_simple;
                spanCount = columns * 2;
            }

            if (forceLoad) {
                this.adapter = new FeedItemAdapter(appContext, feedItems, this.module, this.feedsById, this.modulesById, layout, -1, DisplayUtils.dpToPx(appContext, 6.0f), true, false, this.module.getLayout(),mainActivity.getAdLoader(),spanCount + 1);
                adapter.setHasStableIds(false);
            }

            // A manager is replaced only when none exists or a rebuild is forced. Otherwise the
            // existing manager keeps its span count, which is why onLayoutSelected clears the
            // manager and forces a rebuild.
            if (recyclerView.getLayoutManager() == null || forceLayout) {

                final int finalSpanCount = spanCount;
                GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
                // getSpanSize reads the adapter field at call time, so it follows whichever
                // adapter is current. With no adapter, every position takes one span.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        if (adapter == null) {
                            return 1;
                        }
                        switch (adapter.getItemViewType(i)) {
                            case FeedItemAdapter.TYPE_HEADER:
                                return finalSpanCount;
                            case FeedItemAdapter.TYPE_AD:
                                return finalSpanCount;
                            case -2:
                                return finalSpanCount;
                            default:
                                return 1;
                        }
                    }
                });

                // Restoring the state before setLayoutManager makes the new manager start at the
                // saved scroll position. listState is then nulled so a later rebuild does not jump
                // back.
                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(layoutManager);
                setupScrollListener();
                removeItemDecorations();
                setItemClickListeners();
                // Check for scroll persist
                if (loadRest) {
                    // Stepping back spanCount positions in a grid with spanCount cells per row
                    // scrolls one row above the saved item. List layouts pass 0, and the card
                    // layouts pass 1.
                    scrollToSavedItem(spanCount);
                }
            }
        }
        else if (this.module != null && (this.module.getLayout().equals("LIST") || this.module.getLayout().equals("LIST_RICH"))) {
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.card_background_light);
            }

            if (forceLoad) {
                // LIST_RICH and LIST differ only in the main row layout. Both use the same
                // three-thumbnail layout as the second layout and lay out columns spans.
                this.adapter = new FeedItemAdapter(appContext, feedItems, this.module, this.feedsById, this.modulesById, this.module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4.0f), false, true, this.module.getLayout(),mainActivity.getAdLoader(),columns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceLayout) {
                final int btwnSpanSize = columns;
                GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        if (adapter == null) {
                            return 1;
                        }
                        switch (adapter.getItemViewType(i)) {
                            case FeedItemAdapter.TYPE_HEADER:
                                return btwnSpanSize;
                            case FeedItemAdapter.TYPE_AD:
                                return btwnSpanSize;
                            case -2:
                                return btwnSpanSize;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(layoutManager);
                setupScrollListener();
                removeItemDecorations();
                setItemClickListeners();
                // Check for scroll persist
                if (loadRest) {
                    scrollToSavedItem(0);
                }
            }
        }
        else if (this.module != null && (this.module.getLayout().equals("CARD_MAGAZINE") || this.module.getLayout().equals("CARD_MAGAZINE_X2") || this.module.getLayout().equals("CARD_MAGAZINE_X3") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3"))) {
            // Magazine layouts take their span count from the suffix: no suffix gives columns, X2
            // gives columns * 2 and X3 gives columns * 3. For example, one column with
            // CARD_MAGAZINE_FLAT_X3 gives 3 spans and the flat x3 row layout. Names containing
            // FLAT pick the flat cards, and the main and thumbnail layouts are always the same in
            // this branch.
            int spanCount = columns;
            int layout = -1;
            int layoutThumb = -1;
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }
            if(this.module.getLayout().contains("FLAT")){
                spanCount = columns;
                layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                if(this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")){
                    spanCount = columns * 2;
                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                }else if(this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")){
                    spanCount = columns * 3;
                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                }
            }
            else {
                spanCount = columns;
                layout = R.layout.feeditem_list_item_classic_mg_card_light;
                layoutThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                if(this.module.getLayout().equals("CARD_MAGAZINE_X2")){
                    spanCount = columns * 2;
                    layout = R.layout.feeditem_list_item_classic_mg_card_light;
                    layoutThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                }else if(this.module.getLayout().equals("CARD_MAGAZINE_X3")){
                    spanCount = columns * 3;
                    layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    layoutThumb =  R.layout.feeditem_list_item_classic_mg_card_x3_light;
                }
            }

            if (forceLoad) {
                this.adapter = new FeedItemAdapter(appContext, feedItems, this.module, this.feedsById, this.modulesById, layout, layoutThumb, DisplayUtils.dpToPx(appContext, 4.0f), false, false, this.module.getLayout(),mainActivity.getAdLoader(),spanCount + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceLayout) {
                final int finalSpanCount = spanCount;
                GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        if (adapter == null) {
                            return 1;
                        }
                        switch (adapter.getItemViewType(i)) {
                            case FeedItemAdapter.TYPE_HEADER:
                                return finalSpanCount;
                            case FeedItemAdapter.TYPE_AD:
                                return finalSpanCount;
                            case -2:
                                return finalSpanCount;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(layoutManager);
                setupScrollListener();
                removeItemDecorations();
                setItemClickListeners();
                // Check for scroll persist
                if (loadRest) {
                    scrollToSavedItem(1);
                }
            }
        }
        else if (this.module != null && this.module.getLayout().equals("CARD_FLAT")) {
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (forceLoad) {
                this.adapter = new FeedItemAdapter(appContext, feedItems, this.module, this.feedsById, this.modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(appContext, 4.0f), false, false, this.module.getLayout(),mainActivity.getAdLoader(),columns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceLayout) {
                final int btwnSpanSize = columns;
                GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        if (adapter == null) {
                            return 1;
                        }
                        switch (adapter.getItemViewType(i)) {
                            case FeedItemAdapter.TYPE_HEADER:
                                return btwnSpanSize;
                            case FeedItemAdapter.TYPE_AD:
                                return btwnSpanSize;
                            case -2:
                                return btwnSpanSize;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(layoutManager);
                setupScrollListener();
                removeItemDecorations();
                setItemClickListeners();
                // Check for scroll persist
                if (loadRest) {
                    scrollToSavedItem(1);
                }
            }
        }
        else {
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (forceLoad) {
                // A null module also reaches this branch, and the adapter is then given LIST as
                // the layout name.
                this.adapter = new FeedItemAdapter(appContext, feedItems, this.module, this.feedsById, this.modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4.0f), false, true, this.module != null ? this.module.getLayout() : "LIST",mainActivity.getAdLoader(),columns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceLayout) {
                final int btwnSpanSize = columns;
                GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        if (adapter == null) {
                            return 1;
                        }
                        switch (adapter.getItemViewType(i)) {
                            case FeedItemAdapter.TYPE_HEADER:
                                return btwnSpanSize;
                            case FeedItemAdapter.TYPE_AD:
                                return btwnSpanSize;
                            case -2:
                                return btwnSpanSize;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(layoutManager);
                setupScrollListener();
                removeItemDecorations();
                setItemClickListeners();
                // Check for scroll persist
                if (loadRest) {
                    scrollToSavedItem(1);
                }
            }
        }
    }


    /**
     * Removes decorations from index 0 until none remain, so every rebuilt layout starts without
     * decorations.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Returns the offset in pixels for the spinner, based on the stored orientation field rather
     * than the live configuration. A list with a parent fragment uses 94 dp in landscape and 102
     * dp otherwise; a standalone list uses 48 dp and 56 dp.
     */
    public int getToolbarHeight() {
        int actionBarSize = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape
            if (getParentFragment() != null) {
                // FeedItem collection
                actionBarSize = DisplayUtils.dpToPx(appContext, 94.0f);
            } else {
                // Single FeedList
                actionBarSize = DisplayUtils.dpToPx(appContext, 48.0f);
            }
        } else {
            if (getParentFragment() != null) {
                // FeedItem collection
                actionBarSize = DisplayUtils.dpToPx(appContext, 102.0f);
            } else
                // Single FeedList
                actionBarSize = DisplayUtils.dpToPx(appContext, 56.0f);
        }
        return actionBarSize;
    }

    /**
     * After confirmation, a DeleteBatchTask with undo deletes every row of the current source, or
     * only the read ones. Starred rows and rows of feeds whose metadata forbids deletion are
     * filtered out inside the task.
     */
    public void showDeleteAllDialog(final boolean onlyDeleteRead) {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {

                    new DeleteBatchTask(null, true, onlyDeleteRead).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * The item is flagged deleted in memory before the task starts, so a second request for it
     * before the task finishes does nothing. The task then deletes it with undo and removes the
     * row.
     */
    public void deleteItem(int position) {
        FeedItem feedItem = getFeedItemAt(position);
        if (feedItem == null)
            return;


        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the media URL; existing downloads are
     * handled through the pause, resume and delete menu entries. The item id as text, the title,
     * the media URL and mp4 are passed to the tracker, and a snackbar confirms the start.
     */
    public void downloadItem(int position) {
        FeedItem feedItem = getFeedItemAt(position);
        if (feedItem == null)
            return;

        if(ExoDownLoadManger.getSingle() == null)
            return;

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());

        if (download == null) {
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle() ,feedItem.getMediaUrl(),
                    "mp4", new DefaultRenderersFactory(getContext()));

           Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
           appContext.themeManager.applyTheme(snackbar);
           snackbar.show();
           mainActivity.updateAdView();
        }
    }

    /**
     * After confirmation, UnsubscribeTask unsubscribes this module and pops the back stack,
     * leaving the list.
     */
    public final void showUnsubscribeDialog() {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Positions are adapter positions, which include the null header at 0 and the null
     * placeholders, so callers must handle a null result.
     */
    public final FeedItem getFeedItemAt(int position) {
        return this.adapter.getItem(position);
    }

    /**
     * Returns the position unchanged, so view positions and adapter positions coincide.
     */
    public final int getFeedItemPosition(int position) {
        return position;
    }

    public final void openChannelAt(int position) {
        new OpenChannelTask(position).execute();
    }

    /**
     * Collects the request id of every tracked download, parsed as a number. The Download queries
     * pass these ids to getFeedItemsByDownloads.
     */
    public final List<Long> getDownloadIds() {
        List<Long> ids = new ArrayList<Long>();
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        for (Map.Entry<Uri, Download> entry : downloadTracker.getDownloads().entrySet()) {
            Download download = entry.getValue();
            if(download != null && download.request != null){
                ids.add(Long.valueOf(download.request.id));
            }
        }
        return ids;
    }

    /**
     * The stored choice index preselects the radio button. After a choice, the adapter is nulled
     * and detached, so the reload goes through applyLayout and builds a new adapter instead of
     * calling setItems on the old one.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] array = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(array, appContext.preferences.getSortArticleBy(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            appContext.preferences.setSortArticleBy(which);
                            adapter = null;
                            recyclerView.setAdapter(null);
                            reloadItems();
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * The picker gets this fragment as its listener, so a chosen layout comes back through
     * onLayoutSelected.
     */
    public final void showLayoutDialog() {
        LayoutPickerFragment layoutPicker = LayoutPickerFragment.newInstance();
        layoutPicker.moduleId = moduleId;
        layoutPicker.module = module;
        layoutPicker.listener = this;
        layoutPicker.show(getActivity().getSupportFragmentManager(), "LayoutPickerFragment");
        layoutPicker.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    // Inserts null placeholder rows into the item list at regular intervals
    public final void insertPlaceholders(List<FeedItem> feedItems, boolean removeNullItems, boolean goBack) {
        if (removeNullItems == true) {
            Iterator<FeedItem> iterator = feedItems.iterator();
            while (iterator.hasNext()) {
                FeedItem feedItem = iterator.next();
                if (feedItem == null) {
                    iterator.remove();
                }
            }
        }

        // Calculate column number
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float outWidth = dm.widthPixels;
        float dpWidth = outWidth / getResources().getDisplayMetrics().density;
        int columns = 1;
        int splitCount;
        FragmentActivity activity = getActivity();
        int gridSize = 10;
        if (null != activity) {
            if (dpWidth >= ((spacingPx * 2) + (320 * 2) + 20)) {
                splitCount = 2;
                columns = 2;
            } else {
                splitCount = 1;
            }

            if (dpWidth >= ((spacingPx * 2) + (480 * 2) + 20)) {
                splitCount = 2;
                columns = 2;
            }
        } else {
            splitCount = 1;
        }

        if (this.module != null) {
            if (TextUtils.isEmpty(this.module.getLayout())) {
                this.module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Grid and tile
            if (this.module.getLayout().equals("GRID") || this.module.getLayout().equals("GRID_COMPACT") || this.module.getLayout().equals("TILE")) {
                splitCount = columns * 3;
                gridSize = splitCount * 5;
                if (this.module.getLayout().equals("TILE")) {
                    columns = columns * 2;
                    gridSize = columns * 5;
                    splitCount = columns;
                }
            } else if (this.module.getLayout().equals("CARD_MAGAZINE") || this.module.getLayout().equals("CARD_MAGAZINE_X2") || this.module.getLayout().equals("CARD_MAGAZINE_X3") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // X2 and X3 multiply the columns and set gridSize to columns * 5; for example, one
                // column with X3 gives columns 3 and gridSize 15. Plain CARD_MAGAZINE keeps
                // gridSize at 10. In both cases splitCount becomes the multiplied column count.
                if (this.module.getLayout().contains("FLAT")) {
                    if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = columns * 2;
                        gridSize = columns * 5;
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = columns * 3;
                        gridSize = columns * 5;
                    }
                } else {
                    if (this.module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = columns * 2;
                        gridSize = columns * 5;
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = columns * 3;
                        gridSize = columns * 5;
                    }
                }
                splitCount = columns;
            }
        }

        if (removeNullItems == false && goBack == true) {
            // Example for a one-column list: an adapter list of 25 rows gives (25 - 1 - 2) % 11 =
            // 0, so the new page gets its first placeholder at index 10 and then one every 11
            // rows.
            int startPos = (this.adapter.getItems().size() - splitCount - 2) % (gridSize + 1);
            if (feedItems != null) {
                for (int i = (gridSize - startPos); i <= feedItems.size(); i++) {
                    feedItems.add(i, null);
                    i = i + gridSize;
                }
            }
        } else {
            if (feedItems != null) {
                // Each pass inserts at i, jumps gridSize ahead, and the loop adds one, so the
                // placeholders land gridSize + 1 apart. Example: 20 items with splitCount 1 and
                // gridSize 10 get nulls at 1 and 12. Because i may equal the size, a null can also
                // be appended at the end.
                for (int i = splitCount; i <= feedItems.size(); i++) {
                    feedItems.add(i, null);
                    i = i + gridSize;
                }
            }
        }
    }

    /**
     * Binds the SearchView to the activity's searchable configuration from SearchManager, which
     * provides the suggestions adapter that getSuggestionText reads. Query, close and suggestion
     * events are routed to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Resets the count to 0 instead of decrementing it, so one finishing task clears it for all of
     * them. The spinner is hidden 500 ms later if it is showing.
     */
    public final void resetRefreshing() {
        refreshCount = 0;
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * Example: a task that starts and ends within 500 ms never shows the spinner. The count rises
     * to 1, resetRefreshing sets it back to 0 before this check runs, and the later hide check
     * finds nothing showing.
     */
    public final void showRefreshDelayed() {
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * A new receiver is made on each call, so every register must be matched by one unregister
     * before the next, as onResume and onPause do. It listens for appContext.feedUpdateAction and
     * calls onAction.
     */
    public final void registerFeedReceiver() {
        this.receiver = new FeedReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.feedUpdateAction);
        getActivity().registerReceiver(this.receiver, intentFilter);
    }

    public final void unregisterFeedReceiver() {
        getActivity().unregisterReceiver(this.receiver);
    }

    /**
     * A tap opens the article at its adapter position; a long press opens the bottom sheet menu
     * and consumes the event. This runs after every layout manager rebuild.
     */
    public final void setItemClickListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((view, adapterPosition, itemView) -> openArticle(adapterPosition));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((view, adapterPosition, itemView) -> {
            showItemMenu(adapterPosition);
            return true;
        });
    }

    /**
     * Scans every row for scrollToItemId and scrolls to its index minus count; for example, the
     * item at index 10 with count 3 scrolls to 7. Null header and placeholder rows are skipped,
     * and the id is cleared in finally so a later layout does not scroll again.
     */
    public final void scrollToSavedItem(final int count) {
        try {
            if (scrollToItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId().equals(scrollToItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - count);
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        } finally {
            scrollToItemId = null;
        }
    }

    /**
     * Hands the whole adapter list, including the null header and placeholders, to the host along
     * with the paging state. position is an adapter position.
     */
    public final void openArticle(int position) {
        this.listener.onArticleOpened(adapter.getItems(), module, displayType, searchTerm, this.page, this.endReached, position, moduleId);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {

    }


    /**
     * Asks for confirmation only when the confirm preference is set, and only the positive button
     * starts MarkAllReadTask.
     */
    public void showMarkAllReadDialog() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Perform the operation
                            new MarkAllReadTask().execute();
                            break;
                    }
                }
            };

            if (appContext.preferences.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Builds a bottom sheet of item actions by excluding the entries that do not apply. Nothing
     * opens without a module, for previews, for a null row, or for an item with an enclosure when
     * the download manager is missing. Delete is hidden when feed metadata or the app forbids it,
     * go-to-channel shows only for FeedQuery and FeedGroup modules, and the download entries
     * follow the download state.
     */
    public final void showItemMenu(final int position) {
        if (this.module == null) {
            return;
        }

        if (displayType == DisplayType.Preview) {
            return;
        }
        final int finalPosition = getFeedItemPosition(position);

        final FeedItem feedItem = getFeedItemAt(finalPosition);
        if (feedItem == null) {
            return;
        }

        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

        int theme = R.style.BottomSheetDialogLight;
        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        }
        final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), theme);

        MenuSheetView.OnMenuItemClickListener menuCallback = new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet closes before the action runs. Toggle-played and pause fall through to
                // the final return true, so every click counts as handled.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(finalPosition);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(finalPosition);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannelAt(finalPosition);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(finalPosition);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(finalPosition);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(finalPosition);
                    return true;
                }  else if (item.getItemId() == R.id.menu_delete) {
                    // Delete, resume and pause go through the media manager, and only this row is
                    // redrawn with updateItem.
                    appContext.mediaManager.deleteDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                }
                return true;
            }
        };
        MenuSheetView menuBuilder = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, menuCallback, appContext.themeManager.isDarkTheme());
        List<Integer> excludedMenu = new ArrayList<>();
        if (metadataModuleFeed != null) {
            // Applies only when the feed has metadata; feeds without metadata keep delete even
            // when the app-wide flag is off.
            if (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
                excludedMenu.add(R.id.feeditem_context_menu_delete);
            }
        }

        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            excludedMenu.add(R.id.feeditem_context_menu_goto_channel);
        }

        // For an enclosure item, the download controls follow its state. With no tracked download
        // only the start entry remains; downloading hides resume; failed, stopped or queued hide
        // pause; completed hides both; any tracked download hides the start entry. Items without
        // an enclosure lose all of these plus toggle-played.
        if (feedItem.getEnclosureLink() != null){
            if(ExoDownLoadManger.getSingle() == null)
                return;

            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
           if(download == null){
               excludedMenu.add(R.id.menu_resume);
               excludedMenu.add(R.id.menu_pause);
               excludedMenu.add(R.id.menu_delete);
           }else{
               excludedMenu.add(R.id.menu_media_download);
               // Resume
               if(download.state == Download.STATE_DOWNLOADING)
                   excludedMenu.add(R.id.menu_resume);

               if(download.state == Download.STATE_FAILED
                       ||download.state == Download.STATE_STOPPED
                       || download.state == Download.STATE_QUEUED)
                   excludedMenu.add(R.id.menu_pause);

               if(download.state == Download.STATE_COMPLETED){
                   excludedMenu.add(R.id.menu_resume);
                   excludedMenu.add(R.id.menu_pause);
               }

           }

        }else {
            // Resume
            excludedMenu.add(R.id.menu_resume);
            excludedMenu.add(R.id.menu_pause);
            excludedMenu.add(R.id.menu_delete);
            excludedMenu.add(R.id.menu_media_download);
            excludedMenu.add(R.id.feeditem_context_menu_toggle_played);
        }

        // Downloading
        boolean isDownload;
        // menu_download is excluded when a download exists or the item has no enclosure, so it
        // remains only for an enclosure with no tracked download.
        if (feedItem.getEnclosureLink() != null){
            if(ExoDownLoadManger.getSingle() == null)
                return;

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null)
                isDownload = false;
            else
                isDownload = true;
        } else
            isDownload = true;

        if (isDownload)
            excludedMenu.add(R.id.menu_download);

        // When podcast downloads are disabled app-wide, all four download controls are hidden
        // whatever the state.
        if(!appContext.metadata.MetadataSetting.IsAllowPodcastDownload){
            // Resume
            excludedMenu.add(R.id.menu_resume);
            excludedMenu.add(R.id.menu_pause);
            excludedMenu.add(R.id.menu_delete);
            excludedMenu.add(R.id.menu_media_download);
        }


        menuBuilder.inflateMenu(R.menu.feeditem_context_menu, excludedMenu);
        if (appContext.themeManager.isDarkTheme()) {
            menuBuilder.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuBuilder.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // On show, the sheet is forced fully expanded. skipCollapsed makes a drag down dismiss it
        // instead of stopping at the collapsed height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) d.findViewById(R.id.design_bottom_sheet));
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(menuBuilder);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }


    // ----------------------------
// -- Activity-Fragment methods
// ----------------------------
    public interface ArticleOpenListener {
        /**
         * Receives the list backing the view with its module, display type, search term, page and
         * endReached, so the receiver has the same source and paging position. position is the
         * tapped adapter position.
         */
        public void onArticleOpened(List<FeedItem> feedItems, com.appyet.data.Module module, DisplayType displayType, String searchterm, int page, boolean endReached, int position, Long moduleId);
    }


    // ----------------------------
// --- Tasks
// ---------------------------

    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }

        /**
         * Marks the module unsubscribed and then runs the database cleanUp. onPostExecute pops the
         * back stack unless the fragment is no longer added.
         */
        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleSubscribed(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Shows the delayed spinner, marks rows read in the background, then reloads, hides the
     * spinner and refreshes the unread counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read by module id. FeedQuery
                // modules mark the query whose metadata module matches this module's Guid,
                // stopping at the first match. Any other module type, a list without a module and
                // a list of search results mark only the rows currently in the adapter.
                if (module == null || displayType == DisplayType.Search || !module.getType().equals("Feed") && !module.getType().equals("Media") && !module.getType().equals("FeedGroup")) {
                    // The FeedQuery lookup matches a metadata module to the query by Id against
                    // ModuleId and to this module by Guid. If nothing matches, nothing is marked
                    // read.
                    if (module != null && displayType != DisplayType.Search && module.getType().equals("FeedQuery")) {
                        for (MetadataModuleFeedSql moduleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                                if (metadataModule.Id == moduleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.database.markQueryRead(moduleFeedSql.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        List<FeedItem> feedItems = adapter.getItems();
                        appContext.database.markItemsRead(feedItems);
                    }
                } else {
                    appContext.database.markModuleRead(moduleId);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            reloadItems();
            resetRefreshing();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * With selectedItems null, doInBackground gathers the rows to delete from the current source,
     * up to 50000, and filters them; a given list is deleted as it is. The undo snackbar hands the
     * same list to a new task with showUndo false.
     */
    public class DeleteBatchTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public List<FeedItem> selectedItems;
        public boolean onlyRead;
        public boolean useSelectedItems;
        public int deletedCount = 0;
        public List<FeedItem> items;

        public DeleteBatchTask(List<FeedItem> selectedItems, boolean showUndo, boolean onlyRead) {
            this.showUndo = showUndo;
            if (selectedItems == null) {
                this.selectedItems = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                this.useSelectedItems = false;
            } else {
                this.selectedItems = selectedItems;
                this.onlyRead = onlyRead;
                this.useSelectedItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!useSelectedItems) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // Module and Media lists both query by moduleId. The 50000 limit caps
                            // the size of one batch delete.
                            items = appContext.database.getFeedItemsByModule(moduleId, 50000, 0);
                            break;
                        case FeedGroup: {
                            FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null && feedGroup.feeds != null && feedGroup.feeds.size() > 0) {
                                items = appContext.database.getFeedItemsByGroup(feedGroup, 50000, 0);
                            }
                            break;
                        }
                        case All:
                            items = appContext.database.getAllFeedItems(50000, 0);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryFeedItems(module, 50000, 0);
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsByDownloads("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000, 0);
                            break;
                        default:
                            break;
                    }
                    // For a Preview list, or a FeedGroup without feeds, items stays null and the
                    // loop throws. The catch logs it, deleteFeedItems is not reached, and
                    // deletedCount stays 0.
                    for (FeedItem feedItem : items) {
                        // && binds tighter than ||, so starred rows are always skipped, and unread
                        // rows are also skipped when onlyRead is set. Example: with onlyRead true,
                        // a read row without a star is deleted and a starred read row is kept.
                        if (onlyRead && !feedItem.getIsRead() || feedItem.getIsStar()) {
                            continue;
                        }

                        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
                        if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) {
                            continue;
                        }
                        selectedItems.add(feedItem);
                    }
                }

                // deletedCount holds the value returned by deleteFeedItems and feeds the snackbar
                // text.
                if (selectedItems != null) {
                    deletedCount = appContext.database.deleteFeedItems(selectedItems, showUndo);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // showUndo true marks the first delete. False marks the undo run, which only
                // reloads.
                if (showUndo) {
                    reloadItems();
                    resetRefreshing();

                    mainActivity.refreshUnreadCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.applyTheme(snackbar);
                    snackbar.setAction(R.string.undo, view -> new DeleteBatchTask(selectedItems, false, onlyRead).execute());
                    snackbar.show();
                    mainActivity.updateAdView();
                } else {
                    reloadItems();
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }
    }

    /**
     * doInBackground deletes only when the feed has no metadata or its metadata allows deletion.
     * With showUndo, the row leaves the adapter at once and a snackbar offers undo, which reruns
     * the task with showUndo false; that run reloads the list after 500 ms instead.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        public final boolean showUndo;
        public FeedItem item;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            if (showUndo) {
                adapter.removeItem(item);
                List<FeedItem> feedItems = adapter.getItems();
                if (appContext.feedCache != null) {
                    if (feedItems != null) {
                        feedItems.remove(item);
                    }
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1" + " " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.applyTheme(snackbar);
                snackbar.setAction(R.string.undo, view -> new DeleteItemTask(item, false).execute());

                snackbar.show();
                mainActivity.updateAdView();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }

            resetRefreshing();
            mainActivity.refreshUnreadCounts();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    appContext.database.deleteFeedItem(item, showUndo);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }
    }

    /**
     * Looks up the tapped item's feed in feedsById and that feed's module in the database, then
     * asks the activity to open the module. An item without a feed, a feed missing from the table,
     * or a missing module opens nothing.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public com.appyet.data.Module module;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem feedItem = adapter.getItem(position);
                if (feedItem != null) {
                    if (feedItem.getFeed() != null) {
                        Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                        if (feed != null) {
                            module = appContext.database.getModule(feed.getModuleId());
                        }
                    }
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }
    }

    /**
     * Fetches the next 50 rows at offset pageSize + (page - 1) * 50, after incrementing page.
     * Example: after a reload with pageSize 50, the first call has page 1 and offset 50, and the
     * second has page 2 and offset 100.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // A null or empty result marks the end. A short page is still appended and also
                // marks the end.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();
                    // Fewer items than a page means the end is reached
                    if ((items.size() < 50)) {
                        endReached = true;
                    }
                }

            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                page++;

                // Do not load if the end is reached
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            items = appContext.database.getFeedItemsByModule(moduleId, 50, pageSize + ((page - 1) * 50));
                            break;
                        case FeedGroup: {
                            FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null && feedGroup.feeds != null && feedGroup.feeds.size() > 0) {
                                items = appContext.database.getFeedItemsByGroup(feedGroup, 50, pageSize + ((page - 1) * 50));
                            }
                            break;
                        }
                        case All:
                            items = appContext.database.getAllFeedItems(50, pageSize + ((page - 1) * 50));
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50, pageSize + ((page - 1) * 50));
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryFeedItems(module, 50, pageSize + ((page - 1) * 50));
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsByDownloads("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50, pageSize + ((page - 1) * 50));
                            break;
                        default:
                            break;
                    }
                }

                // goBack continues the spacing of the rows already shown. A null items list is
                // left as it is.
                if (appContext.isAdFree == false) {
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }
    }

    /**
     * Reloads the whole list. It resets paging, rebuilds the module and feed tables and the
     * feed-to-metadata map, loads the first pageSize rows for the display type, and adds
     * placeholders and a leading null header. It then swaps the items into the attached adapter or
     * builds the adapter through applyLayout.
     */
    public class ReloadItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshDelayed();
            page = 0;
            endReached = false;

            if (scrollListener != null) {
                scrollListener.reset();
            }

            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<com.appyet.data.Module> modules = appContext.database.getModules();

                if (modulesById == null) {
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                }

                if (modules != null) {
                    for (com.appyet.data.Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }

                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedCache.feedList = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }

                if (appContext.feedCache.metadataFeeds == null) {
                    appContext.feedCache.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.metadataFeeds.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        // Each feed is paired with the first metadata entry whose Guid matches.
                        // Feeds without a match get no entry, and the delete checks treat that as
                        // deletable.
                        for (MetadataModuleFeed metadataFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeeds.put(feed.getFeedId(), metadataFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                appContext.feedCache.feeds = feedsById;
                switch (displayType) {
                    case Module:
                    case Media:
                        // page is 0 after onPreExecute, so this loads exactly pageSize rows from
                        // offset 0.
                        items = appContext.database.getFeedItemsByModule(moduleId, pageSize * (page + 1), 0);
                        break;
                    case FeedGroup: {
                        FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedGroup != null && feedGroup.feeds != null && feedGroup.feeds.size() > 0) {
                            items = appContext.database.getFeedItemsByGroup(feedGroup, pageSize * (page + 1), 0);
                        }
                        break;
                    }
                    case All:
                        items = appContext.database.getAllFeedItems(pageSize * (page + 1), 0);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, pageSize * (page + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryFeedItems(module, pageSize * (page + 1), 0);
                        break;
                    case Download:
                        items = appContext.database.getFeedItemsByDownloads("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), pageSize * (page + 1), 0);
                        break;
                    // Parses the preview link as RSS, then Atom, then RDF, trying each only when
                    // the previous attempt returned null or Failed; the first success gets its
                    // feed type set. Failure, missing data or NoChange returns early, leaving
                    // items null without a header or placeholders.
                    case Preview:
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        ParseResult result = null;
                        try {
                            result = new RssParser(appContext).parse(feed);
                            if (result != null && result.getResultCode() == ParseResult.ResultCodeEnum.Success) {
                                result.getData().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (result == null || result.getResultCode() == ParseResult.ResultCodeEnum.Failed) {
                                result = new AtomParser(appContext).parse(feed);
                                if (result != null && result.getResultCode() == ParseResult.ResultCodeEnum.Success) {
                                    result.getData().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (result == null || result.getResultCode() == ParseResult.ResultCodeEnum.Failed) {
                                result = new RdfParser(appContext).parse(feed);
                                if (result != null && result.getResultCode() == ParseResult.ResultCodeEnum.Success) {
                                    result.getData().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            if (result == null ||
                                    result.getResultCode() == ParseResult.ResultCodeEnum.Failed ||
                                    result.getData() == null ||
                                    result.getData().getFeedItems() == null) {
                                return null;
                            } else if (result.getResultCode() == ParseResult.ResultCodeEnum.NoChange) {
                                return null;
                            } else {
                                items = result.getData().getFeedItems();
                            }

                            // The preview gets an empty Module and a feed with id -1, registered
                            // in the shared feed table. Items are numbered 0, 1, 2 in order and
                            // prepared by the sync manager as if they belonged to that feed.
                            module = new com.appyet.data.Module();
                            Feed previewFeed = new Feed();
                            previewFeed.setFeedId(-1L);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);

                            if (previewImages != null && previewImages.size() > 0) {
                                previewFeed.setImageLink(previewImages.get(0));
                            }
                            appContext.feedCache.feeds.put(previewFeed.getFeedId(), previewFeed);
                            long feedItemId = 0;
                            for (FeedItem feedItem : items) {
                                feedItem.setFeed(previewFeed);
                                feedItem.setFeedItemId(feedItemId);
                                appContext.syncManager.prepareItem(previewFeed, feedItem);
                                feedItemId++;
                            }
                            appContext.syncManager.prepareItems(items, false);

                        } catch (Exception ex) {
                            AppLog.error(ex);
                        }
                        break;
                    default:
                        break;
                }

                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                itemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        FeedItem feedItem = items.get(i);
                        feedItem.setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (appContext.isAdFree == false) {
                    insertPlaceholders(items, false, false);
                }

                // The leading null is the header row, which every span lookup gives the full
                // width. An empty source therefore yields a list of size 1, which onPostExecute
                // treats as empty.
                items.add(0, null);

            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                resetRefreshing();

                if (!(getParentFragment() instanceof ModuleTabsFragment)) {
                    updateTitle();
                }

                // With an adapter attached, setItems swaps the data in. Otherwise
                // applyLayout(true, ...) creates the adapter and, if one is missing, the layout
                // manager.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    // Called the first time the view appears, when the adapter is null or not set
                    applyLayout(true, items, false, false);
                }

                // A count of 1 means only the header row is present, so the empty view replaces
                // the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                AppLog.error(ex);
            }
            // Clearing loadTask lets the next reloadItems start a new task.
            loadTask = null;
        }
    }

    /**
     * Toggles an item between played and unplayed by its enclosure position and keeps the read
     * flag in step. onPostExecute redraws the row and refreshes the unread counts.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                // The item is captured on the main thread in onPreExecute, so the background step
                // works on the row that was tapped.
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            resetRefreshing();
            adapter.updateItem(item);
            mainActivity.refreshUnreadCounts();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // If already played (100%), mark it as unplayed, otherwise mark it as played
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0
                        && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {

                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setFeedItemRead(item, false);
                    }

                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), 0);

                } else {

                    // Example: duration 300 and position 120 becomes position 300 and read.
                    // Without a duration, a position above 0 is reset to 0 and unread, while a
                    // position of 0 or null becomes 1 and read, so the next toggle takes the reset
                    // branch.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());

                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setFeedItemRead(item, true);
                        }

                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);

                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.database.setFeedItemRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setFeedItemRead(item, true);
                        }
                    }
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }

            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }
    }

    /**
     * Flips the read flag in memory and in the database, then redraws the row and refreshes the
     * unread counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            resetRefreshing();
            adapter.updateItem(item);
            mainActivity.refreshUnreadCounts();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setFeedItemRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.setFeedItemRead(item, true);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }
    }

    /**
     * Starring can also mark the item unread when isMarkUnreadOnStar is set; unstarring never
     * changes the read state. Unlike the read and played toggles, it does not refresh the unread
     * counts.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();

            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            resetRefreshing();
            adapter.updateItem(item);
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null)
                    return null;

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setFeedItemStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setFeedItemStar(item.getFeedItemId(), true);
                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.setFeedItemRead(item, false);
                    }
                }

            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

    }

    /**
     * Re-reads the adapter's rows from the database and copies any changed fields into the
     * existing items, so positions, placeholders and scroll stay in place. notifyDataSetChanged
     * runs only when some item differed. Rows that are null, or whose id is null or negative, are
     * skipped.
     */
    public class RefreshItemStatesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshDelayed();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                resetRefreshing();

                if (!(getParentFragment() instanceof ModuleTabsFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed)
                        adapter.notifyDataSetChanged();
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With no force flags, this keeps the existing manager when there is one and
                // re-applies the background.
                applyLayout(false, null, false, false);

            } catch (Exception ex) {
                AppLog.error(ex);
            }
            refreshTask = null;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.database.reloadFeedItems(adapter.getItems());

                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem adapterItem = adapter.getItem(i);
                    if (adapterItem == null || adapterItem.getFeedItemId() == null || adapterItem.getFeedItemId() < 0)
                        continue;

                    FeedItem newItem = itemsById.get(adapterItem.getFeedItemId());
                    if (newItem != null && !newItem.compare(adapterItem, appContext)) {
                        adapterItem.applyChange(newItem);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }
    }


    /**
     * Title priority is the search term, then the preview title, then the module's display name.
     * Nothing changes while appBarSearchButton is null, that is, before onResume looks it up.
     */
    public void updateTitle() {
        try {
            if (appBarSearchButton != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else {
                    if (module != null) {
                        String title = ModuleNameUtils.getDisplayName(appContext, module.getName());
                        mainActivity.setToolbarTitle(title);
                    }
                }

            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                AppLog.error(ex);
            }
        }
    }

    /**
     * Starts a reload only when none exists or the last one has finished. A call made while a
     * reload is pending or running is dropped, not queued.
     */
    public void reloadItems() {
        try {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new ReloadItemsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Same rule as reloadItems: a refresh already under way makes this call do nothing.
     */
    public void refreshItemStates() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshItemStatesTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }
}
