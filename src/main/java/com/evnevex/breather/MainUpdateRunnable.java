/*
 * Runnable that calls the host activity's openMetadata with the device address it was built with.
 */
package com.evnevex.breather;

class MainUpdateRunnable implements Runnable
{
    private final ActivityHost host;
    private final String address;

    MainUpdateRunnable(ActivityHost host,String address) {
        this.host = host;
        this.address = address;
    }

    @Override
    public void run() {
        host.activity.openMetadata(this.address);
    }
}
