/*
 * Stand-in for Fabric, the crash-reporting service's entry point, which can't be had here.
 * Starting it with its kits does nothing, so the app runs without crash reporting.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
