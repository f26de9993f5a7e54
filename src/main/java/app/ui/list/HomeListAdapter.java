/*
 * Feeds a RecyclerView with home rows that are either header/footer slots or regular items with a
 * title, badge and thumbnail, chosen by each item's isHeader flag. onCreateViewHolder picks the
 * header layout from showTabBar. For regular holders it applies the theme's badge colors and the
 * thumbnail rounding once, at creation. onBindViewHolder fills only regular rows. The item list is
 * shared with the caller and changed in place by removeItem and setItems, which also send the
 * matching change notifications.
 */
package app.ui.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.complete.christian.news.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.feed.HomeData;

import app.core.util.ErrorLogger;
import app.core.util.CacheUtils;
import app.core.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<HomeData.HomeItem> items;
    public int itemLayoutRes;
    public boolean showTabBar;
    public ResizeOptions resizeOptions;
    public int textSize;

    public HomeListAdapter(ApplicationContext context, List<HomeData.HomeItem> items, int itemLayoutRes, boolean showTabBar) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.showTabBar = showTabBar;
        // 144 dp in pixels. Thumbnails are decoded no larger than this square.
        int thumbSize = DimensionUtils.dpToPx(context, 144);
        this.resizeOptions = new ResizeOptions(thumbSize, thumbSize);
        this.textSize = 13;
        // The compound assignment narrows 13 * 1.2 = 15.6 back to 15.
        if (context.getResources().getBoolean(R.bool.is_tablet))
            this.textSize *= 1.2f;
    }

    public HomeData.HomeItem getItem(int i) {
        return items.get(i);
    }

    /**
     * Removes the item by equals and notifies the removal. The range change that follows rebinds
     * every row after the gap. Example: with 5 rows, removing index 1 leaves 4 rows and rebinds
     * positions 1 to 3. A null item, a null list or an absent item does nothing.
     */
    public void removeItem(HomeData.HomeItem item) {
        if (items != null && item != null) {
            int k = items.indexOf(item);
            if (k >= 0) {
                items.remove(k);
                notifyItemRemoved(k);
                notifyItemRangeChanged(k, items.size() - k);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Items with a null id get fixed ids at the ends: -1 at position 0 and -2 at the last
        // position. The first check wins, so a one-item list with a null id gets -1. Every other
        // case returns the item's own id.
        if (position == 0 && items.get(position).id == null)
            return -1;
        if (position == items.size() - 1 && items.get(position).id == null)
            return -2;
        return items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        HomeData.HomeItem item = items.get(position);
        // There are only two kinds, 0 for header and 1 for regular, and onCreateViewHolder
        // branches on the same values.
        if (item.isHeader)
            return 0;
        else
            return 1;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public t.a.a.a badgeView;

        /**
         * Every layout given as itemLayoutRes must contain these ids, because binding uses
         * titleView and thumbView, and the badge uses thumbWrap, without checks.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            cardView = (MaterialCardView) itemView.findViewById(R.id.card_view);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);

            // Init badge
            t.a.a.e_2 badge = new t.a.a.e_2(itemView.getContext());
            badge.g(false);
            badge.f(0, 0, true);
            badge.b(thumbWrap);
            // Badge colors are not set here. onCreateViewHolder passes them right after
            // constructing the holder.
            badgeView = badge;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HomeData.HomeItem item = items.get(position);
        // Header rows bind nothing, because their layout is fixed at creation.
        if (!item.isHeader) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.titleView.setText(item.title);
            if (context.themeManager.isDarkTheme())
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            else
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet))
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);

            // A null subtitle goes through e(false) and a non-null one through c. There is no
            // selection state in these rows.
            if (item.subtitle == null) {
                itemHolder.badgeView.e(false);
            } else {
                itemHolder.badgeView.c(item.subtitle);
            }

            List<ImageRequest> cachedRequests = new ArrayList<ImageRequest>();
            List<ImageRequest> requests = new ArrayList<ImageRequest>();
            // URLs that throw while parsing or building are logged and skipped, and the remaining
            // requests keep their order.
            if (!item.isHeader && item.images != null && item.images.size() > 0) {
                for (String img : item.images) {
                    try {
                        Uri uri = Uri.parse(img);
                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
                        builder.setProgressiveRenderingEnabled(false);
                        builder.setResizeOptions(resizeOptions);
                        ImageRequest request = builder.build();
                        requests.add(request);
                        if (CacheUtils.isCached(uri))
                            cachedRequests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] requestArray = requests.toArray(new ImageRequest[requests.size()]);

            if (item.isHeader) {
                itemHolder.thumbView.setVisibility(View.GONE);
            } else if (requestArray.length > 0) {
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                // Fresco displays the first request in the array that can be loaded. With false,
                // no cache-only pass is made first.
                controllerBuilder = controllerBuilder.setFirstAvailableImageRequests(requestArray, false);
                controllerBuilder = controllerBuilder.setAutoPlayAnimations(false);
                // Passing the recycled view's current controller lets Fresco reuse it.
                controllerBuilder = controllerBuilder.setOldController(itemHolder.thumbView.getController());
                DraweeController controller = controllerBuilder.build();
                itemHolder.thumbView.setController(controller);
                itemHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                // With no usable URL, the thumbnail is hidden and its space freed.
                itemHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    public void setItems(List<HomeData.HomeItem> newItems) {
        // The diff runs against the current contents and its events are dispatched, then the same
        // list object is cleared and refilled. items must therefore be non-null.
        DiffUtil.calculateDiff(new HomeDiffCallback(newItems, this.items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {

            // showTabBar is read when the holder is created, so changing the field later affects
            // only new header holders.
            if (showTabBar) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer, parent, false);

                return new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer_notabbar, parent, false);

                return new HeaderViewHolder(view);
            }
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutRes, parent, false);

            ItemViewHolder vh = new ItemViewHolder(view);

            vh.badgeView.d(context.themeManager.getBadgeBackgroundColor());
            vh.badgeView.a(context.themeManager.getBadgeTextColor());

            // Layout type 1 gives circular thumbnails, and any other value gives 10 dp corners.
            // Fresco paints the overlay color over the corners, so it is chosen to match the
            // surface behind the image: the dark main background in dark theme, the light card
            // background otherwise.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0);
            if (context.preferences.getLayoutType() == 1)
                roundingParams.setRoundAsCircle(true);
            else
                roundingParams.setCornersRadius(DimensionUtils.dpToPx(context, 10));

            if (context.themeManager.isDarkTheme())
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            else
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));

            // Rounding is set once per holder, so a later change of layout type or theme reaches
            // only newly created holders.
            vh.thumbView.getHierarchy().setRoundingParams(roundingParams);

            return vh;
        }
    }
}
