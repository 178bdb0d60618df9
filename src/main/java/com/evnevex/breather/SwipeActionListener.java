package com.evnevex.breather;

/**
 * Default swipe callbacks. The left swipe does nothing, and the right swipe throws unless a
 * subclass overrides it.
 */
public class SwipeActionListener {
    // Right-to-left swipe action
    public void onRightSwipe(int i) {
        // throw null raises a NullPointerException.
        throw null;
    }

    // Left-to-right swipe action
    public void onLeftSwipe(int i) {}
}
