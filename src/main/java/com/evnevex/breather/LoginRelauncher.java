package com.evnevex.breather;

import android.content.Intent;

/**
 * Posted when the server refuses the stored login: opens the login screen and closes the list.
 */
class LoginRelauncher implements Runnable {
    private final ActivityHost host;

    LoginRelauncher(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.activity.startActivity(new Intent(host.activity, LoginActivity.class));
        host.activity.finish();
    }
}
