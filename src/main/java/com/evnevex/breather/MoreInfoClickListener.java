package com.evnevex.breather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the maker's web page in a browser, from the list and from the dashboard.
 */
class MoreInfoClickListener implements View.OnClickListener {
    private final Activity activity;

    MoreInfoClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ventora.example/")));
    }
}
