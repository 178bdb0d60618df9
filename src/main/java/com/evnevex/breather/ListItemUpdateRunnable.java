package com.evnevex.breather;

import com.evnevex.breather.ble.BreatherSync;

class ListItemUpdateRunnable  implements Runnable
{
    private final ActivityHost host;

    ListItemUpdateRunnable(ActivityHost host) {
        this.host = host;
    }

    /**
     * Refreshes every online row. When auto download is on, it stops scanning and starts syncing
     * only the first item that is online but not yet parsed.
     */
    @Override
    public void run()
    {
        int count = host.activity.adapter.devices.size();
        for (int i = 0; i < count; i++) {
            BreatherSync sync = host.activity.adapter.devices.get(i);
            if (sync.online)
                host.activity.adapter.notifyItemChanged(i);

            if (host.activity.autoDownload && sync.online && !sync.parsed) {
                host.activity.bleManager.stopScan();
                host.activity.syncRequested = true;
                sync.startSync();
                // The break ensures only one sync is started per run. Rows after the synced item
                // are not refreshed in that pass.
                break;
            }
        }
    }
}
