/*
 * Asks the dialog's ContactActions owner to send an email, then dismisses the dialog.
 */
package com.evnevex.breather;

import android.view.View;

class EmailClickListener implements View.OnClickListener {
    final DashboardOptionsDialog dialog;

    EmailClickListener(DashboardOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.actions.sendEmail();
        dialog.dismiss();
    }
}
