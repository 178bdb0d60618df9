/*
 * Returns Activity.RESULT_CANCELED with an empty Intent, and closes the metadata screen.
 */
package com.evnevex.breather;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class MetadataCancelClickListener implements View.OnClickListener {
    final MetadataActivity activity;

    MetadataCancelClickListener(MetadataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
    }
}
