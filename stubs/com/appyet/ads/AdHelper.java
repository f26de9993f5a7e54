package com.appyet.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.complete.christian.news.R;

/**
 * Stand-in for the ad network's SDK, which is not rebuilt here: a spacer row shows a plain
 * placeholder box, and user actions (which the SDK would count towards interstitials) are only
 * counted.
 */
public class AdHelper {
    public int userActions;

    public View createSpacerView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.feeditem_spacer, parent, false);
    }

    public void onUserAction() {
        userActions++;
    }
}
