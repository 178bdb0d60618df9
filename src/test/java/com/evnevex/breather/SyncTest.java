/*
 * Tests log syncs started from the breather list. Each test adds named breathers with a given
 * number of log packets, starts MainActivity and taps a row's sync button. It then waits until
 * that row's BreatherSync status shows a real last-sync time. Downloaded packets wait in a file
 * named after the address without colons until they are uploaded, and the Device row keeps
 * lastIndex and packetCount. While main.syncRequested is set, the other rows are disabled and
 * scanning is stopped. Data left pending when the server is stopped is uploaded by a later poll or
 * by the next start.
 */
package com.evnevex.breather;

import static com.evnevex.breather.BreatherListTest.FIRST;
import static com.evnevex.breather.BreatherListTest.SECOND;
import static com.evnevex.breather.BreatherListTest.row;
import static com.evnevex.breather.BreatherListTest.scanning;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.evnevex.breather.ble.BreatherSync;
import com.evnevex.breather.database.AppDatabase;
import com.evnevex.breather.database.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

import standin.BreatherStandIn;

public class SyncTest extends AppTest {
    /**
     * FIRST is named "Pump 1" because the name is "Pump " plus the address's last character. A
     * breather left with the factory name would open the naming form on sync instead, as
     * DashboardTest shows.
     */
    private BreatherStandIn named(String address, int packets) {
        BreatherStandIn breather = BreatherStandIn.add(address);
        breather.name = "Pump " + address.charAt(address.length() - 1);
        breather.logPackets(packets);
        return breather;
    }

    private static void tapSync(MainActivity main, int position) {
        row(main, position).downloadButton.performClick();
    }

    /**
     * "Last Sync: na" means never synced. A sync counts as done only when the prefix is followed
     * by something else.
     */
    private static boolean synced(BreatherSync breather) {
        return breather.statusText.startsWith("Last Sync: ") && !breather.statusText.equals("Last Sync: na");
    }

    private Device device(String address) {
        return AppDatabase.getInstance(app).deviceDao().findByAddress(address);
    }

    /**
     * File named after FIRST without colons, where downloaded data waits for upload. It is deleted
     * once the upload succeeds.
     */
    private File dataFile() {
        return new File(app.getFilesDir(), FIRST.replace(":", ""));
    }

    @Test
    public void syncingANamedBreatherUploadsItsLog() throws Exception {
        signIn();
        named(FIRST, 10);
        MainActivity main = startMain();
        idleSeconds(2);
        tapSync(main, 0);
        // Laying out the list makes the row views show the adapter's new state before they are
        // read.
        layOut(main.findViewById(R.id.device_list));
        assertEquals("Connecting...", main.adapter.devices.get(0).statusText);
        assertEquals(View.VISIBLE, row(main, 0).syncProgress.getVisibility());
        assertEquals(app.getString(R.string.cancel), row(main, 0).downloadButton.getText().toString());

        // After the sync all ten packets are on the server and the data file is gone. lastIndex is
        // 9 for packets 0 to 9, packetCount is back to 0 and no sync is requested.
        waitFor(() -> synced(main.adapter.devices.get(0)));
        assertEquals(10, server.logs.get("C464E3000001").size());
        assertEquals("Pump 1", main.adapter.devices.get(0).deviceName);
        assertTrue(row(main, 0).statusText.getText().toString().startsWith("Last Sync: "));
        assertFalse(dataFile().exists());
        assertEquals(9, device(FIRST).lastIndex);
        assertEquals(0, device(FIRST).packetCount);
        assertFalse(main.syncRequested);
    }

    @Test
    public void aSecondSyncDownloadsFromTheLastMultipleOfEight() throws Exception {
        signIn();
        BreatherStandIn breather = named(FIRST, 10);
        MainActivity main = startMain();
        idleSeconds(2);
        tapSync(main, 0);
        waitFor(() -> synced(main.adapter.devices.get(0)));

        // Six more packets make sixteen, with indices 0 to 15.
        breather.logPackets(6);
        idleSeconds(70);
        tapSync(main, 0);
        waitFor(() -> device(FIRST).lastIndex == 15);
        // The second START_DOWNLOAD asks for index 8, the last multiple of eight not above
        // lastIndex 9, as the bytes {8, 0}. The server then holds each index 0 to 15 exactly once.
        assertArrayEquals(new byte[]{8, 0}, breather.receivedOn(BreatherStandIn.START_DOWNLOAD).get(1));
        assertEquals(new ArrayList<>(server.logs.get("C464E3000001").keySet()).toString(),
                "[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15]");

        breather.log.clear(); // as a log reset leaves it
        idleSeconds(70);
        tapSync(main, 0);
        // With the log emptied, the third sync ends without a third START_DOWNLOAD.
        waitFor(() -> !main.syncRequested);
        assertEquals(2, breather.receivedOn(BreatherStandIn.START_DOWNLOAD).size());
    }

    @Test
    public void whileOneRowSyncsTheOthersWaitAndCancelResumesScanning() {
        signIn();
        BreatherStandIn first = named(FIRST, 10);
        named(SECOND, 10);
        MainActivity main = startMain();
        idleSeconds(2);
        tapSync(main, 0);
        first.inRange = false; // the sync stays at "Connecting..."
        idleSeconds(1);
        // During a sync its own button becomes an enabled Cancel. The other rows keep Sync but are
        // disabled, and scanning is stopped.
        Button own = row(main, 0).downloadButton, other = row(main, 1).downloadButton;
        assertEquals(app.getString(R.string.cancel), own.getText().toString());
        assertTrue(own.isEnabled());
        assertEquals(app.getString(R.string.sync), other.getText().toString());
        assertFalse(other.isEnabled());
        assertFalse(scanning());

        // Cancel clears syncRequested and restarts scanning at once. The other row is re-enabled
        // within a second, and the cancelled row still reads as never synced.
        own.performClick();
        assertFalse(main.syncRequested);
        assertTrue(scanning());
        idleSeconds(1);
        assertTrue(row(main, 1).downloadButton.isEnabled());
        assertEquals("Last Sync: na", main.adapter.devices.get(0).statusText);
    }

    @Test
    public void autoDownloadIsStoredAndSyncsTheFirstBreatherInRange() throws Exception {
        signIn();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The checkbox state is stored in preferences and survives destroying this activity. The
        // next MainActivity shows it checked.
        click(first.get(), R.id.cbAutoDownload);
        assertTrue(prefs().getBoolean("autodownload", false));
        first.pause().stop().destroy();

        named(FIRST, 10);
        MainActivity main = startMain();
        assertTrue(((CheckBox) main.findViewById(R.id.cbAutoDownload)).isChecked());
        // With auto-download on, the sync starts without any tap once 61 seconds of polling have
        // passed.
        idleSeconds(61);
        waitFor(() -> synced(main.adapter.devices.get(0)));
        assertEquals(10, server.logs.get("C464E3000001").size());

        // The scan stops at its first advertisement; the minute poll opens the next one.
        idleSeconds(2);
        // A breather added after that scan stopped appears in the list within 180 seconds of
        // further polls.
        named(SECOND, 0);
        idleSeconds(180);
        assertEquals(2, main.adapter.getItemCount());
    }

    /** Syncs a breather's 10 packets while the server is down, until they wait for upload. */
    private ActivityController<MainActivity> syncWhileTheServerIsDown() throws Exception {
        signIn();
        named(FIRST, 10);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleSeconds(2);
        // Stopping the server after discovery makes the upload fail once the download is done, so
        // the status stays "Data ready for upload".
        server.stop();
        tapSync(controller.get(), 0);
        waitFor(() -> controller.get().adapter.devices.get(0).statusText.equals("Data ready for upload"));
        return controller;
    }

    @Test
    public void aFailedUploadStaysPendingUntilThePeriodicTaskUploadsIt() throws Exception {
        MainActivity main = syncWhileTheServerIsDown().get();
        assertTrue(dataFile().exists());
        assertEquals(10, device(FIRST).packetCount);

        BreatherStandIn second = named(SECOND, 10);
        server.start();
        idleSeconds(2);
        // A second row whose sync cannot connect keeps syncRequested set, so the 61-second poll
        // leaves the first row's pending data alone meanwhile.
        tapSync(main, 1);
        second.inRange = false; // its sync stays at "Connecting..."
        idleSeconds(61);
        assertEquals("Data ready for upload", main.adapter.devices.get(0).statusText);
        assertTrue(main.syncRequested);
        // Cancelling releases it. The next poll uploads the ten packets and deletes the file.
        tapSync(main, 1); // Cancel
        idleSeconds(61);
        waitFor(() -> synced(main.adapter.devices.get(0)));
        assertEquals(10, server.logs.get("C464E3000001").size());
        assertFalse(dataFile().exists());
    }

    @Test
    public void thePollWaitsWhileTheListIsPaused() throws Exception {
        ActivityController<MainActivity> controller = syncWhileTheServerIsDown();
        MainActivity main = controller.get();
        controller.pause();
        // Resuming and pausing again before the first poll runs must not leave a poll running.
        // With the server up, 130 idle seconds pass and the data stays pending, and only resuming
        // the controller uploads it.
        main.onResume(); // paused again before its first poll runs
        main.onPause();
        server.start();
        idleSeconds(130);
        assertEquals("Data ready for upload", main.adapter.devices.get(0).statusText);
        controller.resume();
        waitFor(() -> synced(main.adapter.devices.get(0)));
    }

    @Test
    public void aLinkThatDropsDuringTheSyncIsClosed() throws Exception {
        signIn();
        // Forty packets keep the sync going long enough for the link to drop in the middle of it.
        named(FIRST, 40);
        MainActivity main = startMain();
        idleSeconds(2);
        tapSync(main, 0);
        // The main looper is run one task at a time until the row reports connected, so the drop
        // lands right after connecting.
        while (!main.adapter.devices.get(0).connected)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // dropLink returns the GATT for FIRST. After the drop it must be closed and the row no
        // longer connected.
        assertTrue(shadowOf(dropLink(FIRST)).isClosed());
        assertFalse(main.adapter.devices.get(0).connected);
    }

    @Test
    public void pendingDataUploadsOnTheNextStart() throws Exception {
        // The activity is fully destroyed while data is still pending, so the new MainActivity
        // must find the data on start.
        syncWhileTheServerIsDown().pause().stop().destroy();

        server.start();
        MainActivity main = startMain();
        waitFor(() -> synced(main.adapter.devices.get(0)));
        assertEquals(10, server.logs.get("C464E3000001").size());
        // The finished upload restarts the scan cycle; the breather stays in range through it.
        idleSeconds(30);
        // Thirty seconds after the upload the row is still online, so the restarted scan has seen
        // the breather again.
        assertTrue(main.adapter.devices.get(0).online);
    }

    @Test
    public void anUploadTheServerRefusesKeepsTheDataAndLogsOut() throws Exception {
        signIn();
        named(FIRST, 10);
        MainActivity main = startMain();
        idleSeconds(2);
        // Clearing the server's accounts makes it refuse the upload. The list then finishes and
        // opens LoginActivity, while the data stays in the file as pending.
        server.accounts.clear();
        tapSync(main, 0);
        waitFor(main::isFinishing);
        assertTrue(next(main) instanceof LoginActivity);
        assertEquals("Data ready for upload", main.adapter.devices.get(0).statusText);
        assertTrue(dataFile().exists());
    }

    @Test
    public void aShortOrNegativeLogCountEndsTheSyncWithoutADownload() {
        signIn();
        BreatherStandIn breather = named(FIRST, 10);
        MainActivity main = startMain();
        idleSeconds(2);
        // Two replies are tried: a two-byte count, which is too short, and four bytes of -1, which
        // is negative. Each ends the sync without START_DOWNLOAD and leaves the row unsynced, and
        // Cancel then resets the row for the next reply.
        for (byte[] reply : new byte[][]{{10, 0}, {-1, -1, -1, -1}}) {
            breather.logCountReply = reply;
            tapSync(main, 0);
            idleSeconds(2);
            assertEquals(1, breather.receivedOn(BreatherStandIn.LOG_COUNT).size() + 1);
            assertTrue(breather.receivedOn(BreatherStandIn.START_DOWNLOAD).isEmpty());
            assertEquals("Last Sync: na", main.adapter.devices.get(0).statusText);
            tapSync(main, 0); // Cancel
        }
        // Neither reply put any log on the server.
        assertTrue(server.logs.isEmpty());
    }
}
