/*
 * Opens the reset-log confirmation only after six taps within 4 s.
 */
package com.evnevex.breather;

import android.app.AlertDialog;
import android.view.View;

class ResetLogClickListener implements View.OnClickListener {
    final DashboardActivity activity;

    ResetLogClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Tap 1 clears every pending uiHandler message and posts ResetCounterRunnable for 4000 ms.
        // Taps 2 to 5 only count, and tap 6 resets the count and shows the dialog. If the 4 s pass
        // first, the count returns to 0 and tapping starts over.
        activity.tapCount++;
        if (activity.tapCount == 6) {
            activity.tapCount = 0;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("Reset breather log!");
            alertDialog.setMessage(R.string.reset_breather_log);
            alertDialog.setPositiveButton(android.R.string.ok, new ResetConfirmListener(this));
            alertDialog.setNegativeButton(android.R.string.cancel, null);
            alertDialog.show();
        }
        if (activity.tapCount == 1) {
            activity.uiHandler.removeCallbacksAndMessages(null);
            activity.uiHandler.postDelayed(new ResetCounterRunnable(this), 4000);
        }
    }
}
