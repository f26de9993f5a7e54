package com.appyet.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Views that float over the lists and follow the toolbar: they slide out below the screen when it
 * hides and come back when it shows.
 */
public class FloatingViews {
    private final List<View> views = new ArrayList<>();

    public void add(View view) {
        views.add(view);
    }

    public void hide() {
        for (View view : views) view.animate().translationY(view.getHeight()).start();
    }

    public void show() {
        for (View view : views) view.animate().translationY(0).start();
    }
}
