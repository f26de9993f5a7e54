/*
 * A receiver that forwards every intent it gets, unfiltered, to one ListRefreshCallback fixed at
 * construction. Which actions arrive depends on the filter it is registered with.
 */
package app.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the sync broadcast (ApplicationContext.syncAction) to a list.
 */
public class SyncBroadcastReceiver extends BroadcastReceiver {
    private final ListRefreshCallback callback;

    public SyncBroadcastReceiver(ListRefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onSyncIntent(intent);
    }
}
