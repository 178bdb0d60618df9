/*
 * Shows one device's status, taken from the launching Intent, and offers Bluetooth LE actions on
 * that device. onCreate reads the extras, fills the life, airflow, temperature and battery views,
 * and attaches click listeners, most of which are given this activity. The locate and reset-log
 * actions each fetch the adapter, record a pendingCommand and open a GATT connection whose events
 * go to gattCallback. findCharacteristics picks the log and locate characteristics out of a
 * service list, and the two write methods need those fields set. A firmware upgrade is not run
 * here: requestFirmwareUpgrade returns the address and action to the calling activity as its
 * result, and onDestroy closes any open connection.
 */
package com.evnevex.breather;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * callPhone and sendEmail at the end fulfil DashboardOptionsDialog.ContactActions.
 */
public class DashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,DashboardOptionsDialog.ContactActions {
    static final String TAG = DashboardActivity.class.getSimpleName();
    /**
     * These are compared with UUID.toString(), which produces lowercase text, so all three strings
     * must stay lowercase or findCharacteristics matches nothing.
     */
    public String serviceUuid = "fd249a00-0abb-45a1-8096-07133a649214";
    public String logCharacteristicUuid = "fd249a06-0abb-45a1-8096-07133a649214";
    private String locateCharacteristicUuid = "fd249a01-0abb-45a1-8096-07133a649214";


    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until connectGatt runs and again after onDestroy; writeCharacteristic returns without
     * writing while it is null.
     */
    BluetoothGatt gatt;
    String deviceAddress;
    /**
     * Reset to false in onCreate and set to true only when a rename comes back through
     * onActivityResult.
     */
    boolean nameChanged;

    private final BluetoothGattCallback gattCallback = new DashboardGattCallback(this);
    private Boolean firmwareUpdate;
    private int firmwareVersion;
    private boolean online;

    /**
     * Both are set only by findCharacteristics; they stay null until a matching service and
     * characteristic have been passed in, and they keep their old value if a later list lacks
     * them.
     */
    public BluetoothGattCharacteristic logCharacteristic;
    public BluetoothGattCharacteristic locateCharacteristic;

    /**
     * Scans every service, but only the one whose UUID equals serviceUuid is searched for
     * characteristics; a null list returns and leaves both fields unchanged.
     */
    void findCharacteristics(List<BluetoothGattService> services) {

        if (services == null)
            return;

        for (BluetoothGattService gattService : services) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            if (gattService.getUuid().toString().equals(serviceUuid)) {
                for(BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String s = gattCharacteristic.getUuid().toString();
                    // The two UUIDs differ, so a characteristic matches at most one of them;
                    // continue only skips the second test.
                    if (s.equals(logCharacteristicUuid)) { logCharacteristic = gattCharacteristic; continue; }
                    if (s.equals(locateCharacteristicUuid)) { locateCharacteristic = gattCharacteristic; continue; }
                }
            }
        }
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first. For example, "02" gives
     * 0*16+2 = 2, and "ff" gives 15*16+15 = 255, which the byte cast stores as -1. The input needs
     * an even length, because an odd one makes charAt(i + 1) throw on the last pair.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Shows a string resource with only an OK button; the null listener means that button just
     * dismisses the dialog.
     */
    void showMessageDialog(int message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Creates a new GATT client for deviceAddress and stores it in gatt. The connection completes
     * later and is reported to gattCallback, so true only means the attempt was started.
     */
    private boolean connectGatt() {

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
     * Looks up the Bluetooth system service and its adapter on every call. On false, which is
     * logged, callers stop before connectGatt, since that method uses bluetoothAdapter.
     */
    private boolean initBluetooth()
    {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Writes the single byte 2 to the locate characteristic. locateCharacteristic must already be
     * set by findCharacteristics, because setValue is called on it directly.
     */
    final void sendLocateCommand()
    {
        Log.v(TAG, "locate");
        byte[] value = hexToBytes("02");
        locateCharacteristic.setValue(value);
        writeCharacteristic(locateCharacteristic);
    }

    /**
     * Writes nothing itself: it stores "locate" in pendingCommand and a locateCountdown of 5, then
     * opens the connection. Both fields are set before connectGatt, so they are in place before
     * any callback from that connection can run.
     */
    private void startLocate()
    {
        if (!initBluetooth())
            return;

        pendingCommand = "locate";
        locateCountdown = 5;
        connectGatt();
    }

    /**
     * Writes four 0xFF bytes, each -1 as a signed byte, to the log characteristic; like
     * sendLocateCommand, it needs logCharacteristic to be set first.
     */
    final void resetLogCount()
    {
        Log.v(TAG, "reset log count");
        byte[] value = new byte[] { -1,-1,-1,-1  };
        logCharacteristic.setValue(value);
        writeCharacteristic(logCharacteristic);
    }

    /**
     * Same flow as startLocate but with pendingCommand "reset_log" and no countdown; nothing
     * happens if initBluetooth fails.
     */
    final void resetLog() {
        if (!initBluetooth())
            return;

        pendingCommand = "reset_log";
        connectGatt();
    }

    /**
     * The positive button is handled by a ResetDialogListener that gets this activity, and cancel
     * only closes the dialog.
     */
    final void showUpgradeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_upgrade_title);
        builder.setMessage(R.string.dialog_upgrade_message);
        builder.setPositiveButton(R.string.dialog_upgrade_button, new ResetDialogListener(this));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Hands the upgrade to the activity that started this one: the result carries the device
     * address and the action name. setResult must come before finish() for the caller to receive
     * it with RESULT_OK.
     */
    final void requestFirmwareUpgrade()
    {
        Intent intent = new Intent();
        intent.putExtra("breather_address", deviceAddress);
        intent.putExtra("dashboard_action", "action_upgrade_fw");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns with only a log warning when there is no adapter, no connection or no
     * characteristic. Otherwise it queues the write; the outcome goes to the callback given to
     * connectGatt and is not checked here.
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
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

    TextView temperatureView;
    /**
     * Celsius value from the launching Intent; fahrenheit is derived from it once in onCreate.
     */
    double temperature;
    double fahrenheit;

    private TextView nameView;
    Handler uiHandler;
    String deviceName;
    /**
     * Set to "locate" or "reset_log" just before a connection is opened.
     */
    String pendingCommand;
    /**
     * Reset to zero in each onCreate.
     */
    int tapCount;

    /**
     * Only request code 1 is handled. On RESULT_OK, its Intent's "name" extra replaces deviceName
     * and the shown title and sets nameChanged; any other result leaves all three unchanged.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        switch (request) {
            case 1:
                if (result == RESULT_OK) {
                    deviceName = data.getStringExtra("name");
                    nameView.setText(deviceName);
                    nameChanged = true;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        nameChanged = false;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorActionBar)));

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        TextView textView = (TextView) findViewById(R.id.version_text);
        textView.setText("Version 1.4.2 [3030]");

        Button button = (Button) findViewById(R.id.btnLogout);
        button.setOnClickListener(new LogoutClickListener2(this));

        textView = (TextView) findViewById(R.id.install_text);
        textView.setOnClickListener(new InstallClickListener2(this));

        textView = (TextView) findViewById(R.id.prod_info_text);
        textView.setOnClickListener(new InfoClickListener(this));

        textView = (TextView) findViewById(R.id.more_info_text);
        textView.setOnClickListener(new MoreInfoClickListener(this));

        textView = (TextView) findViewById(R.id.contact_us_text);
        textView.setOnClickListener(new DashboardHelpClickListener(this));

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Every device value comes from the launching Intent, and each default applies when its
        // extra is missing. For example, TEMPERATURE defaults to -100, which the range check below
        // shows as "na".
        Intent intent = getIntent();
        deviceAddress = intent.getStringExtra("BLE_ADDRESS");
        deviceName = intent.getStringExtra("DEVICE_NAME");
        firmwareVersion = intent.getIntExtra("FIRMWARE_VERSION",0);
        firmwareUpdate = intent.getBooleanExtra("FIRMWARE_UPDATE",false);
        double remain = intent.getDoubleExtra("REMAIN",100);
        int direction = intent.getIntExtra("DIRECTION",1);
        temperature = intent.getDoubleExtra("TEMPERATURE",-100);
        // Derived once here; for example, 25.0 °C gives 1.8 * 25 + 32 = 77.0 °F.
        fahrenheit = 1.8 * temperature + 32.0;
        int battery = intent.getIntExtra("BATTERY_LIFE",100);

        online = intent.getBooleanExtra("ONLINE",false);

        nameView = (TextView) findViewById(R.id.tvName);

        nameView.setText(deviceName);

        ImageView imageView = (ImageView) findViewById(R.id.ivEdit);
        // Renaming is offered only when the device is online. Otherwise the edit icon, with the
        // frame that holds its word, is removed from the layout.
        if (online) {
            imageView.setOnClickListener(new EditNameClickListener(this));
        } else {
            ((View) imageView.getParent()).setVisibility(View.GONE);
        }

        imageView = (ImageView) findViewById(R.id.ivInfo1);
        imageView.setOnClickListener(new Info1ClickListener(this));

        imageView = (ImageView) findViewById(R.id.ivInfo2);
        imageView.setOnClickListener(new Info2ClickListener(this));

        imageView = (ImageView) findViewById(R.id.ivInfo3);
        imageView.setOnClickListener(new TemperatureInfoListener(this));

        imageView = (ImageView) findViewById(R.id.ivInfo4);
        imageView.setOnClickListener(new BatteryInfoClickListener(this));

        textView = (TextView) findViewById(R.id.tvFwVersion);

        // Firmware codes 3 through 12 map to version labels; any other code, including the default
        // 0, shows an empty string.
        String versionText;
        switch (firmwareVersion) {
            case 3: versionText = "Version: 2.0b5"; break;
            case 4: versionText = "Version: 2.0b6"; break;
            case 5: versionText = "Version: 2.0b7"; break;
            case 6: versionText = "Version: 2.0b8"; break;
            case 7: versionText = "Version: 2.0b9"; break;
            case 8: versionText = "Version: 2.0b10"; break;
            case 9: versionText = "Version: 2.0b11"; break;
            case 10: versionText = "Version: 2.0b12"; break;
            case 11: versionText = "Version: 2.0b13"; break;
            case 12: versionText = "Version: 2.0"; break;
            default: versionText = ""; break;
        }
        textView.setText(versionText);

        Button btnUpgradeFw = (Button) findViewById(R.id.btnUpgradeFw);
        // The upgrade button appears only when the Intent flags an update; otherwise GONE removes
        // it from the layout.
        if (firmwareUpdate) {
            btnUpgradeFw.setOnClickListener(new DashboardClickListener(this));
        } else {
            btnUpgradeFw.setVisibility(View.GONE);
        }

        // Created on the main thread with no looper argument, so this handler and the one made at
        // the end of onCreate both post to the main looper.
        uiHandler = new Handler();
        tapCount = 0;

        // Taps on the name go to ResetLogClickListener, with tapCount starting at zero just above.
        nameView.setOnClickListener(new ResetLogClickListener(this));

        BreatherLifeView view = (BreatherLifeView) findViewById(R.id.bvBreather);
        // The cast truncates, so a remain of 57.9 draws and prints 57 percent. invalidate is
        // needed because percent is a plain field, and assigning it does not redraw the view.
        view.percent = (int)remain;
        view.invalidate();

        textView = (TextView) findViewById(R.id.tvBreatherLife);
        textView.setText(Integer.toString((int)remain) + "% REMAINING");

        textView = (TextView) findViewById(R.id.tvAirflow);
        ImageView imageView2 = (ImageView) findViewById(R.id.ivAirflow);
        int iconId;

        // -1 means ambient air, 0 means both, and any other value, including the default 1, means
        // headspace.
        if (direction == -1) {
            textView.setText("Ambient Air");
            iconId = R.drawable.dash_airflow_ambient;
        } else if (direction == 0) {
            textView.setText("Asset Headspace and Ambient Air");
            iconId = R.drawable.dash_airflow_both;
        } else {
            textView.setText("Asset Headspace");
            iconId = R.drawable.dash_airflow_headspace;
        }
        imageView2.setImageDrawable(ContextCompat.getDrawable(this, iconId));

        temperatureView = (TextView) findViewById(R.id.tvTemp);
        imageView2 = (ImageView) findViewById(R.id.ivTemp);
        // Only readings strictly between -30 and 105 °C are shown; anything else, such as the
        // default -100, prints "na" with the coldest icon.
        if (temperature > -30.0 && temperature < 105.0) {
            // The unit comes from the "fahrenheit" preference and is Celsius if unset. Both units
            // are rounded: 21.6 °C shows as 22 °C, or as 71 °F from 70.88.
            SharedPreferences prefs = getSharedPreferences("evnevex_user_prefs", MODE_PRIVATE);
            boolean isFahrenheit = prefs.getBoolean("fahrenheit", false);
            if (isFahrenheit) {
                temperatureView.setText(Integer.toString((int) Math.round(fahrenheit)) +  '\u00b0' + " F");
            } else {
                temperatureView.setText(Integer.toString((int) Math.round(temperature)) + '\u00b0' + " C");
            }
            // Icon bands use the Celsius value whatever unit is shown, with strict bounds: both
            // 40.0 and exactly 48.0 give dash_temp_2.
            if (temperature > 64.0) {
                iconId = R.drawable.dash_temp_4;
            } else if (temperature > 48.0) {
                iconId = R.drawable.dash_temp_3;
            } else if (temperature > 32.0) {
                iconId = R.drawable.dash_temp_2;
            } else if (temperature > 16.0) {
                iconId = R.drawable.dash_temp_1;
            } else {
                iconId = R.drawable.dash_temp_0;
            }
        } else {
            temperatureView.setText("na");
            iconId = R.drawable.dash_temp_0;
        }
        imageView2.setImageDrawable(ContextCompat.getDrawable(this, iconId));

        textView = (TextView) findViewById(R.id.tvBattery);
        textView.setText(Integer.toString(battery) + "% REMAINING");

        imageView2 = (ImageView) findViewById(R.id.ivBattery);

        // Bands of ten with strict comparisons: 95 gives dash_battery_9, exactly 90 gives
        // dash_battery_8, and 10 or less gives dash_battery_0.
        if (battery > 90) {
            iconId = R.drawable.dash_battery_9;
        } else if (battery > 80) {
            iconId = R.drawable.dash_battery_8;
        } else if (battery > 70) {
            iconId = R.drawable.dash_battery_7;
        } else if (battery > 60) {
            iconId = R.drawable.dash_battery_6;
        } else if (battery > 50) {
            iconId = R.drawable.dash_battery_5;
        } else if (battery > 40) {
            iconId = R.drawable.dash_battery_4;
        } else if (battery > 30) {
            iconId = R.drawable.dash_battery_3;
        } else if (battery > 20) {
            iconId = R.drawable.dash_battery_2;
        } else if (battery > 10) {
            iconId = R.drawable.dash_battery_1;
        } else {
            iconId = R.drawable.dash_battery_0;
        }
        imageView2.setImageDrawable(ContextCompat.getDrawable(this, iconId));

        ImageView imageView3 = (ImageView) findViewById(R.id.ivList);
        imageView3.setOnClickListener(new DashboardResultListener(this));

        imageView3 = (ImageView) findViewById(R.id.ivUnitChange);
        imageView3.setOnClickListener(new TemperatureUnitToggle(this));

        imageView3 = (ImageView) findViewById(R.id.ivMoreInfo);
        imageView3.setOnClickListener(new MoreInfoClickListener(this));

        imageView3 = (ImageView) findViewById(R.id.ivContact);
        imageView3.setOnClickListener(new DashboardHelpClickListener(this));

        // Runs on every onCreate, so a recreated activity asks again. An online device sent with
        // no FIRMWARE_VERSION extra counts as version 0 and is also asked.
        if (online && firmwareVersion < 11)
            showUpgradeDialog();

        handler = new Handler();
    }

    Handler handler;
    int locateCountdown;

    /**
     * Returning false while offline shows no options menu, so the locate action exists only for an
     * online device.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (online) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main, menu);
            return true;
        }
        return false;
    }

    /**
     * disconnect and close release the GATT client, and clearing gatt makes writeCharacteristic
     * refuse any later write.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * action_locate starts the locate flow; every other item, including the up arrow, gets the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_locate) {
            startLocate();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every drawer item only closes the drawer; returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is needed.
     */
    @Override
    public void callPhone() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-010-0199"));
        startActivity(callIntent);
    }

    /**
     * The message/rfc822 type aims the share at mail apps, and createChooser makes the user pick
     * one each time instead of using a default.
     */
    @Override
    public void sendEmail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
        i.putExtra(Intent.EXTRA_SUBJECT, "Info Request");
        i.setType("message/rfc822");
        startActivity(Intent.createChooser(i, "Choose an email provider :"));
    }
}
