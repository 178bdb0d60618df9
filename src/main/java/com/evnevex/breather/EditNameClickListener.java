package com.evnevex.breather;

import android.content.Intent;
import android.view.View;

/**
 * The dashboard's edit icon: opens the naming screen for this breather; the new name comes back
 * under request 1.
 */
class EditNameClickListener implements View.OnClickListener {
    private final DashboardActivity activity;

    EditNameClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, MetadataActivity.class);
        intent.putExtra("BLE_ADDRESS", activity.deviceAddress);
        intent.putExtra("DEVICE_NAME", activity.deviceName);
        activity.startActivityForResult(intent, 1);
    }
}
