/*
 * Runs a firmware update: it scans until an advertisement lists the DFU service, then starts
 * Nordic's DFU service on that address. The scanner is chosen by Android version, and onDevice is
 * where scanning hands off to the update. On the first match the scan is stopped, and the firmware
 * asset is copied to the cache for the service to read. A progress listener is registered in
 * onCreate and unregistered in onDestroy. It turns the service's progress, completion and error
 * events into the progress bar and status text.
 */
package com.evnevex.breather.dfu;

import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnevex.breather.R;
import com.evnevex.breather.ble2.BaseScanner;
import com.evnevex.breather.ble2.LegacyScanner;
import com.evnevex.breather.ble2.ModernScanner;
import com.evnevex.breather.scan.ScanRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Updates a breather's firmware. MainActivity has just sent the breather the command that restarts
 * it in its bootloader; this screen scans for the bootloader, which advertises the Secure DFU
 * service, and hands it the firmware package named by "upgrade_filename" from the app's assets
 * through Nordic's DFU service, showing its progress and result.
 */
public class DfuActivity extends AppCompatActivity implements BaseScanner.ScanListener {
    static final String TAG = "DfuActivity";
    /**
     * Compared with equals against the UUIDs that ScanRecord parses out of each advertisement.
     */
    static final ParcelUuid DFU_SERVICE = ParcelUuid.fromString("0000fe59-0000-1000-8000-00805f9b34fb");

    private BaseScanner scanner;
    /**
     * Comes from the "upgrade_filename" extra and serves as both the asset name and the cache file
     * name.
     */
    private String fileName;
    private TextView statusText;
    private ProgressBar progressBar;

    /**
     * Only the three events that change the screen are overridden; the adapter ignores the others.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String address, int percent, float speed, float avgSpeed, int part, int partsTotal) {
            progressBar.setProgress(percent);
            statusText.setText(getString(R.string.dfu_progress, percent));
        }

        @Override
        public void onDfuCompleted(String address) {
            // Set to 100 on completion so that the bar ends full, whatever the last reported
            // percent was.
            progressBar.setProgress(100);
            statusText.setText(R.string.dfu_completed);
        }

        @Override
        public void onError(String address, int error, int errorType, String message) {
            // The bar is left where the last progress event put it, and only the text reports the
            // failure.
            statusText.setText(getString(R.string.dfu_failed, message));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        statusText = findViewById(R.id.dfuStatus);
        progressBar = findViewById(R.id.dfuProgress);
        fileName = getIntent().getStringExtra("upgrade_filename");

        // Registered before scanning begins, so it is already in place once startUpdate launches
        // the service.
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);

        statusText.setText(R.string.dfu_searching);
        // Below Lollipop (API 21) only the legacy callback API exists. From 21 on, the LE scanner
        // is used.
        scanner = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? new LegacyScanner() : new ModernScanner();
        scanner.setListener(this);
        scanner.start();
    }

    @Override
    public void onDevice(String address, int rssi, byte[] scanRecordBytes) {
        List<ParcelUuid> uuids = ScanRecord.parseFromBytes(scanRecordBytes).getServiceUuids();
        // A null scanner means an update has already been started from an earlier match. Results
        // that are still queued from the same scan are ignored, so the service is launched once.
        if (scanner == null || uuids == null || !uuids.contains(DFU_SERVICE))
            return;
        // Scanning stops before the update starts, and the field is cleared, which marks the
        // hand-off for later callbacks and for onDestroy.
        scanner.stop();
        scanner = null;
        try {
            startUpdate(address);
        } catch (IOException e) {
            Log.e(TAG, "firmware package", e);
            statusText.setText(getString(R.string.dfu_failed, e.getMessage()));
        }
    }

    // The DFU service reads the package from a file, so the asset is copied to the cache first.
    private void startUpdate(String address) throws IOException {
        // The service needs a file path rather than an asset, so the package goes to the cache
        // directory under the same name.
        File firmware = new File(getCacheDir(), fileName);
        // Try-with-resources closes both streams before the service is started, so the copy is
        // complete on disk when it is read.
        try (InputStream in = getAssets().open(fileName); OutputStream out = new FileOutputStream(firmware)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. A full package is copied in
            // 4096-byte chunks.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        // From Android O on, a notification needs a channel, and the DFU service shows one while
        // it runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            DfuServiceInitiator.createDfuNotificationChannel(this);
        new DfuServiceInitiator(address)
                .setKeepBond(false)
                .setZip(firmware.getPath())
                .start(this, DfuService.class);
        // Shown once the service is started; the first progress event replaces it with a
        // percentage.
        statusText.setText(R.string.dfu_starting);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is still set only if no DFU device was found, so a scan still running is
        // stopped here.
        if (scanner != null)
            scanner.stop();
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
    }
}
