/*
 * Sends a password-reset request for the typed email and reports the outcome. onCreate hands the
 * button to ResetPasswordClickListener, and ResetTask posts {"email": ...} to "password_reset" off
 * the main thread. It then shows one result dialog back on the main thread.
 */
package com.evnevex.breather;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Asks the server to send a password reset to an account's email.
 */
public class ResetPasswordActivity extends AppCompatActivity {
    static final String TAG = "ResetPasswordActivity";

    EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        emailField = findViewById(R.id.emailField);
        findViewById(R.id.btnReset).setOnClickListener(new ResetPasswordClickListener(this));
    }

    class ResetTask extends AsyncTask<String, Void, Integer> {
        /**
         * Holds the outer screen, on which the dialog below is built, while
         * ResetDoneDialogListener is given the task itself.
         */
        final ResetPasswordActivity activity = ResetPasswordActivity.this;

        // The HTTP status of the answer, or 0 when the server could not be reached.
        @Override
        protected Integer doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                json.put("email", args[0]);
                return ServerApi.postJson("password_reset", json.toString(), new StringBuilder());
            } catch (Exception e) {
                Log.w(TAG, "reset failed", e);
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            // Only 200 counts as sent. Any other status, including the 0 from a failed connection,
            // shows the failure text with an OK button that only closes the dialog.
            if (status == 200) {
                builder.setMessage(R.string.reset_done);
                builder.setPositiveButton(R.string.button_ok, new ResetDoneDialogListener(this));
            } else {
                builder.setMessage(R.string.alert_reset_failed);
                builder.setPositiveButton(R.string.button_ok, null);
            }
            builder.show();
        }
    }
}
