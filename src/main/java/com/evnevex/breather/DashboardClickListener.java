package com.evnevex.breather;

import android.view.View;

class DashboardClickListener implements View.OnClickListener {
    final DashboardActivity activity;

    DashboardClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.showUpgradeDialog();
    }
}
