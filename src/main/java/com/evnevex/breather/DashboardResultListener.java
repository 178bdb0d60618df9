/*
 * Click handler that closes the dashboard and tells the calling screen whether the device name was
 * edited.
 */
package com.evnevex.breather;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class DashboardResultListener implements View.OnClickListener {
    final DashboardActivity activity;

    DashboardResultListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Only when nameChanged is set does the caller get RESULT_OK with the device address and
        // "action_update_name". Otherwise it gets RESULT_CANCELED with an empty intent.
        if (this.activity.nameChanged) {
            intent.putExtra("breather_address", this.activity.deviceAddress);
            intent.putExtra("dashboard_action", "action_update_name");
            this.activity.setResult(Activity.RESULT_OK, intent);
        } else {
            this.activity.setResult(Activity.RESULT_CANCELED, intent);
        }
        this.activity.finish();
    }
}
