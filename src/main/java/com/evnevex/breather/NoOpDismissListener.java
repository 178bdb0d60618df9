package com.evnevex.breather;

import android.content.DialogInterface;

/**
 * Dismiss listener of the "location refused" dialog; the activity is already closing.
 */
class NoOpDismissListener implements DialogInterface.OnDismissListener {
    private final MainActivity activity;

    NoOpDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
