package com.evnevex.breather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the terms of use that the sign-up form asks the user to accept.
 */
public class TermsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
    }
}
