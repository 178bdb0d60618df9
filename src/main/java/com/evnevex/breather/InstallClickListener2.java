/*
 * Click handler that starts InstallActivity from the dashboard on every tap and leaves the
 * dashboard activity running.
 */
package com.evnevex.breather;

import android.content.Intent;
import android.view.View;

class InstallClickListener2 implements View.OnClickListener {
    final DashboardActivity activity;

    InstallClickListener2(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.activity, InstallActivity.class);
        this.activity.startActivity(intent);
    }
}
