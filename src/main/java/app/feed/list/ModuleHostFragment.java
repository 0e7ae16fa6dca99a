package app.feed.list;

import androidx.fragment.app.Fragment;

/** A parent that hosts a list inside a module screen; a list inside it hides the app-bar search. */
public class ModuleHostFragment extends Fragment {
}
