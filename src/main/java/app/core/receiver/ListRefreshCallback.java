/*
 * Two list hooks; SyncBroadcastReceiver passes each broadcast intent to onSyncIntent.
 */
package app.core.receiver;

import android.content.Intent;

public interface ListRefreshCallback {
    void onActivityRefresh();

    void onSyncIntent(Intent intent);
}
