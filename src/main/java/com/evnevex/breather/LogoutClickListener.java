/*
 * Logs the user out by clearing authenticated and userId in evnevex_user_prefs. It then opens
 * LoginActivity and finishes the main activity, so Back cannot return to it.
 */
package com.evnevex.breather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

class LogoutClickListener implements View.OnClickListener {
    final MainActivity activity;

    LogoutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("evnevex_user_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("authenticated", false);
        editor.putString("userId", "");
        // commit writes synchronously, so the cleared login is stored before the login screen
        // starts.
        editor.commit();

        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
