/*
 * Stand-in for the Crashlytics crash-reporting kit, which can't be had here. It only stands for
 * the kit handed to Fabric.with; nothing is collected or reported.
 */
package com.crashlytics.android;

public class Crashlytics {
}
