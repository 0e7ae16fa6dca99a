package app.forum.browse;

import androidx.fragment.app.Fragment;

/** The topics of one forum (ARG_FORUM_ID, ARG_MODULE_ID, ARG_DISPLAY_MODE). */
public class ForumTopicFragment extends Fragment {
}
