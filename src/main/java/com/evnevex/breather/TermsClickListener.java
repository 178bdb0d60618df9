/*
 * Opens TermsActivity from the signup screen; the signup activity is not finished, so Back returns
 * to the form.
 */
package com.evnevex.breather;

import android.content.Intent;
import android.view.View;

class TermsClickListener implements View.OnClickListener {
    final SignupActivity activity;

    TermsClickListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, TermsActivity.class);
        activity.startActivity(intent);
    }
}
