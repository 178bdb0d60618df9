/*
 * Validates the signup form in field order. If every check passes, it sends the JSON built by
 * SignupActivity through a new SignupTask.
 */
package com.evnevex.breather;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

class SignupSubmitClickListener implements View.OnClickListener {
    final SignupActivity activity;

    SignupSubmitClickListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // 0 means no error; the first failing check sets the message, so when several fields are
        // empty only the earliest is reported.
        int messageId = 0;
        if (activity.firstNameField.getText().toString().length() == 0) {
            messageId = R.string.alert_first_name_empty;
        } else if (activity.lastNameField.getText().toString().length() == 0) {
            messageId = R.string.alert_last_name_empty;
        } else if (activity.companyField.getText().toString().length() == 0) {
            messageId = R.string.alert_company_empty;
        } else if (activity.cityField.getText().toString().length() == 0) {
            messageId = R.string.alert_city_empty;
        } else if (activity.countryField.getText().toString().length() == 0) {
            messageId = R.string.alert_country_empty;
        } else if (activity.emailField.getText().toString().length() == 0) {
            messageId = R.string.alert_email_empty;
        } else if (activity.passwordField.getText().toString().length() < 6) {
            messageId = R.string.alert_password_empty;
        } else if (!activity.termsCheckBox.isChecked()) {
            messageId = R.string.alert_terms_not_checked;
        }
        if (messageId != 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("Sign Up");
            alertDialog.setMessage(messageId);
            alertDialog.setPositiveButton(R.string.button_ok, null);
            alertDialog.show();
        } else {
            JSONObject json = activity.buildSignupJson();
            // A null JSON sends nothing and shows no alert.
            if (json != null) {
                activity.new SignupTask().execute(json.toString());
            }
        }
    }
}
