/*
 * Handles the login button. It checks that the email and password fields are non-empty and shows
 * an alert naming the first empty one; otherwise it runs the activity's LoginTask with both
 * values.
 */
package com.evnevex.breather;

import android.app.AlertDialog;
import android.view.View;

class LoginSubmitListener implements View.OnClickListener
{
    private final LoginActivity activity;

    LoginSubmitListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Zero means nothing is missing. Email is checked first, so when both fields are empty
        // only the email alert appears.
        int messageId = 0;
        if (activity.emailInput.getText().toString().length() == 0)
            messageId = R.string.alert_email_empty;
        else if (activity.passwordInput.getText().toString().length() == 0)
            messageId = R.string.alert_password_empty;

        if (messageId != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(messageId);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.show();
            return;
        }

        activity.new LoginTask().execute(activity.emailInput.getText().toString(), activity.passwordInput.getText().toString());
    }
}
