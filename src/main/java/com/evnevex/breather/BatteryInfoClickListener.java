/*
 * Shows the battery explanation string in the dashboard's message dialog when clicked.
 */
package com.evnevex.breather;

import android.view.View;

class BatteryInfoClickListener implements View.OnClickListener {
    final DashboardActivity activity;

    BatteryInfoClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.showMessageDialog(R.string.battery_str);
    }
}
