/*
 * Feeds a RecyclerView with local media entries, where each item's numeric type picks a header row
 * (0) or a media row (any other value). Media rows show the title and a formatted duration. Their
 * image is tried in order from the local file, an optional thumbnail URL and a placeholder
 * supplied by the application context, using Fresco's first-available loading. When an image
 * loads, the file's URI is saved through CacheUtils if it is not already cached.
 */
package app.ui.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.complete.christian.news.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.util.DateUtils;
import app.core.util.CacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    public final int itemLayoutRes;
    public final ResizeOptions resizeOptions;

    public MediaStoreListAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutRes) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        // Fixed 200 by 200 pixel cap on decoded images, not scaled by screen density.
        resizeOptions = new ResizeOptions(200, 200);
    }

    /**
     * Returns null rather than throwing when there is no list, but a bad position still throws.
     */
    public MediaStoreItem getItem(int i) {
        if (items == null)
            return null;
        return items.get(i);
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        MediaStoreItem item = items.get(position);
        return item.type;
    }

    public static class MediaItemViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public SimpleDraweeView imageView;
        public TextView durationView;

        public MediaItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.media_file_name);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.media_file_image);
            durationView = (TextView) itemView.findViewById(R.id.media_folder_duration);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // The header layout must contain R.id.group_ba_title.
            titleView = itemView.findViewById(R.id.group_ba_title);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses getItemViewType so the cast matches the holder that was built for this position.
        if (getItemViewType(position) == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.titleView.setText(items.get(position).title);
        } else {
            MediaItemViewHolder vh = (MediaItemViewHolder) holder;

            MediaStoreItem item = items.get(position);
            // A null item hides the name and duration, so a recycled holder shows no leftover
            // text.
            if (item != null) {
                vh.nameView.setText(item.title);
                vh.nameView.setVisibility(View.VISIBLE);
                vh.durationView.setText(DateUtils.format(item.duration));
                vh.durationView.setVisibility(View.VISIBLE);
            } else {
                vh.nameView.setVisibility(View.GONE);
                vh.durationView.setVisibility(View.GONE);
            }

            if (vh.nameView != null) {
                // Text colors are set on every bind, so recycled holders pick up the current
                // theme.
                if (context.themeManager.isDarkTheme()) {
                    vh.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    vh.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    vh.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    vh.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> requests = new ArrayList<ImageRequest>();
            // Request order is preference order: the local file, then a non-empty thumbnail URL,
            // then the title's placeholder. An item with no thumbnail URL gives two requests, and
            // one with a thumbnail URL gives three.
            File imgfile = new File(items.get(position).path);
            final Uri uri = Uri.fromFile(imgfile);
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
            builder.setResizeOptions(resizeOptions);
            requests.add(builder.build());

            if (!TextUtils.isEmpty(item.thumbnailUrl)) {
                builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl));
                builder.setResizeOptions(resizeOptions);
                requests.add(builder.build());
            }

            builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getPlaceholderImageUri(item.title)));
            builder.setResizeOptions(resizeOptions);
            requests.add(builder.build());

            ImageRequest[] requestArray = requests.toArray(new ImageRequest[requests.size()]);

            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder = controllerBuilder.setFirstAvailableImageRequests(requestArray, false);
            controllerBuilder = controllerBuilder.setAutoPlayAnimations(false);
            controllerBuilder = controllerBuilder.setOldController(vh.imageView.getController());
            // The listener captures the file URI, so on load it always checks and saves the local
            // file's URI under the CacheUtils.keyOf key, whichever request was displayed.
            controllerBuilder = controllerBuilder.setImageOriginListener(new ImageOriginListener() {
                @Override
                public void onImageLoaded(String id, int imageWidth, boolean isMultiImage, String defaultImageUri) {
                    if (!CacheUtils.isCached(uri))
                        CacheUtils.save(CacheUtils.keyOf(uri.toString()), uri.toString());
                }
            });

            DraweeController controller = controllerBuilder.build();
            vh.imageView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) { // header
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);

            HeaderViewHolder vh = new HeaderViewHolder(view);
            // The header tag is tinted with the primary color only here at inflation, not on bind.
            view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());

            return vh;
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutRes, parent, false);
            // Every non-zero type shares itemLayoutRes, which must contain the three ids that
            // MediaItemViewHolder looks up.
            return new MediaItemViewHolder(view);
        }
    }
}
