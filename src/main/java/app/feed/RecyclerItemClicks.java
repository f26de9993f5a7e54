/*
 * Attaches click and long-click listeners to each row view as it is attached to the RecyclerView,
 * and reports the row's adapter position to whichever listener is set when the tap happens. addTo
 * returns the instance stored in the view's tag under recycler_item_clicks, or creates one, so
 * repeated calls share a single instance. Setting a listener replaces the previous one.
 */
package app.feed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.complete.christian.news.R;

/**
 * Row taps and long presses for a RecyclerView; one instance per view, kept in its tag.
 */
public class RecyclerItemClicks {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView parent, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView parent, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private RecyclerItemClicks(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The instance is stored before any row attaches, so every later addTo finds it.
        recyclerView.setTag(R.id.recycler_item_clicks, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Listeners are set again on every attach, so recycled row views always call this
                // instance. The listener field is read at tap time, so it can be set after rows
                // already appear.
                view.setOnClickListener(v -> {
                    if (clickListener != null)
                        clickListener.onItemClicked(RecyclerItemClicks.this.recyclerView, position(v), v);
                });
                // With no long-click listener the press is not consumed, because false is
                // returned.
                view.setOnLongClickListener(v -> longClickListener != null
                        && longClickListener.onItemLongClicked(RecyclerItemClicks.this.recyclerView, position(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    private int position(View view) {
        // Returns NO_POSITION (-1) when the row has no adapter position, for example while the
        // data is changing; listeners receive that value as it is.
        return recyclerView.getChildAdapterPosition(view);
    }

    public static RecyclerItemClicks addTo(RecyclerView view) {
        RecyclerItemClicks clicks = (RecyclerItemClicks) view.getTag(R.id.recycler_item_clicks);
        return clicks != null ? clicks : new RecyclerItemClicks(view);
    }

    public RecyclerItemClicks setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public RecyclerItemClicks setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
