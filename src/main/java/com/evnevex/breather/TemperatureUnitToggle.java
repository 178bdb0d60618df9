/*
 * Click handler that flips the stored temperature unit between Celsius and Fahrenheit and redraws
 * the dashboard's reading in the new unit.
 */
package com.evnevex.breather;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

class TemperatureUnitToggle implements View.OnClickListener {
    final DashboardActivity activity;

    TemperatureUnitToggle(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = this.activity.getSharedPreferences("evnevex_user_prefs", Context.MODE_PRIVATE);
        // A missing "fahrenheit" key counts as Celsius, so the first tap switches the display to
        // Fahrenheit.
        boolean fahrenheit = prefs.getBoolean("fahrenheit", false);

        // Toggle the stored preference
        SharedPreferences.Editor editor = prefs.edit();

        if (fahrenheit) {
            editor.putBoolean("fahrenheit", false);
            // The activity keeps both temperature and fahrenheit, so no conversion happens here,
            // only rounding to whole degrees: 21.6 shows as "22° C".
            this.activity.temperatureView.setText(Integer.toString((int) Math.round(this.activity.temperature)) + '\u00b0' + " C");
        } else {
            editor.putBoolean("fahrenheit", true);
            this.activity.temperatureView.setText(Integer.toString((int) Math.round(this.activity.fahrenheit)) + '\u00b0' + " F");
        }
        editor.commit();
    }
}
