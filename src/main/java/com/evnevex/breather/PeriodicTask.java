package com.evnevex.breather;

import android.os.SystemClock;

/**
 * MainActivity's poll while it is resumed, once a minute: uploads that are still pending are tried
 * again, and with auto download on and no sync running, the list pass of ListItemUpdateRunnable
 * starts the next breather's download. It posts itself with itself as the token, which is what
 * MainActivity.onPause removes.
 */
class PeriodicTask implements Runnable {
    private final MainActivity activity;

    PeriodicTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.bleManager.refreshAll();
        if (activity.autoDownload && !activity.syncRequested)
            new ListItemUpdateRunnable(new ActivityHost(activity)).run();
        activity.timerHandler.postAtTime(this, this, SystemClock.uptimeMillis() + 60000);
    }
}
