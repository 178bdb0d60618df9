/*
 * Opens InstallActivity when clicked; the main activity is not finished, so Back returns to it.
 */
package com.evnevex.breather;

import android.content.Intent;
import android.view.View;

class InstallClickListener implements View.OnClickListener {
    final MainActivity activity;

    InstallClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, InstallActivity.class);
        activity.startActivity(intent);
    }
}
