/*
 * Click handler that opens a new DashboardOptionsDialog over the dashboard each time the bound
 * view is tapped.
 */
package com.evnevex.breather;

import android.view.View;

class DashboardHelpClickListener implements View.OnClickListener {
    final DashboardActivity activity;

    DashboardHelpClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new DashboardOptionsDialog(this.activity).show();
    }
}
