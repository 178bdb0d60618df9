/*
 * When the dialog's button is pressed, finishes the reset-password activity, reached through the
 * ResetTask's activity field.
 */
package com.evnevex.breather;

import android.content.DialogInterface;

class ResetDoneDialogListener implements DialogInterface.OnClickListener {
    final ResetPasswordActivity.ResetTask owner;

    ResetDoneDialogListener(ResetPasswordActivity.ResetTask resetTask) {
        owner = resetTask;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.activity.finish();
    }
}
