/*
 * Sets the host up as a phone the app runs on (Robolectric is the host here): Bluetooth LE present
 * and on, coarse location granted, the server stand-in running. The app targets SDK 28, so it has
 * its Bluetooth through BLUETOOTH and BLUETOOTH_ADMIN, which are granted at install; Robolectric's
 * Bluetooth shadows ask for nothing more. It also follows the app from screen to screen, as the
 * system would start each activity that the current one asks for.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class StandIns {
    public static ServerStandIn start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServerStandIn server = new ServerStandIn();
        server.start();
        return server;
    }

    /** Starts the activity that this one asked for last, as the system would; null if none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null)
            return null;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
