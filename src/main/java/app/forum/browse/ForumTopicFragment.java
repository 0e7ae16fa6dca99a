/*
 * Loads either a forum's topic list or the topics matching a search query on a background task,
 * then shows each topic's title and author in a two-line list. The display mode argument picks
 * which manager call runs and which string argument it receives. The progress indicator stays
 * visible until the result arrives, and a failed load shows a toast over the empty view.
 */
package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.medical.news.latest.R;

import java.util.List;

import app.constants.forum.DisplayMode;
import app.core.common.BackgroundTask;
import app.core.data.model.Topic;
import app.core.service.result.ServiceResult;

/** The topics of one forum (ARG_FORUM_ID, ARG_MODULE_ID, ARG_DISPLAY_MODE), or those ARG_SEARCH_QUERY finds. */
public class ForumTopicFragment extends Fragment {
    public ListView listView;
    public TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        long moduleId = requireArguments().getLong("ARG_MODULE_ID");
        // Any display mode other than Search, including a missing one, browses the forum given by
        // ARG_FORUM_ID.
        boolean search = requireArguments().getSerializable("ARG_DISPLAY_MODE") == DisplayMode.Search;
        String arg = requireArguments().getString(search ? "ARG_SEARCH_QUERY" : "ARG_FORUM_ID");
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        View progress = view.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        new BackgroundTask<Void, Void, ServiceResult<List<Topic>>>() {
            @Override
            public ServiceResult<List<Topic>> doInBackground(Void... params) {
                return search ? appContext.forumManager.searchTopics(moduleId, arg) : appContext.forumManager.getTopics(moduleId, arg);
            }

            @Override
            public void onPostExecute(ServiceResult<List<Topic>> result) {
                // The task can finish after the fragment has been removed; without this check,
                // getString and requireContext below would throw.
                if (!isAdded()) return;
                progress.setVisibility(View.GONE);
                // This is set before any adapter exists, and a ListView without an adapter counts
                // as empty, so on failure the empty view shows alongside the toast.
                listView.setEmptyView(emptyView);
                if (!result.success) {
                    Toast.makeText(getActivity(), result.message != null ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    return;
                }
                listView.setAdapter(new ArrayAdapter<Topic>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, result.data) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The base row fills text1 from the topic's toString, and both lines are
                        // then overwritten with the title and the author.
                        View row = super.getView(position, convertView, parent);
                        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
                        ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).author);
                        return row;
                    }
                });
            }
        }.execute();
    }
}
