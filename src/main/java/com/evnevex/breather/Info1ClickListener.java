package com.evnevex.breather;

import android.view.View;

/**
 * Shows the breather life explanation in the dashboard's message dialog when clicked.
 */
class Info1ClickListener implements View.OnClickListener {
    private final DashboardActivity activity;

    Info1ClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showMessageDialog(R.string.breather_life_str);
    }
}
