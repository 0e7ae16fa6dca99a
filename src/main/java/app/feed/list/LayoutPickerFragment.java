/*
 * Shows the fixed layout names as a list dialog. A tap saves the chosen name for moduleId in the
 * app database and then tells listener. moduleId and listener are plain fields rather than
 * arguments, so the caller sets them after newInstance and before the dialog is shown.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.medical.news.latest.R;

/** Lets the user choose the module's layout; the choice is stored with the module. */
public class LayoutPickerFragment extends DialogFragment {
    /**
     * Order matters: the click's which indexes this array, and the name itself is what gets
     * stored.
     */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutPickerFragment newInstance() {
        return new LayoutPickerFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setItems(LAYOUTS, (dialog, which) -> {
                    // Read at click time; a tap on a list item also closes the dialog.
                    ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
                    appContext.database.setModuleLayout(moduleId, LAYOUTS[which]);
                    if (listener != null) {
                        listener.onLayoutSelected(LAYOUTS[which]);
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super first, so the dialog fragment finishes its own dismissal before the caller's
        // listener runs.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
