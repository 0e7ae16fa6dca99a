/*
 * Hosts the forum browser: its layout holds forum_browse_root_frame, the container in which each
 * ForumBrowseFragment level and topic list is stacked through this fragment's child manager. After
 * the activity is created it adds the top-level ForumBrowseFragment for its module id, unless one
 * with that tag already exists. On each resume it installs a MainActivityCallback bound to itself
 * as the activity's navigation callback.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.medical.news.latest.R;

import app.callback.MainActivityCallback;
import app.core.util.AppLog;

public class ForumRootFragment extends Fragment {
    public long moduleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments must carry a bundle; without one this call throws, because it is not
        // caught.
        moduleId = args.getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Posted with no delay, so it runs after the current message. isAdded guards against
            // the fragment being detached by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;

                    // Restored child fragments keep their tags, so a recreated host does not add a
                    // second top level.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment fragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);
                        // Retained, so the child keeps its loadTask and adapter across recreation,
                        // which its onActivityCreated relies on to skip reloading.
                        fragment.setRetainInstance(true);

                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            MainActivity mainActivity = (MainActivity) getActivity();
            // Each resume replaces the activity's navigation callback with one bound to this
            // fragment.
            mainActivity.setNavigationCallback(new MainActivityCallback(mainActivity, this));
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }
}
