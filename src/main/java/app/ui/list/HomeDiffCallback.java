package app.ui.list;

import java.util.List;
import java.util.Objects;

import app.feed.HomeData;

/**
 * Home rows are the same row when their ids match (header and footer by their place), and look the
 * same when title, badge and images match.
 */
public class HomeDiffCallback extends ListDiffCallback<HomeData.HomeItem> {
    public HomeDiffCallback(List<HomeData.HomeItem> newItems, List<HomeData.HomeItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeData.HomeItem oldItem = oldItems.get(oldPosition);
        HomeData.HomeItem newItem = newItems.get(newPosition);
        if (oldItem.id == null || newItem.id == null)
            return oldItem.id == null && newItem.id == null && oldItem.isHeader == newItem.isHeader
                    && (oldPosition == 0) == (newPosition == 0);
        return oldItem.id.equals(newItem.id);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeData.HomeItem oldItem = oldItems.get(oldPosition);
        HomeData.HomeItem newItem = newItems.get(newPosition);
        return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.subtitle, newItem.subtitle)
                && Objects.equals(oldItem.images, newItem.images);
    }
}
