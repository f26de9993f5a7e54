package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks of a drag's start, its scrolling, and which way it went.
 */
public class ObservableListView extends ListView {
    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tracker.onTouchEvent(event, computeVerticalScrollOffset());
        return super.onTouchEvent(event);
    }
}
