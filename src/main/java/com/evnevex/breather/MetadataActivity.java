/*
 * Lets the user name and describe a breather, then sends that name to the breather, the local
 * database and the server. onCreate fills the form from the caller's BLE_ADDRESS and DEVICE_NAME
 * extras and builds the four choice spinners, and the submit and cancel listeners drive the rest.
 * The GATT steps run in order: initBluetooth, connect, findCharacteristic on the discovered
 * services, then writeName, with gatt and nameCharacteristic carried between them as fields.
 * saveBreather updates the local row and returns the result, while buildJson and UploadTask send
 * the form to the server's "metadata" path.
 */
package com.evnevex.breather;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevex.breather.database.AppDatabase;
import com.evnevex.breather.database.Device;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Names a breather: the name is written to the breather over GATT (MetadataGattCallback), stored
 * in its devices row and, with the rest of the form, uploaded to the server. The caller gets
 * "breather_address" and "name" back.
 */
public class MetadataActivity extends AppCompatActivity {
    static final String TAG = "MetadataActivity";

    private static final String SERVICE_UUID = "fd249a00-0abb-45a1-8096-07133a649214";
    private static final String NAME_CHARACTERISTIC_UUID = "fd249a07-0abb-45a1-8096-07133a649214";

    BluetoothGatt gatt;
    /**
     * writeName, saveBreather and buildJson all send this field rather than the text in nameField,
     * so an edit reaches them only once it is copied here.
     */
    String deviceName;
    private String deviceAddress;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattCharacteristic nameCharacteristic;

    EditText nameField;
    Spinner typeSpinner;
    Spinner assetTypeSpinner;
    Spinner locationSpinner;
    Spinner operationSpinner;
    ProgressBar savingProgress;
    TextView savingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metadata);

        deviceAddress = getIntent().getStringExtra("BLE_ADDRESS");
        deviceName = getIntent().getStringExtra("DEVICE_NAME");

        nameField = findViewById(R.id.nameField);
        nameField.setText(deviceName);
        typeSpinner = spinner(R.id.typeSpinner, R.array.breather_types);
        assetTypeSpinner = spinner(R.id.assetTypeSpinner, R.array.asset_types);
        locationSpinner = spinner(R.id.locationSpinner, R.array.locations);
        operationSpinner = spinner(R.id.operationSpinner, R.array.operations);
        savingProgress = findViewById(R.id.savingProgress);
        savingText = findViewById(R.id.savingText);

        Button submit = findViewById(R.id.btnSave);
        submit.setOnClickListener(new MetadataSubmitClickListener(this, submit));
        findViewById(R.id.btnCancel).setOnClickListener(new MetadataCancelClickListener(this));
    }

    /** Back leaves the same result as Cancel, which the callers read. */
    @Override
    public void onBackPressed() {
        new MetadataCancelClickListener(this).onClick(null);
    }

    /**
     * Fills a spinner from a string-array resource with the platform's standard item and drop-down
     * layouts, and the first entry stays selected until the user picks another.
     */
    private Spinner spinner(int id, int entries) {
        Spinner spinner = findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Returns false, after logging, when the system has no Bluetooth service or no adapter.
     * connect uses bluetoothAdapter and so needs this to have returned true first.
     */
    boolean initBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    void connect() {
        // autoConnect is false, so this tries a direct connection to the stored address, and GATT
        // events from it go to MetadataGattCallback.
        gatt = bluetoothAdapter.getRemoteDevice(deviceAddress).connectGatt(this, false, new MetadataGattCallback(this));
    }

    /**
     * Keeps the characteristic whose UUID string equals NAME_CHARACTERISTIC_UUID inside the
     * service matching SERVICE_UUID. The comparison is on lowercase text, which is how
     * UUID.toString prints. If several match, the last one stays, and if none match,
     * nameCharacteristic keeps its earlier value.
     */
    void findCharacteristic(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            if (!service.getUuid().toString().equals(SERVICE_UUID))
                continue;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().equals(NAME_CHARACTERISTIC_UUID))
                    nameCharacteristic = characteristic;
            }
        }
    }

    void writeName() {
        // Without a found characteristic this call issues no write, so no write callback follows
        // from it.
        if (nameCharacteristic == null) {
            Log.w(TAG, "Name characteristic not found");
            return;
        }
        nameCharacteristic.setValue(deviceName);
        gatt.writeCharacteristic(nameCharacteristic);
    }

    void saveBreather() {
        AppDatabase db = AppDatabase.getInstance(this);
        Device device = db.deviceDao().findByAddress(deviceAddress);
        // Only the name is changed, and the row is looked up by address and written back whole.
        device.name = deviceName;
        db.deviceDao().update(device);

        Intent intent = new Intent();
        intent.putExtra("breather_address", deviceAddress);
        intent.putExtra("name", deviceName);
        // The caller reads the address and new name from these extras, and finish hands them back.
        setResult(RESULT_OK, intent);
        finish();
    }

    JSONObject buildJson() {
        try {
            JSONObject json = new JSONObject();
            // An empty string is sent when no user id has been stored.
            json.put("userId", getSharedPreferences("evnevex_user_prefs", MODE_PRIVATE).getString("userId", ""));
            json.put("address", deviceAddress);
            json.put("name", deviceName);
            // Each spinner sends the text of its selected entry, not its position.
            json.put("breatherType", typeSpinner.getSelectedItem().toString());
            json.put("assetType", assetTypeSpinner.getSelectedItem().toString());
            json.put("location", locationSpinner.getSelectedItem().toString());
            json.put("operation", operationSpinner.getSelectedItem().toString());
            return json;
        } catch (JSONException e) {
            Log.w(TAG, "metadata json", e);
            return null;
        }
    }

    class UploadTask extends AsyncTask<String, Void, Integer> {
        // The HTTP status of the answer, or 0 when the server could not be reached.
        @Override
        protected Integer doInBackground(String... args) {
            try {
                // args[0] is the JSON text from buildJson, and the answer body goes into a builder
                // that is then dropped, so only the status comes back.
                return ServerApi.postJson("metadata", args[0], new StringBuilder());
            } catch (Exception e) {
                Log.w(TAG, "metadata upload failed", e);
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            // The outcome is only logged, and the activity's result does not depend on it.
            Log.i(TAG, "metadata upload: " + status);
        }
    }
}
