/*
 * Shows one level of a forum's tree as a list and lets the user move down through it. On activity
 * creation the fragment reads a module id and an optional forum id from its arguments. A
 * LoadTopicsTask then loads the forum data in the background when the forum's topic list is empty,
 * and on the main thread gathers the children of forumId into topics for a ForumTopicAdapter.
 * Tapping a row either opens the topic's link or puts a deeper ForumBrowseFragment or a
 * ForumTopicFragment into the parent fragment's container. Refreshing from the menu or by swiping
 * clears the forum manager's caches and forum.topics before a new task runs, and scroll gestures
 * show or hide the activity's toolbar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.medical.news.latest.R;

import app.constants.forum.DisplayMode;
import app.core.data.model.Forum;
import app.core.data.model.Topic;
import app.core.common.BackgroundTask;
import app.core.common.BackgroundTask.TaskStatus;
import app.feed.common.ModuleNameUtils;
import app.core.common.ViewUtils;
import app.core.util.AppLog;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own search, swipe-refresh and list-scroll listener, so these callbacks all read the
 * fields below: forum, forumId, moduleId, loadTask and the views found in onActivityCreated.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public ApplicationContext appContext;
    public ObservableListView listView;
    public TextView emptyView;
    /**
     * Stays null until the first load starts; its status decides whether a refresh may start and
     * whether a rebuilt view can reuse the existing adapter.
     */
    public LoadTopicsTask loadTask;
    public ForumTopicAdapter adapter;
    public List<Topic> topics;
    public final Handler handler = new Handler();
    public Module module;
    /**
     * "-1" marks the top level; onActivityCreated sets it again from the arguments, and
     * LoadTopicsTask can swap it for a parent id it finds when nothing sits under "-1".
     */
    public String forumId = "-1";
    /**
     * The topic for forumId, or null at the top level; updateTitle takes its title, and
     * LoadTopicsTask shows it as the first row when it is not a category.
     */
    public Topic selectedForum = null;
    public MainActivity mainActivity;
    public long moduleId;
    public SearchView searchView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public View header;
    public Forum forum;
    public MenuItem searchMenuItem = null;
    /**
     * Adapter index of the last tapped row, which is the list position minus one for the header
     * view.
     */
    public int selectedPosition;

    /**
     * A topic with a non-empty, valid link opens that URL through appContext; otherwise its id is
     * handled as a forum id, with the current forumId passed as the parent. Any exception,
     * including one from the adapter lookup, is logged and nothing opens.
     */
    public final void openTopic(int pos) {
        Topic topic = adapter.getItem(pos);

        try {
            if (topic.link != null && topic.link.length() > 0 && URLUtil.isValidUrl(topic.link))
                appContext.openUrl(topic.link);
            else {
                openForumOrTopics(moduleId, topic.id, forumId);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Chooses between a topic list and another browse level for forumId, and returns without
     * navigating when the forum manager has no topic for that id.
     */
    public void openForumOrTopics(Long moduleId, String forumId, String parentForumId) {
        Forum forum = appContext.forumManager.getForum(moduleId);
        Topic selectedForum = appContext.forumManager.getTopic(moduleId, forumId);
        if (selectedForum == null) return;

        boolean hasChildren = false;

        // Categories skip the scan; a non-category forum has children when any topic in the forum
        // names it as parent.
        if (!selectedForum.category) {
            for (Topic topic : forum.topics) {
                if (topic.parentId.equals(forumId)) {
                    hasChildren = true;
                    break;
                }
            }
        }
        // A leaf forum opens its topics. So does a tapped id equal to parentForumId, which is the
        // selected-forum row that LoadTopicsTask puts first. Example: at forumId "7", tapping the
        // first row (id "7") matches the parent id, so forum 7's topics open instead of another
        // copy of the same level. Categories and forums with children go to the else branch.
        if ((!selectedForum.category && hasChildren == false) || forumId.equals(parentForumId)) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(args);
            // Goes through the parent fragment's child manager into forum_browse_root_frame, the
            // container of ForumRootFragment, and is added to the back stack so Back returns to
            // this level. commitAllowingStateLoss does not throw when state has already been
            // saved.
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        } else {
            ForumBrowseFragment fragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            // These keys differ from the ARG_ keys above because onActivityCreated reads "ForumId"
            // and "ModuleId".
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Loads the forum data off the main thread, then builds the row list and the adapter in
     * onPostExecute.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // Runs before doInBackground, so the empty message from an earlier failure is hidden
            // while the progress bar shows.
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Loads only when forum.topics is null or empty; otherwise it returns true at once
                // and onPostExecute rebuilds the rows from the topics already in memory.
                // Refreshing sets forum.topics to null to force this branch.
                if (forum.topics == null || forum.topics.size() == 0) {
                    appContext.forumManager.loadForums(moduleId);

                    // When loadForums leaves forumInfo null, the manager connects first if needed,
                    // using the URL and JSON that forumConfig builds for this forum, and then
                    // calls fetchForums; updateForums runs in both cases.
                    if (forum.forumInfo == null) {
                        if (!appContext.forumManager.isConnected()) {
                            String url = appContext.forumConfig.getUrl(forum);
                            String json = appContext.forumConfig.getJson(forum);
                            appContext.forumManager.connect(url, json);
                        }
                        appContext.forumManager.fetchForums(moduleId);
                    }
                    appContext.forumManager.updateForums(moduleId);
                }

            } catch (Exception ex) {
                AppLog.error(ex);
                // Any failure becomes false, which onPostExecute shows as the empty view plus an
                // error toast.
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The task can finish after the fragment has left its activity, for instance when the
            // user chose another tab; getActivity and getString would then fail, so the result is
            // dropped.
            if (getActivity() == null) return;
            if (result != null && result) {
                try {
                    // The list is kept and cleared between loads, so the adapter made from it in
                    // an earlier run does not hold a separate copy.
                    if (topics == null)
                        topics = new ArrayList<Topic>();
                    else
                        topics.clear();
                    // A non-category selected forum comes first so that its own topics can be
                    // opened; openForumOrTopics knows this row because its id equals forumId.
                    if (selectedForum != null && !selectedForum.category) {
                        topics.add(selectedForum);
                    }
                    // Direct children only: topics whose parentId equals forumId.
                    for (Topic topic : forum.topics) {
                        if (topic.parentId.equals(forumId)) {
                            topics.add(topic);
                        }
                    }

                    // Nothing under the root id: use the first forum whose parent is not in the list
                    if (forumId.equals("-1") && forum.topics.size() > 0 && topics.size() == 0) {
                        // Example: forums A (id "1", parent "0") and B (id "2", parent "1"). A's
                        // parent matches no id, so forumId becomes "0" and every forum with parent
                        // "0" is listed; B's parent "1" is A. The flag really means "parent found
                        // in the list". The new forumId stays for later rebuilds.
                        boolean hasChild = false;
                        for (Topic topic : forum.topics) {
                            hasChild = false;

                            for (Topic k : forum.topics) {
                                if (topic.parentId.equals(k.id)) {
                                    hasChild = true;
                                    break;
                                }
                            }

                            if (hasChild == false) {
                                forumId = topic.parentId;

                                for (Topic k : forum.topics) {
                                    if (k.parentId.equals(forumId)) {
                                        topics.add(k);
                                    }
                                }
                                // Stops at the first forum whose parent is missing; if every
                                // parent is found in the list, nothing is added and the empty view
                                // shows.
                                break;
                            }
                        }
                    }

                    // A new adapter is made on every successful load and set straight on listView,
                    // so a rebuilt view or a refresh always shows this run's rows.
                    adapter = new ForumTopicAdapter(appContext, R.layout.forum_browse, topics, R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    // Rebuilds the options menu, so onCreateOptionsMenu decides search visibility
                    // again from the forum as it now stands.
                    getActivity().invalidateOptionsMenu();
                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
            // Runs on success, failure and caught errors alike, so the bar shown in onPreExecute
            // always fades out.
            fadeOutProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Inner class, so getView reads the fragment's forum to decide which rows are drawn as
     * restricted. The inflater and colours come from the application context.
     */
    public class ForumTopicAdapter extends ArrayAdapter<Topic> {
        public int layoutResId;
        public List<Topic> topics;
        public LayoutInflater inflater;
        public ApplicationContext appContext;

        public ForumTopicAdapter(Context context, int viewResId, List<Topic> topics, int layoutResId) {
            super(context, viewResId, topics);

            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.topics = topics;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // Rows are recycled: the two child views are looked up once per inflated row and
                // kept in a ViewHolder in the view's tag.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                Topic topic = topics.get(position);

                holder.titleView.setText(topic.title);
                if (appContext.themeManager.isDarkTheme()) {
                    // A topic is drawn in the footer colour only when the forum has restricted
                    // forums, the user is signed in and the topic is not accessible; otherwise the
                    // title colour is used. The theme picks the dark or light variant of each
                    // colour.
                    if (forum.hasRestrictedForums() && forum.isSignedIn() && !topic.accessible) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forum.hasRestrictedForums() && forum.isSignedIn() && !topic.accessible) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                // Errors are logged and convertView is returned as it stands.
                AppLog.error(ex);
            }
            return convertView;
        }
    }

    /**
     * Holds a recycled row's icon and title views so getView does not search the row again.
     */
    public class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
    }

    /**
     * Sets the bar to GONE when the fade ends, so it drops out of layout and does not stay merely
     * transparent.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the views are looked up later in onViewCreated
        // and onActivityCreated.
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Registers both the list and the empty text as swipeable, so pull-to-refresh works
        // whichever of the two is showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Puts the spinner below the action bar plus 50dp. Example: a 168px bar and 150px for 50dp
        // at 3x density give 318, so the spinner travels from 318 plus the start margin to 318
        // plus the end margin.
        int progressBarStartMargin = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50);
        swipeRefresh.setProgressViewOffset(false, swipeStart + progressBarStartMargin, progressBarStartMargin + swipeEnd);
        // Uses appContext, which is set in onCreate and is therefore ready before the view exists.
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);

            // Runs on every resume, so coming back from a deeper level puts this level's title
            // back.
            updateTitle();

            // The activity's app-bar search button is shown only in search mode 2, and tapping it
            // expands searchMenuItem, which onCreateOptionsMenu assigns.
            TextView searchButton = (TextView) getActivity().findViewById(R.id.app_bar_search);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.uiSettings.getSearchMode() == 2)
                searchButton.setVisibility(View.VISIBLE);
            else
                searchButton.setVisibility(View.GONE);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        // The cast needs a MainActivity host; any other activity throws ClassCastException here.
        this.mainActivity = (MainActivity) getActivity();
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * When a gesture ends after scrolling UP, a visible toolbar and the overlay are hidden; after
     * scrolling DOWN, a hidden toolbar and the overlay are shown. The visibility checks keep a
     * state from being applied twice, and STOP changes nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.overlayManager.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.overlayManager.show();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Finds the views again and decides whether to load. The arguments are read each time because
     * a retained instance (see ForumRootFragment) gets new views after recreation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ModuleId");
            module = appContext.database.getModule(moduleId);
            forum = appContext.forumManager.getForum(moduleId);

            if (args.containsKey("ForumId")) {
                this.forumId = args.getString("ForumId");
                selectedForum = appContext.forumManager.getTopic(moduleId, forumId);
            } else {
                this.forumId = "-1";
                selectedForum = null;
            }

            View rootView = getView();
            listView = (ObservableListView) rootView.findViewById(R.id.list);
            // A blank header as tall as the action bar plus 54dp pushes the first row below the
            // toolbar that sits over the list; list positions are therefore shifted by one.
            header = new View(getActivity());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 54));
            header.setLayoutParams(layoutParams);
            header.setMinimumHeight(getActionBarHeight());
            header.setClickable(true);
            listView.addHeaderView(header);
            // Hidden until a load finishes, when either it or the empty view is made visible.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the header view
                    selectedPosition = position - 1;
                    openTopic(selectedPosition);
                }
            });

            // A retained instance keeps loadTask. When it has finished, the new views get the
            // existing adapter without reloading; when it is still running, its onPostExecute
            // writes to the listView and emptyView fields set above and so fills the new views.
            if (loadTask != null) {
                if (loadTask.getStatus() == TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation of this instance: start the load.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    public static interface OnForumSelectedListener {
    }

    /**
     * The host activity must implement OnForumSelectedListener; if not, attaching throws
     * ClassCastException with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            OnForumSelectedListener listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
        }
    }

    /**
     * The menu's refresh and search items are looked up once per build; searchMenuItem is kept for
     * onResume's search button and onQueryTextSubmit.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // The branch below sets visibility in both of its cases, so in the end the item shows
            // only when the forum can search or the user is signed in.
            if (appContext.uiSettings.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            if (forum.canSearch() || forum.isSignedIn()) {
                searchMenuItem.setVisible(true);
                // The SearchView is set up only when the item is visible; otherwise searchView
                // keeps any earlier value.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            // Icons are tinted white when getContrastColor picks white for the action bar colour,
            // and grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                ViewUtils.tintMenuItem(appContext, refreshItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                ViewUtils.tintMenuItem(appContext, refreshItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clears both caches and forum.topics so the next load fetches again. Nothing is cleared
        // and no second task starts while one is running.
        if (item.getItemId() == R.id.menu_refresh) {
            // The menu refresh also starts when no task has ever been created, unlike the swipe
            // refresh in onRefresh.
            if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
                appContext.forumManager.clearForums(moduleId);
                appContext.forumManager.clearTopics(moduleId);
                forum.topics = null;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Exceptions, such as a missing view, are logged and the bar stays as it was.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    public final void fadeOutProgressBar() {
        try {
            // The view may already be gone when a task finishes late, in which case nothing fades.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the theme's actionBarSize in pixels and returns -1 when the theme does not define it.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        // A fresh TypedValue has data 0, so the attribute is resolved from the activity's theme
        // itself.
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Typing does not filter anything; only a submitted query matters.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false leaves the SearchView to clear and collapse itself as usual.
        return false;
    }

    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Takes the searchable configuration of the host activity's component, if the
                // platform search service is available.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Opens ForumSearchActivity with the module id and the query, then collapses the expanded
     * search item.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Returning true marks the query as handled, so the SearchView does not send its own
        // search intent as well.
        return true;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped after one second whether or not the load has finished; the
        // fragment's own progress bar shows the real load.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        try {
            // The caches are cleared and a new load starts only when a previous task exists and
            // has finished.
            if (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
                appContext.forumManager.clearForums(moduleId);
                appContext.forumManager.clearTopics(moduleId);
                forum.topics = null;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * The top level shows the module name and a deeper level shows the selected forum's title,
     * both passed through ModuleNameUtils and coloured for contrast against the action bar colour.
     */
    public void updateTitle() {
        try {
            SpannableString sub;

            if (selectedForum == null)
                sub = new SpannableString(ModuleNameUtils.getDisplayName(appContext, module.getName()));
            else
                sub = new SpannableString(ModuleNameUtils.getDisplayName(appContext, selectedForum.title));

            sub.setSpan(new ForegroundColorSpan(ColorUtils.textColorFor(Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor))), 0, sub.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(sub);
        } catch (Exception e) {
            // Exceptions that carry no message are dropped without logging.
            if (e.getMessage() != null)
                AppLog.error(e);
        }
    }
}
