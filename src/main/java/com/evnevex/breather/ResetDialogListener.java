/*
 * Dialog button handler that, for any button pressed, schedules DelayedRefreshRunnable to call
 * requestFirmwareUpgrade on the activity.
 */
package com.evnevex.breather;

import android.content.DialogInterface;
import android.os.Handler;

class ResetDialogListener implements DialogInterface.OnClickListener {
    final DashboardActivity activity;

    ResetDialogListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Run the follow-up action after a one-second delay
        new Handler().postDelayed(new DelayedRefreshRunnable(this), 1000);
    }
}
