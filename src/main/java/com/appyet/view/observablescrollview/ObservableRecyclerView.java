package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells its callbacks of a drag's start, its scrolling, and which way it went,
 * and gives a row's context menu the row's position.
 */
public class ObservableRecyclerView extends RecyclerView {
    private final ScrollTracker tracker = new ScrollTracker();
    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    /**
     * A row's context menu gets the row's adapter position, as a ListView's does.
     */
    @Override
    public boolean showContextMenuForChild(View row) {
        int position = getChildAdapterPosition(row);
        if (position == NO_POSITION) return false;
        contextMenuInfo = new AdapterView.AdapterContextMenuInfo(row, position, getAdapter().getItemId(position));
        return super.showContextMenuForChild(row);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tracker.onTouchEvent(event, computeVerticalScrollOffset());
        return super.onTouchEvent(event);
    }
}
