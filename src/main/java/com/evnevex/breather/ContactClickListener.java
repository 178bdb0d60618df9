/*
 * Shows a new DashboardOptionsDialog on each click; its constructor casts MainActivity to
 * ContactActions.
 */
package com.evnevex.breather;

import android.view.View;

class ContactClickListener implements View.OnClickListener {
    final MainActivity activity;

    ContactClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        DashboardOptionsDialog dialog = new DashboardOptionsDialog(activity);
        dialog.show();
    }
}
