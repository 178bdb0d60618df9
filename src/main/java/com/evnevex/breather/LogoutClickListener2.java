/*
 * Click handler that logs the user out: it clears the saved login flag and user id, then replaces
 * the dashboard with LoginActivity.
 */
package com.evnevex.breather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

class LogoutClickListener2 implements View.OnClickListener {
    final DashboardActivity activity;

    LogoutClickListener2(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = this.activity.getSharedPreferences("evnevex_user_prefs", Context.MODE_PRIVATE);

        // Clear the stored login
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("authenticated", false);
        editor.putString("userId", "");
        // commit writes the values to storage synchronously, so they are saved before the screen
        // switches.
        editor.commit();

        Intent intent = new Intent(this.activity, LoginActivity.class);
        this.activity.startActivity(intent);
        // Finishing the dashboard means that pressing back on the login screen does not return to
        // it.
        this.activity.finish();
    }
}
