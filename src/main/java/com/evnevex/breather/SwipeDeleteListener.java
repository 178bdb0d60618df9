/*
 * On a right swipe, deletes a device's stored data and its list entry; the swipe is ignored while
 * activity.syncRequested is true.
 */
package com.evnevex.breather;

class SwipeDeleteListener extends SwipeActionListener {
    final MainActivity activity;

    SwipeDeleteListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRightSwipe(int i) {
        if (!activity.syncRequested) {
            // Runs while position i still holds the swiped device; after the removal below, i
            // holds the next device, if any.
            activity.deleteDeviceData(i);
            activity.adapter.devices.remove(i);
            activity.adapter.notifyItemRemoved(i);
            activity.adapter.notifyItemRangeChanged(i, activity.adapter.getItemCount());
        }
    }
}
