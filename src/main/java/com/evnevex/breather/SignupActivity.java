/*
 * Collects the sign-up form and creates an account on the server. onCreate binds the seven text
 * fields and the terms check box and wires the terms link and the submit button. buildSignupJson
 * turns the fields into the request body, and SignupTask posts it to "users" and answers with a
 * dialog whose buttons lead to SignupOkListener or SignupCancelListener.
 */
package com.evnevex.breather;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account on the server from the sign-up form; SignupSubmitClickListener checks the
 * form first.
 */
public class SignupActivity extends AppCompatActivity {
    static final String TAG = "SignupActivity";

    EditText firstNameField;
    EditText lastNameField;
    EditText companyField;
    EditText cityField;
    EditText countryField;
    EditText emailField;
    EditText passwordField;
    CheckBox termsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        firstNameField = findViewById(R.id.firstNameField);
        lastNameField = findViewById(R.id.lastNameField);
        companyField = findViewById(R.id.companyField);
        cityField = findViewById(R.id.cityField);
        countryField = findViewById(R.id.countryField);
        emailField = findViewById(R.id.emailField);
        passwordField = findViewById(R.id.passwordField);
        termsCheckBox = findViewById(R.id.termsCheckBox);

        findViewById(R.id.tvTerms).setOnClickListener(new TermsClickListener(this));
        findViewById(R.id.btnSignup).setOnClickListener(new SignupSubmitClickListener(this));
    }

    /**
     * Sends each field's text exactly as typed, empty text included, and the terms check box is
     * not part of the body. Returns null only if JSONObject rejects a put.
     */
    JSONObject buildSignupJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("firstName", firstNameField.getText().toString());
            json.put("lastName", lastNameField.getText().toString());
            json.put("company", companyField.getText().toString());
            json.put("city", cityField.getText().toString());
            json.put("country", countryField.getText().toString());
            json.put("email", emailField.getText().toString());
            json.put("password", passwordField.getText().toString());
            return json;
        } catch (JSONException e) {
            Log.w(TAG, "signup json", e);
            return null;
        }
    }

    class SignupTask extends AsyncTask<String, Void, Integer> {
        /**
         * The outer screen, on which the result dialog is built.
         */
        final SignupActivity activity = SignupActivity.this;

        // The HTTP status of the answer, or 0 when the server could not be reached.
        @Override
        protected Integer doInBackground(String... args) {
            try {
                // args[0] is the body from buildSignupJson, and only the status is kept.
                return ServerApi.postJson("users", args[0], new StringBuilder());
            } catch (Exception e) {
                Log.w(TAG, "signup failed", e);
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Sign Up");
            // 201 means the account was created. 409 picks the email-taken text, and any other
            // status, such as 0 when the server could not be reached, gets the general failure
            // text. A failed sign-up also offers Cancel, handled by SignupCancelListener, while OK
            // just closes the dialog and leaves the form as filled.
            if (status == 201) {
                builder.setMessage(R.string.signup_done);
                builder.setPositiveButton(R.string.button_ok, new SignupOkListener(this));
            } else {
                builder.setMessage(status == 409 ? R.string.alert_email_taken : R.string.alert_signup_failed);
                builder.setPositiveButton(R.string.button_ok, null);
                builder.setNegativeButton(R.string.cancel, new SignupCancelListener(this));
            }
            builder.show();
        }
    }
}
