/*
 * Runnable that makes the host activity's adapter rebind the row at one fixed position, with no
 * payload, so the whole row redraws.
 */
package com.evnevex.breather;

class ConnectionStateRunnable implements Runnable
{
    private final ActivityHost host;
    private final int position;

    ConnectionStateRunnable(ActivityHost host,int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public void run()
    {
        host.activity.adapter.notifyItemChanged(position);
    }
}
