/*
 * Click handler that starts InfoActivity from the dashboard each time the view is tapped; the
 * dashboard itself is not finished.
 */
package com.evnevex.breather;

import android.content.Intent;
import android.view.View;

class InfoClickListener implements View.OnClickListener {
    final DashboardActivity activity;

    InfoClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.activity, InfoActivity.class);
        this.activity.startActivity(intent);
    }
}
