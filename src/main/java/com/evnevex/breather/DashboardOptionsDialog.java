/*
 * Shows a contact dialog without a title. Its phone and email entries forward to the creating
 * activity through ContactActions and then dismiss the dialog; the cancel entry only dismisses it.
 * The views and their listeners are set up in onCreate, which runs when the dialog is first shown.
 */
package com.evnevex.breather;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class DashboardOptionsDialog extends Dialog {
    // Meant to communicate events upstream to the activity that created this dialog.
    public interface ContactActions {
        void callPhone();
        void sendEmail();
    }
    public ContactActions actions;

    // User interface.
    public TextView cancelView, emailView, phoneView;

    /**
     * The cast below throws ClassCastException at construction if the activity does not implement
     * ContactActions.
     */
    public DashboardOptionsDialog(Activity activity) {
        super(activity);

        // The creating activity must implement ContactActions.
        actions = (ContactActions)activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android only accepts window features before the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_dialog);

        // Set up phone view and email view.
        phoneView = (TextView)findViewById(R.id.tfPhoneNumber);
        phoneView.setOnClickListener(new PhoneClickListener(this));

        emailView = (TextView)findViewById(R.id.tfEmailLink);
        emailView.setOnClickListener(new EmailClickListener(this));

        // Set up cancel view.
        cancelView = (TextView)findViewById(R.id.tfCancel);
        cancelView.setOnClickListener(new CancelClickListener(this));
    }
}
