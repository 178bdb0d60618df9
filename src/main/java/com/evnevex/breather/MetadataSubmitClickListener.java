/*
 * Validates the metadata form. When the form is complete, it starts the Bluetooth name write and
 * uploads the form as JSON.
 */
package com.evnevex.breather;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

class MetadataSubmitClickListener implements View.OnClickListener {
    final MetadataActivity activity;
    final Button button;

    MetadataSubmitClickListener(MetadataActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // An empty string means every check passed.
        String message = "";
        // The first failing check wins, so an empty name together with an unselected type shows
        // only the name message. Position 0 in each spinner counts as nothing chosen.
        if (activity.nameField.getText().toString().length() == 0)
            message = "Please fill in the Asset Name.";
        else if (activity.typeSpinner.getSelectedItemPosition() == 0)
            message = "Please select a Breather Type.";
        else if (activity.assetTypeSpinner.getSelectedItemPosition() == 0)
            message = "Please select an Asset Type.";
        else if (activity.locationSpinner.getSelectedItemPosition() == 0)
            message = "Please select a Location.";
        else if (activity.operationSpinner.getSelectedItemPosition() == 0) {
            message = "Please select an Operation.";
        }
        if (message.length() > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton(R.string.button_ok, null);
            alertDialog.show();
        } else {
            activity.deviceName = activity.nameField.getText().toString();
            // Bluetooth work and its progress UI start only if initBluetooth returns true; the
            // button and the name field are then locked against a second submit.
            if (activity.initBluetooth()) {
                activity.connect();
                activity.savingProgress.setVisibility(View.VISIBLE);
                activity.savingText.setVisibility(View.VISIBLE);
                button.setEnabled(false);
                activity.nameField.setEnabled(false);
            }
            // The upload runs whether or not Bluetooth started; a null JSON sends nothing and
            // shows no message.
            JSONObject json = activity.buildJson();
            if (json != null) {
                activity.new UploadTask().execute(json.toString());
            }
        }
    }
}
