package app.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * A DiffUtil callback over two lists of rows: the new rows first, the current ones second.
 */
public abstract class ListDiffCallback<T> extends DiffUtil.Callback {
    protected final List<T> newItems;
    protected final List<T> oldItems;

    protected ListDiffCallback(List<T> newItems, List<T> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }
}
