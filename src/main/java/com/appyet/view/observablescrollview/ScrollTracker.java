/*
 * Records the scroll offset at a touch's down, reports each move with the current offset, and at
 * up or cancel compares the final offset with the one recorded at the down to report the
 * direction. It does nothing while no callbacks are set.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/**
 * Turns a scrolling view's touch events and scroll offsets into ObservableScrollViewCallbacks calls.
 */
class ScrollTracker {
    ObservableScrollViewCallbacks callbacks;
    private int startScrollY;
    private boolean firstScroll;

    void onTouchEvent(MotionEvent event, int scrollY) {
        if (callbacks == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startScrollY = scrollY;
                firstScroll = true;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                callbacks.onScrollChanged(scrollY, firstScroll, true);
                // Only the first move after a down is flagged as the first scroll.
                firstScroll = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // E.g. start 100 and end 250 give UP, end 40 gives DOWN, and end 100 gives STOP.
                callbacks.onUpOrCancelMotionEvent(scrollY > startScrollY ? ScrollState.UP
                        : scrollY < startScrollY ? ScrollState.DOWN : ScrollState.STOP);
                break;
        }
    }
}
