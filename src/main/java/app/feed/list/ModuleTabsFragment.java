package app.feed.list;

import androidx.fragment.app.Fragment;

/** A parent that shows several lists in tabs of its own; a list inside it leaves the toolbar to it. */
public class ModuleTabsFragment extends Fragment {
}
