/*
 * Binds a list of FeedItem rows to a RecyclerView. getItemViewType picks the row kind from nulls
 * and position, and onCreateViewHolder inflates the header, an ad spacer from AdHelper, or the
 * lead or item layout. onBindViewHolder fills an article row from the item, its feed's title in
 * feedsById, and the app's playing state. The list is held by reference, so addItems and
 * removeItem change the caller's list and notify the exact range, while setItems swaps the list
 * and redraws everything.
 */
package app.ui.list;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.complete.christian.news.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import app.core.util.DateUtils;

/**
 * The article list's rows. A null entry at index 0 is the header (view type 0) and a null
 * anywhere else an ad spacer (-2); both span the whole row. When a lead layout is given, the first
 * article is shown in it across the row (-1); every other article uses the item layout (1).
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_SPACER = -2;
    public static final int TYPE_LEAD = -1;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private final ApplicationContext context;
    /**
     * Held, not copied; getItemCount treats null as zero rows.
     */
    private List<FeedItem> items;
    /**
     * Maps a feed id to its feed and is used only for the feed title on each row; when it is null
     * every row's feed title is blank.
     */
    private final Hashtable<Long, Feed> feedsById;
    private final int itemLayoutRes;
    /**
     * -1 means there is no lead layout, so position 1 uses the item layout like the rest.
     */
    private final int leadLayoutRes;
    /**
     * Padding in pixels on all four sides of each article row; the header and spacers get none.
     */
    private final int itemSpacing;
    /**
     * In grid mode rows hide the date.
     */
    private final boolean isGrid;
    private final boolean showSummary;
    private final AdHelper adHelper;

    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayoutRes, int leadLayoutRes, int itemSpacing,
                           boolean isGrid, boolean showSummary, String layout, AdHelper adHelper, int firstSpacerPosition) {
        this.context = context;
        this.items = items;
        this.feedsById = feedsById;
        this.itemLayoutRes = itemLayoutRes;
        this.leadLayoutRes = leadLayoutRes;
        this.itemSpacing = itemSpacing;
        this.isGrid = isGrid;
        this.showSummary = showSummary;
        this.adHelper = adHelper;
    }

    /**
     * Null for the header, a spacer, or a position outside the list.
     */
    public FeedItem getItem(int position) {
        // Unlike items.get, an out-of-range position returns null instead of throwing.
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
        // The old size is the first new index: with 20 rows, adding 10 inserts positions 20 to 29.
        // The list must accept addAll.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf uses FeedItem.equals; an item not in the list is ignored.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void refreshItem(FeedItem item) {
        int index = items.indexOf(item);
        // Passing the item as a payload marks a partial change, but with no payload overload here
        // the default binding rebinds the whole row.
        if (index >= 0) notifyItemChanged(index, item);
    }

    /**
     * Images load only while the list is on screen.
     */
    public void setResumed(boolean resumed) {
        if (resumed) Fresco.getImagePipeline().resume();
        else Fresco.getImagePipeline().pause();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only a null at index 0 is the header; any later null, for example at index 5, becomes an
        // ad spacer.
        if (items.get(position) == null) return position == 0 ? TYPE_HEADER : TYPE_SPACER;
        // Position 1 is the first article after the header, so only that row gets the lead layout.
        if (leadLayoutRes != -1 && position == 1) return TYPE_LEAD;
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER)
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.feeditem_header, parent, false)) {
            };
        if (viewType == TYPE_SPACER) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            // The frame spans the full width and takes the ad spacer's height;
            // RecyclerView.LayoutParams are used because the frame is the row itself.
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.addView(adHelper.createSpacerView(frame));
            return new RecyclerView.ViewHolder(frame) {
            };
        }
        // Lead and item rows share ItemViewHolder, so both layouts need the same view ids. Only
        // summaryView is checked for absence on bind.
        View view = inflater.inflate(viewType == TYPE_LEAD ? leadLayoutRes : itemLayoutRes, parent, false);
        view.setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Header and spacer rows hold no data to bind.
        if (item == null) return;
        ItemViewHolder vh = (ItemViewHolder) holder;
        // Play state is recomputed from the application's playing id on every bind, so a rebound
        // row shows the current state; rows that are not playing get 0.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId);
        item.playState = item.isPlaying ? context.playState : 0;

        vh.titleView.setText(item.getTitle());
        // Read articles take the current theme's footer colour, unread ones its title colour.
        int titleColor = item.getIsRead()
                ? (context.themeManager.isDarkTheme() ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : (context.themeManager.isDarkTheme() ? R.color.theme_dark_title : R.color.theme_light_title);
        vh.titleView.setTextColor(context.getResources().getColor(titleColor));

        // A row whose feed is unknown shows an empty feed name, not one left over from a recycled
        // view.
        Feed feed = item.getFeed() == null || feedsById == null ? null : feedsById.get(item.getFeed().getFeedId());
        vh.feedView.setText(feed != null ? feed.getTitle() : "");
        if (item.getPubDate() != null && !isGrid) {
            vh.dateView.setText(DateUtils.formatDate(context, item.getPubDate(), TimeZone.getDefault()));
            vh.dateView.setVisibility(View.VISIBLE);
        } else {
            vh.dateView.setVisibility(View.GONE);
        }
        if (vh.summaryView != null) {
            // The description is HTML: fromHtml strips the tags and trim drops surrounding
            // whitespace before the text is shown.
            boolean summary = showSummary && !TextUtils.isEmpty(item.getDescription());
            vh.summaryView.setText(summary ? Html.fromHtml(item.getDescription()).toString().trim() : "");
            vh.summaryView.setVisibility(summary ? View.VISIBLE : View.GONE);
        }
        vh.starView.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        String state = mediaState(item);
        vh.stateView.setText(state);
        // A null from mediaState hides the label.
        vh.stateView.setVisibility(state == null ? View.GONE : View.VISIBLE);

        // Articles without an image get a placeholder URI built from the title.
        String image = !TextUtils.isEmpty(item.getImageLink()) ? item.getImageLink() : context.getPlaceholderImageUri(item.getTitle());
        // The tag records the URI last set on this recycled view, so rebinding the same row does
        // not restart the image load.
        if (!Objects.equals(vh.imageView.getTag(), image)) {
            vh.imageView.setTag(image);
            vh.imageView.setImageURI(Uri.parse(image));
        }
    }

    /**
     * What the row says of its media: playing, the download's state, or played.
     */
    private String mediaState(FeedItem item) {
        // Playing wins over any download state: an item that is both downloading and playing shows
        // only playing.
        if (item.isPlaying) return context.getString(R.string.state_playing);
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return context.getString(R.string.state_queued);
            case Download.STATE_DOWNLOADING:
                // PercentDownloaded is rounded to a whole number for the format string, so 42.6
                // shows as 43.
                return context.getString(R.string.state_downloading, Math.round(item.PercentDownloaded));
            case Download.STATE_STOPPED:
                return context.getString(R.string.state_paused);
            case Download.STATE_COMPLETED:
                return context.getString(R.string.state_downloaded);
            case Download.STATE_FAILED:
                return context.getString(R.string.state_failed);
        }
        // With no matching download state, an enclosure counts as played when its saved position
        // is above 0 and equals the duration, or when no duration is known. Position 120 of 120
        // shows played, while 60 of 120 shows nothing.
        Integer position = item.getEnclosureCurrentPosition();
        if (item.getEnclosureLink() != null && position != null && position > 0
                && (position.equals(item.getEnclosureDuration()) || item.getEnclosureDuration() == null))
            return context.getString(R.string.state_played);
        return null;
    }

    /**
     * Looks up the row's views once per holder, so binds do not search the layout again.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView feedView;
        public final TextView dateView;
        public final TextView summaryView;
        public final TextView stateView;
        public final ImageView starView;
        public final SimpleDraweeView imageView;

        public ItemViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.feeditem_title);
            feedView = view.findViewById(R.id.feeditem_feed);
            dateView = view.findViewById(R.id.feeditem_date);
            summaryView = view.findViewById(R.id.feeditem_summary);
            stateView = view.findViewById(R.id.feeditem_state);
            starView = view.findViewById(R.id.feeditem_star);
            imageView = view.findViewById(R.id.feeditem_image);
        }
    }
}
