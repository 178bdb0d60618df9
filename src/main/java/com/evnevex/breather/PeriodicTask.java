package com.evnevex.breather;

/**
 * MainActivity's poll while it is resumed, once a minute. While no sync runs, uploads that are
 * still pending are tried again, and with auto download on, the list pass of
 * ListItemUpdateRunnable starts the next breather's download. MainActivity.onPause removes every
 * post of it, the first one from onResume included.
 */
class PeriodicTask implements Runnable {
    private final MainActivity activity;

    PeriodicTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.syncRequested) {
            activity.bleManager.refreshAll();
            if (activity.autoDownload) {
                new ListItemUpdateRunnable(new ActivityHost(activity)).run();
                // A scan with auto download on stops at its first advertisement, so a pass that
                // starts no sync opens a new scan window, as pull to refresh does.
                if (!activity.syncRequested)
                    activity.startScan();
            }
        }
        activity.timerHandler.postDelayed(this, 60000);
    }
}
