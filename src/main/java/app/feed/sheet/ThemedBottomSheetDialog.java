/*
 * Material bottom sheet dialog whose style resource is chosen by the caller and passed straight to
 * the BottomSheetDialog constructor.
 */
package app.feed.sheet;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** A bottom sheet dialog in the given style (BottomSheetDialogLight or BottomSheetDialogDark). */
public class ThemedBottomSheetDialog extends BottomSheetDialog {
    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
