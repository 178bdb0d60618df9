/*
 * Receives the app's broadcasts and turns each known action into work on MainActivity. List,
 * status and name updates become Runnables run on the UI thread. A finished download is applied
 * directly, then a UI refresh is posted and scanning restarts. Logging out posts LoginRelauncher,
 * and any other action is ignored.
 */
package com.evnevex.breather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ActivityHost extends BroadcastReceiver {
    final MainActivity activity;

    ActivityHost(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Runnable r;
        if (action.equals("com.evnevex.breather.LIST_UPDATE")) {
            // An address that is not in the device list gives a negative index, and the broadcast
            // is dropped; STATUS_UPDATE below does the same.
            int i = activity.indexOfDevice(intent.getStringExtra("breather_address"));
            if (i < 0) return;
            r = new ConnectionStateRunnable(this, i);
        } else if (action.equals("com.evnevex.breather.STATUS_UPDATE")) {
            int i = activity.indexOfDevice(intent.getStringExtra("breather_address"));
            if (i < 0) return;
            r = new StatusUpdateRunnable(this, i);
        } else if (action.equals("action_force_name_update")) {
            // There is no index lookup here: the raw address goes to MainUpdateRunnable even if no
            // listed device matches it.
            String address = intent.getStringExtra("breather_address");
            r = new MainUpdateRunnable(this, address);
        } else {
            if (action.equals("com.evnevex.breather.DOWNLOAD_FINISHED")) {
                int i = activity.indexOfDevice(intent.getStringExtra("breather_address"));
                // Falls back to 0 when the extra is absent.
                int index = intent.getIntExtra("last_index", 0);
                Log.i(MainActivity.TAG, "DOWNLOAD_FINISHED: position " + i);
                if (i >= 0) {
                    activity.adapter.devices.get(i).updateDownloadIndex(index);
                }
                // Sync flags are cleared even when the address is unknown (i < 0), so a finished
                // download always ends the sync state before scanning resumes.
                activity.syncRequested = false;
                activity.syncingAddress = null;
                activity.runOnUiThread(new ListItemUpdateRunnable(this));
                activity.bleManager.startScan();
            } else if (action.equals("com.evnevex.breather.LOG_OUT")) {
                activity.runOnUiThread(new LoginRelauncher(this));
            }
            return;
        }
        activity.runOnUiThread(r);
    }
}
