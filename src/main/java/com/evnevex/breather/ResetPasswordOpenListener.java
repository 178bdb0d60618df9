/*
 * Click handler that opens ResetPasswordActivity from the login screen; it passes no extras and
 * does not finish the login activity.
 */
package com.evnevex.breather;

import android.content.Intent;
import android.view.View;

class ResetPasswordOpenListener implements View.OnClickListener
{
    private final LoginActivity activity;

    ResetPasswordOpenListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(activity, ResetPasswordActivity.class);
        activity.startActivity(intent);
    }
}
