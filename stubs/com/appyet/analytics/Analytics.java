package com.appyet.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it keeps the screens reported,
 * in order, and sends them nowhere.
 */
public class Analytics {
    public final List<String> screens = new ArrayList<>();

    public void trackScreen(String screenName) {
        screens.add(screenName);
    }

    public void trackScreen(Enum<?> screenName) {
        trackScreen(screenName.name());
    }
}
