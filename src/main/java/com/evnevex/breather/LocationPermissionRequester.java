package com.evnevex.breather;

import android.Manifest;
import android.content.DialogInterface;

/**
 * Asks for the location permission (request 1) once the rationale dialog is dismissed.
 */
class LocationPermissionRequester implements DialogInterface.OnDismissListener {
    private final MainActivity activity;

    LocationPermissionRequester(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }
}
