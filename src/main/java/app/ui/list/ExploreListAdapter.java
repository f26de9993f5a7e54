/*
 * Feeds a RecyclerView with explore rows of four kinds (header, group title, search box and
 * regular item), chosen from each item's type string. getItemViewType maps the type string to a
 * number, and onCreateViewHolder inflates the matching layout and holder for that number.
 * onBindViewHolder then checks the same strings again to fill the holder, so all three must stay
 * in step. The item list is shared with the caller: setItems diffs against it and refills the same
 * list object, and refreshItem rebinds one row found by equality. Regular rows get a badge and a
 * thumbnail that Fresco loads from the item's image URLs.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.complete.christian.news.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.feed.ExploreData;

import app.core.util.ErrorLogger;
import app.core.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<ExploreData.ExploreItem> items;
    public int itemLayoutRes;
    public ResizeOptions resizeOptions;
    public int textSize;

    public ExploreListAdapter(ApplicationContext context, ExploreData data, List<ExploreData.ExploreItem> items, int itemLayoutRes) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        // 150 dp converted to pixels for this screen. Every thumbnail request is resized to at
        // most this square, so decoded bitmaps stay small.
        int thumbSize = DimensionUtils.dpToPx(context, 150);
        this.resizeOptions = new ResizeOptions(thumbSize, thumbSize);
        this.textSize = 13;
        // The compound assignment narrows back to int, so on tablets 13 * 1.2 = 15.6 is stored as
        // 15 dip.
        if (context.getResources().getBoolean(R.bool.is_tablet))
            this.textSize *= 1.2f;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    public ExploreData.ExploreItem getItem(int i) {
        return items.get(i);
    }

    public List<ExploreData.ExploreItem> getItems() {
        return items;
    }

    /**
     * Finds the row by equals, so the item must match an element already in the list. The item is
     * passed as payload, but only the two-argument onBindViewHolder is overridden, so the row is
     * fully rebound. A null item, a null list or an item that is not present does nothing.
     */
    public void refreshItem(ExploreData.ExploreItem item) {
        if (items != null && item != null) {
            int k = items.indexOf(item);
            if (k >= 0)
                notifyItemChanged(k, item);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any items exist.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // These numbers must match onCreateViewHolder: _HEADER is 0, _GROUP is 2 and _SEARCH is 3.
        // Anything else, including a null type, is 1 for a regular item.
        ExploreData.ExploreItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER"))
            return 0;
        else if (item.type != null && item.type.equals("_GROUP"))
            return 2;
        else if (item.type != null && item.type.equals("_SEARCH"))
            return 3;
        else
            return 1;
    }

    /**
     * Header rows carry no data, so the holder keeps only the inflated view.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEditText;

        public SearchViewHolder(View itemView) {
            super(itemView);
            // The search layout must contain R.id.search_edittext as a ClearableEditText, or the
            // cast fails when the holder is built.
            searchEditText = (ClearableEditText) itemView.findViewById(R.id.search_edittext);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }


    /**
     * Views are looked up once per inflated row. The layout passed as itemLayoutRes must contain
     * these ids, because binding uses titleView, rootLayout, thumbView and badgeView without
     * checks.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public RelativeLayout rootLayout;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public t.a.a.a badgeView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            cardView = (MaterialCardView) itemView.findViewById(R.id.card_view);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);
            // Init badge
            t.a.a.e_2 badge = new t.a.a.e_2(itemView.getContext());
            badge.z(0, true);
            badge.h(17, true);
            badge.a(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.d(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            badge.g(false);
            badge.f(0, 0, true);
            // thumbWrap is handed to the badge here, so its lookup above must stay before this
            // call.
            badge.b(thumbWrap);
            badgeView = badge;
            // These repeat the resource colors passed a few lines above. onCreateViewHolder then
            // passes theme-manager colors to the same two methods, and those calls come last.
            badgeView.a(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeView.d(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public void setItems(List<ExploreData.ExploreItem> newItems) {
        // Computes the difference against the current contents and dispatches the change events,
        // then clears and refills the same list object. Anything else holding that list sees the
        // new contents, and items must be non-null or clear throws.
        DiffUtil.calculateDiff(new ExploreDiffCallback(newItems, this.items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the same type strings as getItemViewType, so each cast below matches the
        // holder that onCreateViewHolder built for this position.
        final ExploreData.ExploreItem item = items.get(position);
        // Header rows have nothing to bind.
        if (item.type != null && item.type.equals("_HEADER")) {

        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder vh = (GroupViewHolder) holder;
            vh.titleView.setText(item.title);
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder searchHolder = (SearchViewHolder) holder;
            // The clear icon goes on the left in right-to-left layouts and on the right otherwise.
            // It is set on every bind because holders are reused.
            if (context.isRtl())
                searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
            else
                searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);

            // On the keyboard's search action, the soft keyboard is hidden and the event is
            // consumed by returning true. Any other action returns false so default handling runs.
            // Each bind replaces the previous listener.
            searchHolder.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(searchHolder.searchEditText.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            searchHolder.searchEditText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {

                }
            });

        } else {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            itemHolder.titleView.setText(item.title);
            // Title color, size and weight are set at bind time, so the color follows the theme
            // current when the row is bound.
            if (context.themeManager.isDarkTheme())
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            else
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet))
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);

            // A null subtitle goes through e(false) and a non-null one through c. The selection
            // block below calls c again in both cases, so its value is the one passed last.
            if (item.subtitle == null) {
                itemHolder.badgeView.e(false);
            } else {
                itemHolder.badgeView.c(item.subtitle);
            }
            // Both branches set the badge value and the row background, so a recycled holder never
            // keeps the previous row's selection. Example: a selected row with subtitle "3" passes
            // "√". Once unselected it passes "3", and with a null subtitle it passes an empty
            // string.
            if (item.selected) {
                itemHolder.badgeView.c("√");
                itemHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                // An unselected row shows its subtitle again in place of the check mark.
                itemHolder.badgeView.c(item.subtitle == null ? "" : item.subtitle);
                itemHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Each URL becomes one resized, non-progressive request. A URL that throws while
            // parsing or building is logged and skipped, so two URLs with one failing give a
            // one-element array.
            List<ImageRequest> requests = new ArrayList<ImageRequest>();
            if (item.images != null && item.images.size() > 0) {
                for (String img : item.images) {
                    try {
                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(img));
                        builder.setProgressiveRenderingEnabled(false);
                        builder.setResizeOptions(resizeOptions);
                        ImageRequest request = builder.build();
                        requests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] requestArray = requests.toArray(new ImageRequest[requests.size()]);

            if (requestArray.length > 0) {
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                // Fresco displays the first request in the array that can be loaded, so URL order
                // is preference order. With false, no cache-only pass over the requests is made
                // first.
                controllerBuilder = controllerBuilder.setFirstAvailableImageRequests(requestArray, false);
                controllerBuilder = controllerBuilder.setAutoPlayAnimations(false);
                // Passing the recycled view's current controller lets Fresco reuse it rather than
                // start from scratch.
                controllerBuilder = controllerBuilder.setOldController(itemHolder.thumbView.getController());
                DraweeController controller = controllerBuilder.build();
                itemHolder.thumbView.setController(controller);
                itemHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                // With no usable URL, GONE removes the thumbnail from the layout, so it takes no
                // space.
                itemHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType. Header, group and search layouts are fixed, while
        // regular rows use itemLayoutRes.
        if (viewType == 0) { // header
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);

            return new HeaderViewHolder(view);
        } else if (viewType == 2) { // group
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);

            GroupViewHolder vh = new GroupViewHolder(view);
            // The group tag is tinted with the theme's primary color only here at inflation, not
            // on bind, so a later theme change reaches only newly created holders.
            view.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return vh;
        } else if (viewType == 3) { // search
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(view);
        } else { // regular items
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutRes, parent, false);

            ItemViewHolder vh = new ItemViewHolder(view);

            // These theme-manager colors go to d and a after the constructor's resource colors, so
            // they are the last values those methods receive.
            vh.badgeView.d(context.themeManager.getBadgeBackgroundColor());
            vh.badgeView.a(context.themeManager.getBadgeTextColor());

            return vh;
        }
    }

}
