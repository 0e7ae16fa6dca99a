/*
 * Builds a vertical list of text rows from a menu resource. The menu is inflated into an unshown
 * popup menu only to read its items. Each kept item becomes a padded TextView whose id is the item
 * id and whose tap calls the listener with that item. An optional title row comes first, and dark
 * picks white text instead of black.
 */
package app.feed.sheet;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import app.core.util.DisplayUtils;

/** Lists the items of a menu resource as rows; a tap on a row goes to the listener. */
public class MenuSheetView extends LinearLayout {
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public final MenuType menuType;
    public final OnMenuItemClickListener listener;
    public final boolean dark;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.menuType = menuType;
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
        if (title != null) {
            addView(row(title));
        }
    }

    /** Adds a row for each visible item of menuRes whose id is not in excludedIds. */
    public void inflateMenu(int menuRes, List<Integer> excludedIds) {
        // The PopupMenu only supplies a Menu object to inflate into; it is never shown.
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // excludedIds must not be null; hidden items are skipped the same way as excluded
            // ones.
            if (item.isVisible() && !excludedIds.contains(item.getItemId())) {
                TextView row = row(item.getTitle());
                // The row id equals the item id, so a caller can find a row by its menu id.
                row.setId(item.getItemId());
                // The listener's return value is not used here.
                row.setOnClickListener(v -> listener.onMenuItemClick(item));
                addView(row);
            }
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        // 16 dp of padding on every side, converted to pixels for this screen's density.
        int padding = DisplayUtils.dpToPx(getContext(), 16);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setText(text);
        return row;
    }
}
