/*
 * Closes the contact dialog without calling any ContactActions method.
 */
package com.evnevex.breather;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final DashboardOptionsDialog dialog;

    CancelClickListener(DashboardOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
