package com.evnevex.breather;

import android.view.View;

/**
 * Shows the airflow explanation in the dashboard's message dialog when clicked.
 */
class Info2ClickListener implements View.OnClickListener {
    private final DashboardActivity activity;

    Info2ClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showMessageDialog(R.string.airflow_str);
    }
}
