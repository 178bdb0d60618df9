/*
 * Shows the bundled install.pdf asset in the PDF viewer of the pdf_view layout, loaded once when
 * the activity is created.
 */
package com.evnevex.breather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

public class InstallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_view);

        PDFView pdfView = (PDFView) findViewById(R.id.pdfView);
        pdfView.fromAsset("install.pdf").load();
    }
}
