/*
 * Passes the clicked view itself, not a list position, to the adapter's toggleSync.
 */
package com.evnevex.breather;

import android.view.View;

class SyncButtonClickListener implements View.OnClickListener {
    final MainActivity.DeviceListAdapter owner;

    SyncButtonClickListener(MainActivity.DeviceListAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.toggleSync(view);
    }
}
