/*
 * Touch listener that handles nothing: onTouch always returns false, so every event goes on to the
 * view's normal handling. SwipeReleaseListener installs it after a release.
 */
package com.evnevex.breather;

import android.view.MotionEvent;
import android.view.View;

class NoOpTouchListener implements View.OnTouchListener {
    final SwipeReleaseListener owner;

    NoOpTouchListener(SwipeReleaseListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
