/*
 * Shows a paged list of the conversations in one forum module and lets the user open one, refresh
 * the list or start a new conversation. onActivityCreated reads the module id, adds a spacer
 * header and a loading footer to the list, and starts LoadConversationsTask. That task fetches
 * page pageIndex + 1 in the background and appends it to ConversationAdapter on the main thread.
 * Scrolling to the last row loads the next page while hasMore holds; a refresh, or a result from
 * the new-conversation screen, resets pageIndex, hasMore and the footer and reloads from page 0.
 * Tapping a row stores the conversation in the forum session and passes its id to the host
 * activity's listener.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.medical.news.latest.R;

import app.core.common.BackgroundTask;
import app.core.common.ViewUtils;
import app.core.data.model.Conversation;
import app.core.data.model.ConversationPage;
import app.core.data.model.Forum;
import app.core.service.result.ServiceResult;
import app.core.util.AppLog;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationBoxFragment extends Fragment {

	// application context
	public ApplicationContext appContext;

	// view
	public View footerView;
	/**
	 * Starts hidden and is shown only once a loaded page leaves the adapter non-empty.
	 */
	public ListView listView;
	public TextView emptyView;
	/**
	 * Created by the first successful load and kept across refreshes, which clear it and refill it
	 * instead of replacing it.
	 */
	public ConversationAdapter adapter;

	// task
	public LoadConversationsTask loadTask;

	// paging
	public int pageIndex = -1;
	/**
	 * A page with fewer rows than this ends paging: for example, 13 rows sets hasMore to false and
	 * removes the footer.
	 */
	public int pageSize = 20;
	public boolean hasMore = true;
	public boolean loading = false;

	// forum module
	public long moduleId;
	public Forum module;

	/**
	 * The host activity itself, cast in onAttach; it receives the selected conversation's id.
	 */
	public OnConversationSelectedListener listener;

	public interface OnConversationSelectedListener {
		void onConversationSelected(Long moduleId, String conversationId);
	}

	// progress listener to hide progress bar
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hiding the bar once the fade ends keeps it from being drawn again at full opacity
			// when the animation stops applying.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	public class LoadConversationsTask extends BackgroundTask<Void, Void, ServiceResult<ConversationPage>> {

		@Override
		public void onPreExecute() {
			// hide empty view
			emptyView.setVisibility(View.GONE);

			// reveal progress bar
			showProgressBar();
		}

		@Override
		public ServiceResult<ConversationPage> doInBackground(Void... nothing) {
			try {
				// The next page is always one past the last page that succeeded, so a failed load
				// leaves pageIndex as it was and a later load retries the same page.
				int index = pageIndex + 1;
				return appContext.forumManager.getConversations(moduleId, index, pageSize);
			} catch (Exception ex) {
				// A failure is logged and returned as null, which onPostExecute treats like an
				// unsuccessful result.
				AppLog.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(ServiceResult<ConversationPage> serviceResult) {
			// The task can finish after the fragment is detached; getString and the views would
			// then fail, so the result is dropped. So is the page of a task that a reload from
			// page 0 replaced while it ran.
			if (!isAdded() || loadTask != this){
				return;
			}
			if (serviceResult != null && serviceResult.success == true && serviceResult.data != null && serviceResult.data.conversations != null && serviceResult.data.conversations.size() >= 0) {

				// increase index
				pageIndex++;

				// create adapter if it doesn't exist yet
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						// The adapter keeps the first page's list as its backing list, so later
						// pages added with addAll grow that same list, and getView reads from it.
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, serviceResult.data.conversations,
								R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, serviceResult.data.conversations,
								R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(serviceResult.data.conversations);
					// After a refresh the adapter survives but the list may have no adapter set,
					// for example when a new view got a null adapter in onActivityCreated, so it
					// is attached here.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// check has more
				if (serviceResult.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				// remove footerview
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				// The empty view is shown only when no rows exist across all pages loaded so far,
				// not when just this page is empty.
				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// scroll to top
				if (pageIndex == 0) {
					// Moves to the first row after the spacer header so a fresh load starts at the
					// top, not at the old scroll position.
					listView.setSelectionAfterHeaderView();
				}

				// set status
				loading = false;

				// hide progress bar
				fadeOutProgressBar();

			} else {
				// hide listview
				listView.setVisibility(View.GONE);

				// show empty view
				emptyView.setVisibility(View.VISIBLE);

				String errorString = null;
				// A non-empty message from the service is shown to the user; otherwise the generic
				// error string is used.
				if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
					errorString = serviceResult.message;
				} else {
					errorString = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
			}

			// hide progress bar
			fadeOutProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}
	}

	/**
	 * Binds Conversation rows to the layout picked by itemLayoutId, the dark or light card chosen
	 * by the fragment's theme check.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {

		public ApplicationContext applicationContext;
		public LayoutInflater inflater;
		public List<Conversation> conversations;
		public int itemLayoutId;

		public ConversationAdapter(Context context, int resourceId, List<Conversation> conversations, int itemLayoutId) {
			super(context, resourceId, conversations);
			applicationContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = conversations;
			this.itemLayoutId = itemLayoutId;
			// The inflater comes from the application context, not the activity.
			inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				// ViewHolder pattern: a new row looks up its child views once and stores them in
				// the tag, so a recycled row reuses them without another findViewById.
				if (convertView == null) {
					convertView = inflater.inflate(itemLayoutId, null, false);
					holder = new ViewHolder();
					holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Conversation record = conversations.get(position);

				String username = null;

				// The participants map is keyed by author; that author's entry may give an avatar
				// URL and a username, stored as bytes and decoded with the platform charset.
				if (record.participants != null) {
					String avatarUrl = null;
					if (record.participants.containsKey(record.author)) {
						HashMap<String, Object> userNode = (HashMap<String, Object>) record.participants.get(record.author);
						if (userNode.containsKey("icon_url")) {
							avatarUrl = (String) userNode.get("icon_url");
						}
						if (userNode.containsKey("username")) {
							username = new String((byte[]) userNode.get("username"));
						}
					}

					// With a URL, Fresco loads the avatar and reuses the recycled row's old
					// controller; without one, the default avatar for the current theme is shown.
					if (avatarUrl != null && avatarUrl.length() > 0) {
						Uri resUri = Uri.parse(avatarUrl);
						DraweeController controller = Fresco.newDraweeControllerBuilder()
								.setUri(resUri)
								.setAutoPlayAnimations(true)
								.setOldController(holder.avatarView.getController())
								.build();
						holder.avatarView.setController(controller);
					} else {
						if (applicationContext.themeManager.isDarkTheme()) {
							holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatarView.setImageResource(R.drawable.default_avatar_light);
						}
					}
				} else {
					holder.avatarView.setImageResource(applicationContext.themeManager.isDarkTheme() ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
				}

				// The decoded username replaces the author key when there is one.
				String authorName = record.author;
				if (username != null) {
					authorName = username;
				}

				holder.authorView.setText(authorName);

				if (record.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// A date from today shows only the time; any other day shows the date, both in
					// the device's default time zone.
					if (DateUtils.isSameDay(record.date, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(applicationContext, record.date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(applicationContext, record.date, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// Colours are set on every bind, not only at inflate, so recycled rows always
				// match the current theme.
				if (applicationContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(
							applicationContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(
							applicationContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(
							applicationContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(
							applicationContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(
							applicationContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(
							applicationContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(
							applicationContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(
							applicationContext.getResources().getColor(R.color.theme_light_footer));
				}

				// An empty or null title hides the title view, so the row takes less height.
				if (record.title != null && record.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(record.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				AppLog.error(ex);
			}
			return convertView;
		}
	}

	public class ViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Reads the actionBarSize attribute from the activity's theme in pixels, or -1 when the
	 * attribute does not resolve.
	 */
	public int getActionBarHeight() {
		final TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		int[] abSizeAttr = new int[]{R.attr.actionBarSize};
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSizeAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	public final void fadeOutProgressBar() {
		try {
			// When the fragment has no view, nothing is animated.
			if (getView() != null) {
				final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
				final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new HideProgressListener(progress));
				progress.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	/**
	 * Position 0 of the ListView is the spacer header added in onActivityCreated, so the adapter
	 * index is one less than the clicked position. Taps on the header and the loading footer are
	 * ignored.
	 */
	public final void selectConversation(int position) {
		// Example: with 20 conversations the rows sit at positions 1 to 20, so position 0 (the
		// header) and 21 (the footer) return here.
		if (adapter == null || position < 1 || position > adapter.getCount()) return;
		Conversation conversation = adapter.getItem(position - 1);
		// The chosen conversation is stored in the shared session before the listener is called,
		// so the next screen can read it.
		appContext.forumSession.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
	}

	public final void showProgressBar() {
		try {
			// Needs the fragment view; if it is missing, the exception is logged.
			ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get view
		final View view = getView();

		try {

			ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			// get arguments
			moduleId = getArguments().getLong("ARG_MODULE_ID");

			module = appContext.forumManager.getForum(moduleId);


			// initialize empty view
			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			// get listview
			listView = (ListView) view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// construct a header view to make sure content is not hidden under
			// action bar
			View headerView = new View(getActivity());
			// The spacer is the action bar's height plus 2 dp, so the first row starts below an
			// action bar that overlays the list.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F));
			headerView.setLayoutParams(layoutParams);
			headerView.setMinimumHeight(getActionBarHeight());
			// Making the header clickable stops taps on the spacer from reaching the list.
			headerView.setClickable(true);
			listView.addHeaderView(headerView);

			//
			// set view click
			//
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectConversation(position);
				}
			});

			//
			// scroll listener
			//
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					// totalItemCount counts the header and footer too: with a header, 20 rows and
					// a footer, total is 22, and a load starts once first + visible reaches 22.
					int lastItem = firstVisibleItem + visibleItemCount;

					if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
						if (lastItem == totalItemCount) {

							// A new page starts only when the loading flag is false and the
							// current task has finished, so two page requests never run at once.
							if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
								// set task
								loadTask = new LoadConversationsTask();

								// execute load conversations task
								loadTask.execute();
							}
						}
					}
				}
			});

			// initialize footer view
			if (hasMore) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// load data
			if (loadTask != null) {
				// A task that already exists means the fragment kept its state while the view was
				// rebuilt, so the loaded adapter is put back on the new list instead of fetching
				// again.
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
				// create new task
				loadTask = new LoadConversationsTask();

				// load conversations
				loadTask.execute();
			}

		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 8 is the request code used when the new-conversation screen is opened from the options
		// menu; result code 1 causes a reload from page 0.
		if (requestCode == 8) {
			// refresh conversations if necessary
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				// reset page index
				pageIndex = -1;
				// The footer is added back only if the last load had removed it, so it is never
				// added twice.
				if (!hasMore) listView.addFooterView(footerView);
				hasMore = true;

				// load conversations
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement OnConversationSelectedListener; otherwise attaching
			// fails with a ClassCastException that names the activity.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Required for the fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
		setHasOptionsMenu(true);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConvItem = menu.findItem(R.id.menu_new_conversation);

			// A white contrast colour means the action bar background is dark, so the icons are
			// tinted white; otherwise they are tinted grey.
			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.refresh);
				ViewUtils.tintMenuItem(appContext, refreshMenuItem, R.color.white);

				newConvItem.setIcon(R.drawable.pencil_outline);
				ViewUtils.tintMenuItem(appContext, newConvItem, R.color.white);
			} else {
				refreshMenuItem.setIcon(R.drawable.refresh);
				ViewUtils.tintMenuItem(appContext, refreshMenuItem, R.color.grey600);

				newConvItem.setIcon(R.drawable.pencil_outline);
				ViewUtils.tintMenuItem(appContext, newConvItem, R.color.grey600);
			}
		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the list, empty view and progress bar are looked up in
		// onActivityCreated.
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_conversation:
			// A user who is not signed in to the module is sent to sign in instead; only a
			// signed-in user opens the new-conversation screen, with request code 8.
			if (!module.isSignedIn()) {
				Intent iSetup = new Intent(appContext, ForumSignInActivity.class);
				iSetup.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivity(iSetup);
			} else {
				Intent iNew = new Intent(appContext, ForumNewConversationActivity.class);
				iNew.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(iNew, 8);
			}
			break;
		case R.id.menu_refresh:
			// A refresh is ignored while a load is still running, so a page from the old task
			// cannot be added after the adapter is cleared.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				// reset page index
				pageIndex = -1;
				if (!hasMore) listView.addFooterView(footerView);
				hasMore = true;

				// execute load conversations task
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_refresh);
		// The refresh item is enabled again each time the menu is prepared.
		item.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Makes sure the fragment's menu items are shown each time it resumes.
		setMenuVisibility(true);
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
