/*
 * Click handler that opens SignupActivity from the login screen; it passes no extras and does not
 * finish the login activity.
 */
package com.evnevex.breather;

import android.content.Intent;
import android.view.View;

class SignupOpenListener implements View.OnClickListener
{
    private final LoginActivity activity;

    SignupOpenListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(activity, SignupActivity.class);
        activity.startActivity(intent);
    }
}
