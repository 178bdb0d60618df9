package com.evnevex.breather;

import com.evnevex.breather.ble.BreatherSync;

class ListItemUpdateRunnable  implements Runnable
{
    private final ActivityHost host;

    ListItemUpdateRunnable(ActivityHost host) {
        this.host = host;
    }

    /**
     * Refreshes every uploaded row. When auto download is on, it stops scanning and starts syncing
     * only the first item that is uploaded but not yet parsed.
     */
    @Override
    public void run()
    {
        int count = host.activity.adapter.items.size();
        for (int i = 0; i < count; i++) {
            BreatherSync sync = host.activity.adapter.items.get(i);
            if (sync.uploaded)
                host.activity.adapter.c(i);

            if (host.activity.autoDownload && sync.uploaded && !sync.parsed) {
                host.activity.bleManager.stop();
                host.activity.syncRequested = true;
                sync.startSync();
                // The break ensures only one sync is started per run. Rows after the synced item
                // are not refreshed in that pass.
                break;
            }
        }
    }
}
