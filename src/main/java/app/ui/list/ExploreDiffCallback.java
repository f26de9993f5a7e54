package app.ui.list;

import java.util.List;
import java.util.Objects;

import app.feed.ExploreData;

/**
 * Explore rows are the same row when type and id match (type and title for rows without an id),
 * and look the same when title, subtitle, images and selection match.
 */
public class ExploreDiffCallback extends ListDiffCallback<ExploreData.ExploreItem> {
    public ExploreDiffCallback(List<ExploreData.ExploreItem> newItems, List<ExploreData.ExploreItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ExploreData.ExploreItem oldItem = oldItems.get(oldPosition);
        ExploreData.ExploreItem newItem = newItems.get(newPosition);
        return Objects.equals(oldItem.type, newItem.type) && (oldItem.id != null || newItem.id != null
                ? Objects.equals(oldItem.id, newItem.id) : Objects.equals(oldItem.title, newItem.title));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreData.ExploreItem oldItem = oldItems.get(oldPosition);
        ExploreData.ExploreItem newItem = newItems.get(newPosition);
        return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.subtitle, newItem.subtitle)
                && Objects.equals(oldItem.images, newItem.images) && oldItem.selected == newItem.selected;
    }
}
