/*
 * Asks the dialog's ContactActions owner to place the call, then dismisses the dialog.
 */
package com.evnevex.breather;

import android.view.View;

class PhoneClickListener implements View.OnClickListener {
    final DashboardOptionsDialog dialog;

    PhoneClickListener(DashboardOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.actions.callPhone();
        dialog.dismiss();
    }
}
