/*
 * Dialog button handler that finishes the owning SignupTask's activity; it acts exactly like
 * SignupCancelListener, for any button index.
 */
package com.evnevex.breather;

import android.content.DialogInterface;

class SignupOkListener implements DialogInterface.OnClickListener {
    final SignupActivity.SignupTask owner;

    SignupOkListener(SignupActivity.SignupTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.activity.finish();
    }
}
