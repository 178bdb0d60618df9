/*
 * Exercises MainActivity's breather list against test breathers that advertise at chosen addresses
 * and readings, under Robolectric's main looper clock. Tests move time with idleSeconds, so the
 * periodic scan windows run and found breathers get read. They then check the rows' texts and
 * icons, the saved rows in AppDatabase and whether a scan is running. The helpers read rows by
 * adapter position, map drawables back to resource ids, and make touch gestures for
 * swipe-to-delete. One test reaches the pull-to-refresh listener by reflection.
 */
package com.evnevex.breather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnevex.breather.database.AppDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.lang.reflect.Field;

import standin.BreatherStandIn;

public class BreatherListTest extends AppTest {
    /**
     * The two addresses differ only in their last byte, so the rows' order can be checked.
     */
    static final String FIRST = "C4:64:E3:00:00:01", SECOND = "C4:64:E3:00:00:02";

    static MainActivity.DeviceListAdapter.DeviceViewHolder row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.device_list);
        // The row is null unless the list has laid out that position, so callers idle the looper
        // first.
        return (MainActivity.DeviceListAdapter.DeviceViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static int icon(ImageView view) {
        // Robolectric records the resource a drawable was loaded from, which lets an icon be
        // compared with an R.drawable id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static boolean scanning() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // A scan counts as running while any callback is registered with the adapter's LE scanner.
        return !scanner.getScanCallbacks().isEmpty();
    }

    @Test
    public void twoBreathersInRangeAreListedWithTheirReadings() {
        signIn();
        BreatherStandIn first = BreatherStandIn.add(FIRST);
        BreatherStandIn second = BreatherStandIn.add(SECOND);
        // The second breather's readings are set below the defaults so that every column of its
        // row differs from the first. For example, -4.6 degrees must show as "-5° C", so the value
        // is rounded, not cut.
        second.temperature = -4.6;
        second.battery = 35;
        second.direction = -1;
        second.remain = 5.5;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Two seconds of clock let the scan find both breathers and their readings reach the rows.
        idleSeconds(2);

        assertEquals(2, main.adapter.getItemCount());
        MainActivity.DeviceListAdapter.DeviceViewHolder one = row(main, 0), two = row(main, 1);
        assertEquals("Example Breather", text(one.nameText));
        assertEquals(FIRST, text(one.addressText));
        assertEquals("Last Sync: na", text(one.statusText));
        assertEquals("22° C", text(one.tempText));
        assertEquals("80%", text(one.lifeText));
        // With the defaults, the first breather shows a full battery, equal airflow and green
        // status. The second breather's battery of 35 maps to battery_20, direction -1 maps to
        // airflow_up, and a remaining life of 5.5 shows as "5%" with yellow status.
        assertEquals(R.drawable.battery_full, icon(one.batteryIcon));
        assertEquals(R.drawable.airflow_equal, icon(one.airflowIcon));
        assertEquals(R.drawable.status_green, icon(one.statusIcon));
        assertEquals(SECOND, text(two.addressText));
        assertEquals("-5° C", text(two.tempText));
        assertEquals("5%", text(two.lifeText));
        assertEquals(R.drawable.battery_20, icon(two.batteryIcon));
        assertEquals(R.drawable.airflow_up, icon(two.airflowIcon));
        assertEquals(R.drawable.status_yellow, icon(two.statusIcon));
        // The reading is also saved: the first breather's row in the database has a remaining life
        // of 80.
        assertEquals(80.0, AppDatabase.getInstance(app).deviceDao().findByAddress(FIRST).remain, 0.001);
        assertEquals(2, AppDatabase.getInstance(app).deviceDao().getAll().size());

        prefs().edit().putBoolean("fahrenheit", true).commit();
        // Pausing and resuming makes the screen pick up the new "fahrenheit" preference without a
        // new scan. The test expects 71 and 24 for the two breathers.
        controller.pause().resume();
        idleSeconds(1);
        assertEquals("71° F", text(row(main, 0).tempText));
        assertEquals("24° F", text(row(main, 1).tempText));
    }

    @Test
    public void firmwareBelowNineSendsTheLifeUsedAndBelowElevenIsOfferedTheUpgrade() {
        signIn();
        BreatherStandIn breather = BreatherStandIn.add(FIRST);
        // Firmware 7 lies below both limits in the test name, so the life-used format applies and
        // an upgrade is flagged.
        breather.firmware = 7;
        breather.remain = 8.75; // 91.25 % used: bytes A5 23
        MainActivity main = startMain();
        idleSeconds(2);
        // 8.75 remaining is expected as "8%" with yellow status.
        assertEquals("8%", text(row(main, 0).lifeText));
        assertEquals(R.drawable.status_yellow, icon(row(main, 0).statusIcon));
        assertTrue(main.adapter.devices.get(0).firmwareUpdate);
    }

    @Test
    public void savedBreathersComeBackBeforeAnyScan() {
        signIn();
        BreatherStandIn breather = BreatherStandIn.add(FIRST);
        breather.battery = 55;
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idleSeconds(2);
        // The first activity is taken through to destroy, leaving only what it saved in the
        // database. Then the breather stops advertising, so nothing new can come from a scan.
        first.pause().stop().destroy();
        breather.inRange = false;

        MainActivity main = startMain();
        // The saved row is already in the adapter before the looper runs, so it comes from storage
        // and not from a scan.
        assertEquals(1, main.adapter.getItemCount());
        idleSeconds(1);
        assertEquals(FIRST, text(row(main, 0).addressText));
        assertEquals("22° C", text(row(main, 0).tempText));
        // The saved battery of 55 maps to battery_40. The row shows out of range because the
        // breather is no longer seen.
        assertEquals(R.drawable.battery_40, icon(row(main, 0).batteryIcon));
        assertEquals(app.getString(R.string.out_of_range), text(row(main, 0).downloadButton));
    }

    @Test
    public void aBreatherMissingAWholeScanWindowIsOutOfRangeUntilSeenAgain() {
        signIn();
        BreatherStandIn breather = BreatherStandIn.add(FIRST);
        MainActivity main = startMain();
        idleSeconds(2);
        assertEquals(app.getString(R.string.sync), text(row(main, 0).downloadButton));

        breather.inRange = false;
        // 90 seconds pass with the breather silent. The test expects this to cover at least one
        // complete scan window in which it is missed.
        idleSeconds(20 + 50 + 20);
        assertEquals(app.getString(R.string.out_of_range), text(row(main, 0).downloadButton));

        breather.inRange = true;
        breather.temperature = 30.2;
        // 52 seconds reach a later scan window, in which the breather is seen again and its new
        // temperature of 30.2 shows as "30° C".
        idleSeconds(50 + 2);
        assertEquals(app.getString(R.string.sync), text(row(main, 0).downloadButton));
        assertEquals("30° C", text(row(main, 0).tempText));
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        // Down and up time are the same moment; only the position and action matter to the list's
        // touch handling.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // The list is drawn into a throwaway bitmap after each event, so that anything done during
        // drawing runs as it would on screen. The looper then runs the posted work.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes the row to the left until its delete button shows, then taps the button. */
    static void swipeAndTapDelete(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.device_list);
        View item = row(main, position).itemView;
        // All touches happen at the row's vertical middle. They start 10 pixels inside its right
        // edge.
        float y = item.getTop() + item.getHeight() / 2f, right = item.getRight() - 10;
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        // A short 60-pixel move comes before the long one, so the gesture is taken as a drag
        // before it travels 250 pixels left.
        touch(list, MotionEvent.ACTION_MOVE, right - 60, y);
        touch(list, MotionEvent.ACTION_MOVE, right - 250, y);
        touch(list, MotionEvent.ACTION_UP, right - 250, y);
        // A second passes so that the row settles in its open position before the delete button is
        // tapped.
        idleSeconds(1);
        // The tap lands 50 pixels from the right edge, where the swiped row exposes the delete
        // button.
        touch(list, MotionEvent.ACTION_DOWN, right - 50, y);
        touch(list, MotionEvent.ACTION_UP, right - 50, y);
    }

    @Test
    public void swipingARowAndTappingDeleteRemovesTheBreatherUnlessASyncRuns() throws Exception {
        signIn();
        BreatherStandIn first = BreatherStandIn.add(FIRST);
        BreatherStandIn second = BreatherStandIn.add(SECOND);
        MainActivity main = startMain();
        idleSeconds(2);
        first.inRange = false;
        // The data file is named after the address without colons. It is created here so that the
        // test can check deletion removes it.
        File data = new File(app.getFilesDir(), "C464E3000001");
        assertTrue(data.createNewFile());

        swipeAndTapDelete(main, 0);
        assertEquals(1, main.adapter.getItemCount());
        assertEquals(SECOND, main.adapter.devices.get(0).breatherAddress);
        assertNull(AppDatabase.getInstance(app).deviceDao().findByAddress(FIRST));
        // Deleting removes the breather from the adapter, from the database and from the app's
        // files.
        assertFalse(data.exists());

        row(main, 0).downloadButton.performClick();
        // With the second breather out of range, the sync it was asked for cannot get past
        // connecting, so it is still running during the swipe.
        second.inRange = false; // the sync stays at "Connecting..."
        assertTrue(main.syncRequested);
        swipeAndTapDelete(main, 0);
        assertEquals(1, main.adapter.getItemCount());
        // While a sync is requested, the delete is refused and both the row and its database entry
        // stay.
        assertNotNull(AppDatabase.getInstance(app).deviceDao().findByAddress(SECOND));
    }

    @Test
    public void pullToRefreshStartsAScanWindowNow() throws Exception {
        signIn();
        MainActivity main = startMain();
        // After 25 seconds, the scan window that opened at start is over, so the refresh below is
        // the only thing that can start a scan.
        idleSeconds(25);
        assertFalse(scanning());
        BreatherStandIn.add(FIRST);

        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh);
        refresh.setRefreshing(true);
        // setRefreshing does not call the listener, so the private listener field is read and
        // onRefresh is called directly, as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(scanning());
        // The handler clears the spinner itself and relies on the scan it started, which finds the
        // breather added above within two seconds.
        assertFalse(refresh.isRefreshing());
        idleSeconds(2);
        assertEquals(1, main.adapter.getItemCount());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndARefusalCloses() {
        signIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = startMain();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // A cancelled enable request finishes the activity.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationIsAskedForAndARefusalExplainsAndCloses() {
        signIn();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startMain();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The answer uses request code 1, which the test expects the activity to have used, and
        // denies the permission.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.isFinishing());
        // A refusal shows an explanation dialog, finishes the activity and starts no scan.
        assertFalse(scanning());
    }

    @Test
    public void dismissingTheLocationRationaleAsksAgain() {
        signIn();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        MainActivity main = startMain();
        // When a rationale should be shown, the dialog comes first and no permission request has
        // gone out yet.
        assertNull(shadowOf(main).getLastRequestedPermission());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting the permission after the second request starts the scan.
        assertTrue(scanning());
    }
}
