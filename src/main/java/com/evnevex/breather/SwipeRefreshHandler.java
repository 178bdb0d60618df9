package com.evnevex.breather;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull to refresh: unless a sync runs, the current scan cycle is dropped and a new scan window
 * starts now. The spinner ends either way.
 */
class SwipeRefreshHandler implements SwipeRefreshLayout.OnRefreshListener {
    private final MainActivity activity;

    SwipeRefreshHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        if (!activity.syncRequested)
            activity.startScan();
        activity.swipeRefresh.setRefreshing(false);
    }
}
