/*
 * Click handler that shows the temperature_str text in the dashboard's message dialog, which has
 * only an OK button.
 */
package com.evnevex.breather;

import android.view.View;

class TemperatureInfoListener implements View.OnClickListener
{
    private final DashboardActivity activity;

    TemperatureInfoListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.showMessageDialog(R.string.temperature_str);
    }
}
