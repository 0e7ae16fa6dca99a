/*
 * Callback interface that a bottom sheet's content calls once it has been dismissed.
 */
package app.feed.sheet;

public interface SheetCallbacks {
    void onSheetDismissed();
}
