package com.evnevex.breather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.evnevex.breather.database.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;
import standin.StandIns;

/** Each test runs on a fresh phone: Bluetooth on, permissions granted, a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ServerStandIn server;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.start();
    }

    @After
    public void stopStandIns() throws Exception {
        server.stop();
        standin.BreatherStandIn.reset();
        // The database is a process-wide singleton; each test's app has a fresh data folder.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDatabase db = (AppDatabase) instance.get(null);
        if (db != null)
            db.close();
        instance.set(null, null);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("evnevex_user_prefs", 0);
    }

    /** Signs a new account in, as a finished login leaves it, and returns its id. */
    protected String signIn() {
        String id = server.addAccount("ann@example.com", "secret1");
        prefs().edit().putBoolean("authenticated", true).putString("userId", id).commit();
        return id;
    }

    protected MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the main looper run, with the clock moving on, for this many seconds. */
    protected static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Runs the main looper until the condition holds, its clock moving on as time passes; background
     * work (the server) is waited for.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lays the list out now, so that its rows show what the adapter was last told. */
    protected static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog that is showing last, which is closed. */
    protected static String alert() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        org.robolectric.shadows.ShadowAlertDialog.reset();
        return message;
    }

    /** Presses a button of the dialog that is showing last. */
    protected static void press(int which) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The breather's newest connection drops, as when it goes out of range; returns that link. */
    protected static BluetoothGatt dropLink(String address) {
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        BluetoothGatt link = links.get(links.size() - 1);
        shadowOf(link).notifyDisconnection(address);
        return link;
    }

    protected static Activity next(Activity from) {
        return StandIns.next(from);
    }
}
