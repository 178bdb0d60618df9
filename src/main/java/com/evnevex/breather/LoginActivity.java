/*
 * Signs a user in against the server and, on success, records the session for the rest of the app.
 * onCreate binds the two input fields and hands the login, sign-up and password-reset links to
 * their listeners. LoginTask posts the email and password to "login" off the main thread. Back on
 * the main thread it either shows a failure dialog or writes the user id to evnevex_user_prefs and
 * opens MainActivity.
 */
package com.evnevex.breather;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Signs a user in. A login that the server accepts stores "authenticated" and the user's id as
 * "userId" in evnevex_user_prefs, where MainActivity reads them, and opens the breathers list.
 */
public class LoginActivity extends AppCompatActivity {
    static final String TAG = "LoginActivity";

    EditText emailInput;
    EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);

        findViewById(R.id.btnLogin).setOnClickListener(new LoginSubmitListener(this));
        findViewById(R.id.tvSignup).setOnClickListener(new SignupOpenListener(this));
        findViewById(R.id.tvForgotPassword).setOnClickListener(new ResetPasswordOpenListener(this));
    }

    /**
     * Expects args[0] to be the email and args[1] the password, in that order, since they fill the
     * "email" and "password" keys.
     */
    class LoginTask extends AsyncTask<String, Void, String> {
        // The user's id, or null when the login was refused or the server could not be reached.
        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                json.put("email", args[0]);
                json.put("password", args[1]);
                StringBuilder answer = new StringBuilder();
                // Any status but 200 counts as refused, and an answer without an "id" field throws
                // and also ends as null.
                if (ServerApi.postJson("login", json.toString(), answer) != 200)
                    return null;
                return new JSONObject(answer.toString()).getString("id");
            } catch (Exception e) {
                Log.w(TAG, "login failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String userId) {
            if (userId == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.alert_login_failed);
                builder.setPositiveButton(R.string.button_ok, null);
                builder.show();
                return;
            }
            SharedPreferences.Editor editor = getSharedPreferences("evnevex_user_prefs", MODE_PRIVATE).edit();
            editor.putBoolean("authenticated", true);
            editor.putString("userId", userId);
            // commit writes synchronously, so the flag and id are stored before MainActivity
            // starts and reads them.
            editor.commit();

            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            // Closing the login screen keeps Back on the list from returning here.
            finish();
        }
    }
}
