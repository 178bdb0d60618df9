/*
 * OK handler for the reset-log dialog: it waits 1000 ms on a Handler tied to the current thread's
 * Looper, then DelayedReconnectRunnable calls resetLog.
 */
package com.evnevex.breather;

import android.content.DialogInterface;
import android.os.Handler;

class ResetConfirmListener implements DialogInterface.OnClickListener {
    final ResetLogClickListener owner;

    ResetConfirmListener(ResetLogClickListener resetLogClickListener) {
        owner = resetLogClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Handler handler = new Handler();
        // Reset the breather log after a short delay.
        handler.postDelayed(new DelayedReconnectRunnable(this), 1000);
    }
}
