/*
 * Checks that an email was entered and, if so, starts a ResetTask with it; otherwise it shows an
 * alert.
 */
package com.evnevex.breather;

import android.app.AlertDialog;
import android.view.View;

class ResetPasswordClickListener implements View.OnClickListener {
    final ResetPasswordActivity activity;

    ResetPasswordClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // 0 means no error. Only an empty email sets a message, so any non-empty text goes to the
        // task, even text that is not an address.
        int messageId = 0;
        if (activity.emailField.getText().toString().length() == 0) {
            messageId = R.string.alert_email_empty;
        }
        if (messageId != 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(messageId);
            alertDialog.setPositiveButton(R.string.button_ok, null);
            alertDialog.show();
        } else {
            // Start the reset task.
            ResetPasswordActivity.ResetTask resetTask = activity.new ResetTask();
            // A new ResetTask is built on each valid click.
            resetTask.execute(activity.emailField.getText().toString());
        }
    }
}
