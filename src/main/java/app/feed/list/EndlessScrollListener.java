/*
 * Tracks the item count across scrolls. Once a load is requested, it waits until the adapter grows
 * before it may ask again. page counts the requests from 1.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Calls onLoadMore when the list is scrolled near its end, once for each time it grew. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public static final int THRESHOLD = 5;

    public final GridLayoutManager layoutManager;
    private int page = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    /**
     * Call when the list is replaced. Otherwise a list that shrank would have to pass the old
     * previousTotal, and loading would stay true.
     */
    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // Growth past the count seen at the request ends the pending load.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // With 20 items and the last visible at 15, 15 + 5 >= 20 requests page 1; nothing more is
        // asked until the count passes 20.
        if (!loading && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            loading = true;
            previousTotal = total;
            page++;
            onLoadMore(page);
        }
    }
}
