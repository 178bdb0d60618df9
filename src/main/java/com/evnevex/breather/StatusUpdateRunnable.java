/*
 * Notifies a change to one row with the payload "STATUS", so the adapter can rebind only that part
 * instead of the whole row.
 */
package com.evnevex.breather;

class StatusUpdateRunnable implements Runnable
{
    private final ActivityHost host;
    private final int position;

    StatusUpdateRunnable(ActivityHost host,int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public void run() {
        host.activity.adapter.notifyItemChanged(position,"STATUS");
    }
}
