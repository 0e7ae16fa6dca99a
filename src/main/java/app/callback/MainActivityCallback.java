/*
 * Gives a fragment's child back stack the first chance at a back press: onBackPressed returns true
 * when it popped one level, and false when the caller should handle the press itself.
 */
package app.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/** Back navigation inside a fragment's child stack (the forum's levels) before MainActivity's own. */
public class MainActivityCallback {
    public final MainActivity mainActivity;
    public final Fragment fragment;

    public MainActivityCallback(MainActivity mainActivity, Fragment fragment) {
        this.mainActivity = mainActivity;
        this.fragment = fragment;
    }

    /** Pops one level of the fragment's child stack; false when there is none to pop. */
    public boolean onBackPressed() {
        // Checked first, so the child manager is only asked for while the fragment is added.
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager childManager = fragment.getChildFragmentManager();
        if (childManager.getBackStackEntryCount() == 0) {
            return false;
        }
        // The pop is carried out later by the fragment manager, yet true is returned at once,
        // since an entry is known to exist.
        childManager.popBackStack();
        return true;
    }
}
