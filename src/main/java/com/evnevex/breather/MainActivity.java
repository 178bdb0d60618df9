/*
 * Lists nearby breathers in a RecyclerView, using the list owned by the BLE manager. Users can
 * start or cancel one sync at a time, open a device's dashboard or metadata screen and act on what
 * those screens return, and upgrade firmware. An upgrade deletes the device's stored data, opens a
 * GATT connection, writes a one-byte command to a control characteristic and then launches the DFU
 * screen. The fields syncingAddress, syncRequested, autoDownload and useFahrenheit are shared
 * between the activity and its adapter, which reads them on every bind. onCreate checks Bluetooth,
 * login and location permission before scanning. onResume and onPause register and remove the
 * status receiver and the polling runnable as a pair.
 */
package com.evnevex.breather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evnevex.breather.ble.BreatherSync;
import com.evnevex.breather.database.AppDatabase;
import com.evnevex.breather.database.Device;
import com.evnevex.breather.dfu.DfuActivity;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for drawer item selections and as the target of the dashboard options
 * dialog's call and email actions.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DashboardOptionsDialog.ContactActions {

    static final String TAG = "MainActivity";

    private RecyclerView deviceList;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Address of the one device currently syncing, or null when none is; every row compares its
     * own address against it to choose its button state.
     */
    String syncingAddress;
    /**
     * Target of the next GATT connection; upgradeFirmware sets it before connect() reads it.
     */
    private String deviceAddress;

    /**
     * Reloaded from preferences in each onResume, so a unit change made on another screen shows
     * once this activity returns.
     */
    private boolean useFahrenheit;

    DeviceListAdapter adapter;

    /**
     * Archive name handed to the DFU screen; it is set in upgradeFirmware before any connection is
     * attempted.
     */
    private String upgradeFileName;
    /**
     * Shown while an upgrade is prepared and cancelled by startDfuActivity, so showPrepareDialog
     * must run before that method.
     */
    private AlertDialog prepareDialog;

    /**
     * Connection opened by connect(); writeCharacteristic does nothing while this is null.
     */
    BluetoothGatt gatt;
    /**
     * Compared against UUID.toString(), which produces lowercase hex, so these strings must stay
     * lowercase to match.
     */
    public String serviceUuid = "fd249a00-0abb-45a1-8096-07133a649214";
    private String characteristicUuid = "fd249a01-0abb-45a1-8096-07133a649214";
    /**
     * Stays null until findControlCharacteristic finds a match among the discovered services.
     */
    public BluetoothGattCharacteristic controlCharacteristic;

    Handler handler;

    /**
     * Read from preferences and the drawer checkbox; when true, rows show no sync button except a
     * disabled in-progress label while a sync runs.
     */
    public boolean autoDownload;
    BleManager bleManager;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Set when the user starts a sync, and cleared on cancel or when the metadata screen opens.
     */
    public boolean syncRequested;

    /**
     * Runs pollRunnable; it is posted in onResume and removed in onPause, so polling only happens
     * while the activity is in the foreground.
     */
    Handler timerHandler;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Registered in onResume and unregistered in onPause; the calls must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private final BroadcastReceiver statusReceiver = new ActivityHost(this);
    private Runnable pollRunnable = new PeriodicTask(this);

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Every item only closes the drawer, and returning true marks the selection as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Posts the row work to the main thread, because RecyclerView adapter notifications must run
     * there; this lets callers on other threads use it.
     */
    public void refreshRow(int row)
    {
        runOnUiThread(new ItemRemoveRunnable(this, row));
    }
    /**
     * Same main-thread hand-off as refreshRow, using a different runnable for the row.
     */
    public void refreshRowStatus(int row)
    {
        runOnUiThread(new ItemAddRunnable(this, row));
    }
    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user places the call, so no
     * call permission is needed.
     */
    @Override
    public void callPhone()
    {
        startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:555-0100")));
    }

    /**
     * The message/rfc822 type narrows the chooser to apps that can send email, and the chooser is
     * shown on every call.
     */
    @Override
    public void sendEmail()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@ventora.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Info Request");
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Choose an email provider :"));
    }


    /**
     * Handles three request codes: 9001 for the Bluetooth-enable prompt from onCreate, 9002 for
     * the dashboard opened by a row click, and 1 for the metadata screen. Any other code is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Declining to turn Bluetooth on closes the activity, since nothing can be scanned.
        if (requestCode == 9001) { // BLE
            if (resultCode != Activity.RESULT_OK)
                finish();
            return;
        }

        if (requestCode == 9002) { // Dashboard return
            if (resultCode != Activity.RESULT_OK)
                return;

            // The row is found again by address rather than by position, because the list may have
            // changed while the dashboard was open; -1 means the device has left the list.
            int index = indexOfDevice(data.getStringExtra("breather_address"));

            // An OK result is expected to always carry an action extra; actions other than the two
            // below are ignored.
            String action = data.getStringExtra("dashboard_action");
            if (action.equals("action_update_name")) {
                if (index < 0)
                    return;
                refreshDeviceName(index);
            }
            else if (action.equals("action_upgrade_fw")) {
                if (index < 0)
                    return;
                BreatherSync breather = adapter.devices.get(index);
                upgradeFirmware(breather, index);
            }
            return;
        }

        // This branch runs for any result code and then looks the device up by the address the
        // metadata screen returns.
        if (requestCode == 1) { // Metadata return
            // The name may have changed.  Update device name label.
            int index = indexOfDevice(data.getStringExtra("breather_address"));
            if (index < 0)
                return;
            refreshDeviceName(index);
        }
    }

    /**
     * Order matters: deleteDeviceData reads devices.get(index), so it must run before the row is
     * removed. The address is copied to deviceAddress first so that connect() can still reach the
     * device after the row is gone.
     */
    private void upgradeFirmware(BreatherSync breather, int index)
    {
        showPrepareDialog();

        // Scanning stops before the direct connection is attempted.
        bleManager.stopScan();

        deviceAddress = breather.breatherAddress;

        upgradeFileName = "evnevex_11.zip";

        // Clean up
        deleteDeviceData(index);

        // Remove old item from list
        adapter.devices.remove(index);
        // Rows after the removed one are rebound too, because each row's button tag holds its
        // position, and those positions have all shifted down by one.
        adapter.notifyItemRemoved(index);
        adapter.notifyItemRangeChanged(index, adapter.getItemCount());

        // Connect
        connect();
    }

    /**
     * Only characteristics under the matching service are checked. If several match, the last one
     * wins; if none match, the field keeps its earlier value, and a null list changes nothing.
     */
    void findControlCharacteristic(List<BluetoothGattService> gattServices)
    {
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices)
        {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            if (gattService.getUuid().toString().equals(serviceUuid)) {
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    if (characteristic.getUuid().toString().equals(characteristicUuid))
                        controlCharacteristic = characteristic;
                }
            }
        }
    }

    /**
     * Each pair of characters becomes one byte, with the first digit as the high nibble. For
     * example, "1F" gives (1 << 4) + 15 = 31. The input must have even length, or charAt(i + 1)
     * throws on the last digit, and it must hold only hex digits, since Character.digit returns -1
     * for anything else.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    void openMetadata(String breatherAddress)
    {
        // Opening metadata ends any sync in progress, so every row is rebound to restore its
        // normal button state, and scanning resumes.
        syncRequested = false;
        syncingAddress = null;
        adapter.notifyDataSetChanged();
        bleManager.startScan();

        // Request code 1 routes the result to the metadata branch of onActivityResult.
        Intent intent = new Intent(this, MetadataActivity.class);
        intent.putExtra("BLE_ADDRESS", breatherAddress);
        intent.putExtra("DEVICE_NAME", "Ventora Breather");
        startActivityForResult(intent, 1);
    }

    /**
     * Linear search that returns the first row whose address matches, or -1. A null argument also
     * gives -1, because String.equals(null) is false.
     */
    int indexOfDevice(String breatherAddress)
    {
        int i, size = adapter.devices.size();
        for (i=0; i < size; i++) {
            if (adapter.devices.get(i).breatherAddress.equals(breatherAddress))
                return i;
        }
        return -1;
    }

    /**
     * Removes both the per-device report file and the database row for the device at that row. The
     * list entry itself is left in place for the caller to remove.
     */
    final void deleteDeviceData(int index)
    {
        BreatherSync device = adapter.devices.get(index);
        Log.i(TAG, "bname: " + device.deviceName);

        // The report file is named after the address with its colons stripped, so
        // "AA:BB:CC:DD:EE:FF" maps to the file "AABBCCDDEEFF" in the app's internal files
        // directory.
        String filename = device.breatherAddress.replace(":", "");
        File report = new File(this.getFilesDir(), filename);
        if (report.exists())
            report.delete();

        // The database lookup and delete run on the calling thread.
        AppDatabase db = AppDatabase.getInstance(this);
        Device dev = db.deviceDao().findByAddress(device.breatherAddress);
        db.deviceDao().delete(dev);
    }

    /**
     * Copies the name stored in the database into the in-memory list entry, then has the row
     * redrawn on the main thread.
     */
    private void refreshDeviceName(int index)
    {
        Log.i(TAG, "updateName: "+ index);
        BreatherSync device = adapter.devices.get(index);
        Log.i(TAG, "bname: " + device.deviceName);

        AppDatabase db = AppDatabase.getInstance(this);
        Device dev = db.deviceDao().findByAddress(device.breatherAddress);
        device.deviceName = dev.name;
        Log.i(TAG, "dname: " + dev.name);

        // Update
        runOnUiThread(new ItemUpdateRunnable(MainActivity.this, index));
    }

    /**
     * Returns true once a connection attempt has started, not once it succeeds. autoConnect=false
     * asks for an immediate direct connection instead of waiting for the device to appear.
     */
    private boolean connect() {
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        gatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * Writes one fixed command byte to the control characteristic. If the characteristic was never
     * found, the value is not set and writeCharacteristic logs and returns without writing.
     */
    final void sendDfuCommand()
    {
        Log.d(TAG, "dfu");
        byte val[] = hexToBytes("4A");
        if (controlCharacteristic != null)
            controlCharacteristic.setValue(val);
        writeCharacteristic(controlCharacteristic);
    }

    /**
     * Receives the connection, discovery and write events for the connection opened in connect(),
     * and holds a reference to this activity to act on them.
     */
    private final BluetoothGattCallback gattCallback = new GattCallbackImpl(MainActivity.this);

    /**
     * The status receiver only gets broadcasts for these six actions; a new filter is built for
     * each registration.
     */
    private static IntentFilter createStatusFilter()
    {
        final IntentFilter sf = new IntentFilter();
        sf.addAction("com.evnevex.breather.LIST_UPDATE");
        sf.addAction("com.evnevex.breather.STATUS_UPDATE");
        sf.addAction("action_force_name_update");
        sf.addAction("com.evnevex.breather.NEED_DFU");
        sf.addAction("com.evnevex.breather.DOWNLOAD_FINISHED");
        sf.addAction("com.evnevex.breather.LOG_OUT");
        return sf;
    }

    /**
     * The dialog has no buttons; startDfuActivity cancels it once the DFU screen is launched.
     */
    private void showPrepareDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_prepare_title);
        builder.setMessage(R.string.dialog_prepare_message);
        prepareDialog = builder.show();
    }

    final void startDfuActivity()
    {
        final Intent iDfu = new Intent(this, DfuActivity.class);
        iDfu.putExtra("upgrade_filename", upgradeFileName);
        startActivity(iDfu);

        // Relies on showPrepareDialog having run earlier in the upgrade flow, so that
        // prepareDialog is set.
        prepareDialog.cancel();
    }

    final void stopManager()
    {
        bleManager.stopScan();
    }

    /**
     * The characteristic's value must be set before this call. gatt.writeCharacteristic only
     * queues the write, and its boolean result is ignored here; the outcome arrives through
     * gattCallback.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (characteristic == null) {
            Log.w(TAG, "Characteristic is null");
            return;
        }
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * An inner class, so it reads the activity's syncingAddress, autoDownload, useFahrenheit and
     * bleManager directly. Its devices list is the same ArrayList that onCreate takes from
     * bleManager, so the manager's changes appear once a notify call rebinds rows.
     */
    public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>
    {
        private Context context;

        ArrayList<BreatherSync> devices;

        public DeviceListAdapter(Context context, ArrayList<BreatherSync> devices)
        {
            this.context = context;
            this.devices = devices;
            // Building the adapter clears any sync marker, so every row starts in its idle state.
            syncingAddress = null;
        }

        /**
         * Only one sync can run at a time. While one runs, bind disables every other online row's
         * button, so a click in the else branch can only come from the syncing row itself;
         * cancelSync therefore goes to the right device. Scanning pauses during a sync and resumes
         * when it is cancelled.
         */
        void toggleSync(View view)
        {
            // The tag is the row position, set in onBindViewHolder. Rows that are not online
            // have a disabled button, so their tag is never read here.
            int row = (Integer)view.getTag();
            BreatherSync breather = devices.get(row);

            if (syncingAddress == null) {
                bleManager.stopScan();
                syncRequested = true;
                syncingAddress = breather.breatherAddress;
                breather.startSync();
            }
            else {
                syncingAddress = null;
                syncRequested = false;
                breather.cancelSync();
                bleManager.startScan();
            }

            // Only rows that are online show an active button, so only those are rebound to
            // enable it or grey it out.
            int i, size = devices.size();
            for (i=0; i < size; i++) {
                // only refresh online
                if (devices.get(i).online)
                    notifyItemChanged(i);
            }
        }

        @Override
        public int getItemCount()
        {
            return devices.size();
        }

        /**
         * Full bind of a row. Partial STATUS updates go through the three-argument overload below.
         */
        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position)
        {
            BreatherSync breather = devices.get(position);

            holder.nameText.setText(breather.deviceName);
            holder.addressText.setText(breather.breatherAddress);
            holder.statusText.setText(breather.statusText);

            // Rounds to the nearest whole degree after converting. For example, 21.5 °C gives 21.5
            // * 1.8 + 32 = 70.7, which is shown as 71° F; the same reading shown in Celsius rounds
            // up to 22° C.
            if (useFahrenheit)
                holder.tempText.setText(Integer.toString((int)Math.round(breather.temperature * 1.8 + 32))
                        + '\u00b0' + " F");
            else
                holder.tempText.setText(Integer.toString((int)Math.round(breather.temperature))
                        + '\u00b0' + " C");

            // Every comparison is strictly greater-than, so a value on a boundary falls to the
            // lower icon: 91 shows full, 90 shows the 80 icon, and 20 or below shows empty.
            int battRes = breather.batteryLife > 90 ? R.drawable.battery_full :
                    breather.batteryLife > 80 ? R.drawable.battery_80 :
                            breather.batteryLife > 60 ? R.drawable.battery_60 :
                                    breather.batteryLife > 40 ? R.drawable.battery_40 :
                                            breather.batteryLife > 20 ? R.drawable.battery_20 :
                                                    R.drawable.battery_empty;
            holder.batteryIcon.setImageResource(battRes);

            // Only -1 and 1 have their own arrows; any other direction value shows the
            // equal-airflow icon.
            int dirRes = breather.direction == -1 ? R.drawable.airflow_up :
                    breather.direction == 1 ? R.drawable.airflow_down :
                            R.drawable.airflow_equal;
            holder.airflowIcon.setImageResource(dirRes);

            // Green above 10; yellow from just above 0.49 up to 10, so exactly 10 is yellow; red
            // at 0.49 and below, so 0.4 is red.
            int statusRes = breather.remain > 10 ? R.drawable.status_green :
                    breather.remain > 0.49 ? R.drawable.status_yellow :
                            R.drawable.status_red;

            holder.statusIcon.setImageResource(statusRes);

            // The cast truncates rather than rounds, so a remain of 9.9 is shown as "9%".
            holder.lifeText.setText(Integer.toString((int)breather.remain) + "%");

            // In auto-download mode no click listener is attached, and every row's button shows
            // only as a disabled grey in-progress label while any sync runs.
            if (autoDownload) {
                if (syncingAddress == null)
                    holder.downloadButton.setVisibility(View.GONE);
                else {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setEnabled(false);
                    holder.downloadButton.setText(R.string.sync_in_progress);
                    holder.downloadButton.setBackgroundColor(Color.GRAY);
                }
            }
            else {
                holder.downloadButton.setVisibility(View.VISIBLE);
                if (breather.online) {
                    // toggleSync reads this tag to find the row. Offline rows never get a fresh
                    // tag, but their button is disabled.
                    holder.downloadButton.setTag(position);

                    if (syncingAddress == null) {
                        holder.downloadButton.setEnabled(true);
                        holder.downloadButton.setText(R.string.sync);
                        holder.downloadButton.setBackgroundColor(getResources().getColor(R.color.colorEvnevex));
                    } else {
                        // While one device syncs, its own button becomes Cancel and the other
                        // online rows are greyed out.
                        if (!syncingAddress.equals(breather.breatherAddress)) {
                            holder.downloadButton.setEnabled(false);
                            holder.downloadButton.setText(R.string.sync);
                            holder.downloadButton.setBackgroundColor(Color.GRAY);
                        } else {
                            holder.downloadButton.setEnabled(true);
                            holder.downloadButton.setText(R.string.cancel);
                            holder.downloadButton.setBackgroundColor(getResources().getColor(R.color.colorEvnevex));
                        }
                    }
                } else {
                    holder.downloadButton.setEnabled(false);
                    holder.downloadButton.setText(R.string.out_of_range);
                    holder.downloadButton.setBackgroundColor(Color.GRAY);
                }

                // A new listener is set on each bind and replaces the one from any earlier bind of
                // this recycled view.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSync(v);
                    }
                });
            }

            // The progress bar appears only on the syncing row and starts at 1. Later STATUS binds
            // move it forward without a full rebind.
            if (syncingAddress != null && syncingAddress.equals(breather.breatherAddress)) {
                holder.syncProgress.setVisibility(View.VISIBLE);
                holder.syncProgress.setProgress(1);
                holder.syncProgress.bringToFront();
            }
            else {
                holder.syncProgress.setVisibility(View.GONE);
            }
        }

        /**
         * An empty payload list falls back to super, which calls the two-argument full bind. A
         * non-empty list is handled here, and only its first entry is checked.
         */
        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position, List<Object> payloads)
        {
            if (payloads.isEmpty())
                super.onBindViewHolder(holder, position, payloads);
            else {
                // Only the status text and progress bar are updated, so the rest of the row keeps
                // its last full bind; payloads other than "STATUS" change nothing.
                if (payloads.get(0) instanceof String && payloads.get(0).equals("STATUS")) {
                    BreatherSync breather = devices.get(position);
                    holder.statusText.setText(breather.statusText);
                    holder.syncProgress.setProgress(breather.downloadProgress);
                    holder.syncProgress.bringToFront();
                }
            }
        }

        /**
         * There is only one row layout, so the view type argument is not used.
         */
        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            View pv = LayoutInflater.from(context).inflate(R.layout.proximity_list_item, viewGroup, false);
            return new DeviceViewHolder(pv);
        }

        /**
         * Caches the row's views once per inflated layout and opens the dashboard when the whole
         * row is tapped.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public TextView nameText;
            public TextView addressText;
            public TextView statusText;
            public ImageView batteryIcon;
            public TextView tempText;
            public ImageView airflowIcon;
            public ImageView statusIcon;
            public TextView lifeText;
            public Button downloadButton;
            public ProgressBar syncProgress;

            public DeviceViewHolder(View itemView)
            {
                super(itemView);
                nameText = (TextView)itemView.findViewById(R.id.tvName);
                addressText = (TextView)itemView.findViewById(R.id.tvAddress);
                statusText = (TextView)itemView.findViewById(R.id.tvStatusField);
                batteryIcon = (ImageView)itemView.findViewById(R.id.ivBatt);
                tempText = (TextView)itemView.findViewById(R.id.tvTemp);
                airflowIcon = (ImageView)itemView.findViewById(R.id.ivDirection);
                statusIcon = (ImageView)itemView.findViewById(R.id.ivStatus);
                lifeText = (TextView)itemView.findViewById(R.id.tvBreatherLife);
                downloadButton = (Button)itemView.findViewById(R.id.btnDownload);
                syncProgress = (ProgressBar)itemView.findViewById(R.id.pbSync);

                itemView.setOnClickListener(this);
            }


            @Override
            public void onClick(View v)
            {
                Intent intent;
                // The position is read at click time, so it follows insertions and removals made
                // after the row was bound.
                int position = getAdapterPosition();
                BreatherSync breather = devices.get(position);
                if (breather == null)
                    return;
                // The dashboard gets a snapshot of the row's current readings. Its result comes
                // back with request code 9002 and is handled in onActivityResult.
                intent = new Intent(context, DashboardActivity.class);
                intent.putExtra("BLE_ADDRESS", breather.breatherAddress);
                intent.putExtra("DEVICE_NAME", breather.deviceName);
                intent.putExtra("FIRMWARE_VERSION", breather.firmwareVersion);
                intent.putExtra("FIRMWARE_UPDATE", breather.firmwareUpdate);
                intent.putExtra("REMAIN", breather.remain);
                intent.putExtra("DIRECTION", breather.direction);
                intent.putExtra("TEMPERATURE", breather.temperature);
                intent.putExtra("BATTERY_LIFE", breather.batteryLife);
                intent.putExtra("ONLINE", breather.online);
                startActivityForResult(intent, 9002);
            }
        }
    }

    void startScan() {
        bleManager.startScan();
    }

    /**
     * Adds space only below each row, which also leaves a gap after the last one. The value is in
     * raw pixels; onCreate passes 5.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration
    {
        private final int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = spacing;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only leaves the activity when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bleManager must exist before the adapter is built, because the adapter takes over its
        // breathers list.
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        bleManager = new BleManager(this);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        syncRequested = false;

        handler = new Handler();
        timerHandler = new Handler();

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorActionBar)));

        deviceList = (RecyclerView) findViewById(R.id.device_list);

        layoutManager = new LinearLayoutManager(this);

        deviceList.setLayoutManager(layoutManager);

        SpacingDecoration decoration = new SpacingDecoration(5);
        deviceList.addItemDecoration(decoration);

        // The adapter and bleManager share one list object, so there is no separate copy to keep
        // in sync.
        adapter = new DeviceListAdapter(this, bleManager.breathers);
        deviceList.setAdapter(adapter);

        // Swipe handling for list rows
        SwipeCallback swipeController = new SwipeCallback(new SwipeDeleteListener(this));
        new ItemTouchHelper(swipeController).attachToRecyclerView(deviceList);
        deviceList.addItemDecoration(new RecyclerTouchListener(this, swipeController));

        // Drawer for logout
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        Button logoutButton = (Button)findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(new LogoutClickListener(this));

        final SharedPreferences prefs = getSharedPreferences("evnevex_user_prefs", MODE_PRIVATE);
        // The checkbox starts from the stored preference. Reading isChecked straight after
        // setChecked returns that same stored value.
        autoDownload = prefs.getBoolean("autodownload", false);

        final CheckBox checkAuto = findViewById(R.id.cbAutoDownload);
        checkAuto.setChecked(autoDownload);

        checkAuto.setOnClickListener(new AutoDownloadClickListener(this));
        autoDownload = checkAuto.isChecked();

        final TextView installText = findViewById(R.id.install_text);
        installText.setOnClickListener(new InstallClickListener(this));

        final TextView prodInfoText = findViewById(R.id.prod_info_text);
        prodInfoText.setOnClickListener(new ProdInfoClickListener(this));

        final TextView moreInfoText = findViewById(R.id.more_info_text);
        moreInfoText.setOnClickListener(new MoreInfoClickListener(this));

        final TextView contactText = findViewById(R.id.contact_us_text);
        contactText.setOnClickListener(new ContactClickListener(this));

        final TextView versionText = findViewById(R.id.version_text);
        versionText.setText("Version 1.4.2 [3030]");

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Configure bluetooth
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The result of the enable prompt is handled in onActivityResult under 9001, where
        // refusing closes the activity.
        if (!bluetoothAdapter.isEnabled()) {
            // Request user to enable BT
            Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(btIntent, 9001);
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshHandler(this));

        boolean authed = prefs.getBoolean("authenticated", false);
        String userId = prefs.getString("userId", "");

        // A missing flag or an empty user id sends the user to the login screen, and the return
        // skips scanning and the user check.
        if (!authed || userId.length() <= 0) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
            return;
        }
        else {
            // On Android 6.0 and later, BLE scans need coarse location at runtime. When it is
            // granted, scanning starts now; otherwise the request goes out with code 1, either
            // directly or after the rationale dialog is dismissed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                switch (permissionCheck) {
                    case PackageManager.PERMISSION_GRANTED:
                        startScan();
                        break;
                    default: {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Ventora needs access to location services");
                            builder.setMessage("Location Services is needed to find Ventora Breathers around you.");
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setOnDismissListener(new LocationPermissionRequester(this));
                            builder.show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                        }
                    }
                }
            }
            else
                startScan();
        }

        // Only reached for a logged-in user; it checks the account on a background thread.
        new UserCheckTask().execute(userId);
    }

    /**
     * Fetches the user record by id. The body is read into a string, but onPostExecute acts only
     * on the response status.
     */
    private class UserCheckTask extends AsyncTask<String, Void, String> {
        HttpURLConnection urlConnection;

        @Override
        protected String doInBackground(String... args) {
            StringBuilder result = new StringBuilder();

            try {
                URL url = new URL("https://api.ventora.example/api/v1/users/" + args[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connection and read each time out after 20 seconds. A timeout is only logged and
                // leaves the result empty or partial.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                // Lines are joined without separators, since the body is read as one string.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                // Error responses make getInputStream throw, so no body is read; onPostExecute
                // still asks the same connection object for its status.
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                int status = urlConnection.getResponseCode();
                // Only a 401 status acts: it opens the login screen and closes this activity.
                // Every other status, and any exception, leaves the activity as it is.
                if (status == 401) {
                    // Log out
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Scanning is stopped here as well, so it does not outlive the activity.
        bleManager.stopScan();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Undoes the two registrations made in onResume, so no broadcasts or polls reach a paused
        // activity.
        unregisterReceiver(statusReceiver);
        timerHandler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only request code 1, the location request from onCreate, is handled.
        switch (requestCode) {
            case 1:
                // If the permission is refused, or the request is interrupted with no result, a
                // dialog explains that breathers cannot be found, and the activity is closed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                    startScan();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Need Bluetooth!");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover breathers.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new NoOpDismissListener(this));
                    builder.show();
                    finish();
                }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The temperature unit is reloaded and every row is rebound, so a unit change made on
        // another screen shows at once.
        final SharedPreferences prefs = getSharedPreferences("evnevex_user_prefs", MODE_PRIVATE);
        useFahrenheit = prefs.getBoolean("fahrenheit", false);
        adapter.notifyDataSetChanged();

        registerReceiver(statusReceiver, createStatusFilter());

        // post runs the polling task as soon as possible rather than after a delay; onPause
        // removes it again.
        timerHandler.post(pollRunnable);
    }
}
