/*
 * Binds a list of FeedItem rows. Position 0 is always a spacer header of height spacing, and null
 * entries become ad slots filled by adLoader. Item rows are inflated from the layout resource.
 * They show the title, bold when unread, the feed's title found by id, a relative date, a star, a
 * download state line and an optional image. The list is held directly, and setItems, addItems,
 * updateItem and removeItem change it and send the matching change notice.
 */
package app.feed.list.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.medical.news.latest.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import stub.ads.AdLoader;

/**
 * The rows of a feed item list: row 0 is the header (view type 0), other null rows are ad
 * placeholders (view type -1), and each item row is inflated from layout.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_AD = -1;
    public static final int TYPE_ITEM = 1;

    /**
     * Held, not copied; a caller that changes it outside these methods must notify the adapter
     * itself.
     */
    public List<FeedItem> items;
    public final Hashtable<Long, Feed> feedsById;
    public final int layout;
    public final int spacing;
    public final AdLoader adLoader;
    public boolean active = true;

    /** Rows use layout, spacing (the header's height) and adLoader; applyLayout passes the list's other settings too. */
    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById,
                           int layout, int layoutThumb, int spacing, boolean isGrid, boolean isList, String layoutName, AdLoader adLoader, int spanCount) {
        // A null list becomes an empty one, so getItemCount can always call size.
        this.items = items != null ? items : new ArrayList<>();
        this.feedsById = feedsById;
        this.layout = layout;
        this.spacing = spacing;
        this.adLoader = adLoader;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView feed;
        public final TextView date;
        public final TextView star;
        public final TextView download;
        public final SimpleDraweeView image;

        public ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feed = view.findViewById(R.id.feeditem_feed);
            date = view.findViewById(R.id.feeditem_date);
            star = view.findViewById(R.id.feeditem_star);
            download = view.findViewById(R.id.feeditem_download);
            image = view.findViewById(R.id.feeditem_image);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is always the header, whatever items holds at index 0; later rows are ads when
        // their entry is null.
        if (position == 0) return TYPE_HEADER;
        return getItem(position) == null ? TYPE_AD : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }
        // The header is a plain View fixed at spacing pixels tall. An ad slot is an empty
        // FrameLayout that wraps whatever adLoader puts in it.
        View view = viewType == TYPE_HEADER ? new View(parent.getContext()) : new FrameLayout(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewType == TYPE_HEADER ? spacing : ViewGroup.LayoutParams.WRAP_CONTENT));
        // An anonymous subclass, because ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad rows ask adLoader to fill the slot on each bind; with no loader the slot stays empty.
        if (holder.getItemViewType() == TYPE_AD) {
            if (adLoader != null) adLoader.loadInto((ViewGroup) holder.itemView);
            return;
        }
        // Skips the header, which is neither an ad row nor an ItemHolder.
        if (!(holder instanceof ItemHolder)) return;
        ItemHolder h = (ItemHolder) holder;
        FeedItem item = items.get(position);
        h.title.setText(item.getTitle());
        // Set both ways because views are recycled; a read row must undo an earlier bold.
        h.title.setTypeface(null, item.getIsRead() ? Typeface.NORMAL : Typeface.BOLD);
        // The feed name comes from the id map, not from the item's own feed object. No map, no
        // feed or an unknown id gives an empty label.
        Feed feed = item.getFeed() == null || feedsById == null ? null : feedsById.get(item.getFeed().getFeedId());
        h.feed.setText(feed != null ? feed.getTitle() : null);
        // Relative text such as "5 minutes ago" is measured from the moment of binding and stays
        // until the row is bound again.
        h.date.setText(item.getPubDate() == null ? null : DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()));
        h.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        h.download.setText(downloadText(item));
        // Hidden when downloadText returned "", meaning there is no download state.
        h.download.setVisibility(h.download.length() > 0 ? View.VISIBLE : View.GONE);
        if (item.getImageLink() != null) {
            h.image.setVisibility(View.VISIBLE);
            h.image.setImageURI(Uri.parse(item.getImageLink()));
        } else {
            h.image.setVisibility(View.GONE);
        }
    }

    /** The row's download state: progress while it runs, then its end state. */
    static String downloadText(FeedItem item) {
        // Cases are ExoPlayer Download states; queued and restarting read the same.
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
            case Download.STATE_RESTARTING:
                return "Queued";
            case Download.STATE_DOWNLOADING:
                // Rounded and floored at 0, so 42.6 shows "Downloading 43%" and a negative value
                // shows 0%.
                return "Downloading " + Math.max(0, Math.round(item.PercentDownloaded)) + "%";
            case Download.STATE_STOPPED:
                return "Paused " + Math.max(0, Math.round(item.PercentDownloaded)) + "%";
            case Download.STATE_COMPLETED:
                return "Downloaded";
            case Download.STATE_FAILED:
                return "Download failed";
            default:
                return "";
        }
    }

    public FeedItem getItem(int position) {
        // An out-of-range position gives null, the same as an ad entry, so getItemViewType treats
        // it as an ad row.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        // Announced as an inserted range so existing rows keep their state; 10 rows plus 5 new
        // ones inserts positions 10 to 14.
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void updateItem(FeedItem item) {
        // indexOf relies on FeedItem.equals; an item not in the list is ignored.
        int position = items.indexOf(item);
        if (position >= 0) notifyItemChanged(position);
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            // The int argument makes this remove by index, not by object.
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
