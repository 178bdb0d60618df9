/*
 * Copies the checkbox state into activity.autoDownload, persists it as "autodownload" in
 * evnevex_user_prefs, then calls adapter.notifyDataSetChanged(). While the flag is true,
 * BleManager stops scanning as soon as a matching breather advertisement arrives.
 */
package com.evnevex.breather;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

class AutoDownloadClickListener implements View.OnClickListener {
    final MainActivity activity;

    AutoDownloadClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        CheckBox checkBox = (CheckBox) view;
        activity.autoDownload = checkBox.isChecked();
        SharedPreferences.Editor edit = activity.getSharedPreferences("evnevex_user_prefs", Context.MODE_PRIVATE).edit();
        edit.putBoolean("autodownload", activity.autoDownload);
        edit.commit();
        activity.adapter.notifyDataSetChanged();
    }
}
