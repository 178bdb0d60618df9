/*
 * Opens InfoActivity when clicked, leaving the main activity beneath it so Back returns there.
 */
package com.evnevex.breather;

import android.content.Intent;
import android.view.View;

class ProdInfoClickListener implements View.OnClickListener {
    final MainActivity activity;

    ProdInfoClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, InfoActivity.class);
        activity.startActivity(intent);
    }
}
