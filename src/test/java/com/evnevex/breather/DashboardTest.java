/*
 * Tests the breather dashboard screen under Robolectric. Most tests sign in, register one breather
 * at FIRST, start the list and tap its row, then build DashboardActivity from the captured intent.
 * Others build it from a hand-made intent that sets each reading directly. Results go back by
 * handing the dashboard's result code and intent to the list's receiveResult, and that is how
 * renames and unit changes reach the list rows. Assertions read shown text, drawable ids, stored
 * preferences, the database row and what the breather received on each characteristic.
 */
package com.evnevex.breather;

import static com.evnevex.breather.BreatherListTest.FIRST;
import static com.evnevex.breather.BreatherListTest.icon;
import static com.evnevex.breather.BreatherListTest.row;
import static com.evnevex.breather.BreatherListTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.evnevex.breather.database.AppDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BreatherStandIn;

public class DashboardTest extends AppTest {
    /**
     * Set by listWithOneBreather. Tests read it after an action to see the breather's name, its
     * log and the values written to it.
     */
    private BreatherStandIn breather;

    /**
     * Order matters: sign in, then add the breather, then start the list. The two idle seconds let
     * row 0 exist before tapRow or row() reads it.
     */
    private MainActivity listWithOneBreather() {
        signIn();
        breather = BreatherStandIn.add(FIRST);
        MainActivity main = startMain();
        idleSeconds(2);
        return main;
    }

    /**
     * Clicking row 0 makes MainActivity start the dashboard for a result. The captured intent
     * carries the row's extras, and it is reused as the request when the dashboard's result is
     * handed back.
     */
    private static Intent tapRow(MainActivity main) {
        row(main, 0).itemView.performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private DashboardActivity dashboard(Intent intent) {
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
    }

    /**
     * Builds a dashboard without the list. Name, remaining life 42.7 and firmware 12 are fixed,
     * and only airflow direction, temperature and battery vary. In these tests direction -1 shows
     * ambient air only and 1 shows headspace only.
     */
    private DashboardActivity dashboard(int direction, double temperature, int battery) {
        return dashboard(new Intent(app, DashboardActivity.class).putExtra("BLE_ADDRESS", FIRST)
                .putExtra("DEVICE_NAME", "Pump 1").putExtra("REMAIN", 42.7).putExtra("DIRECTION", direction)
                .putExtra("TEMPERATURE", temperature).putExtra("BATTERY_LIFE", battery).putExtra("FIRMWARE_VERSION", 12));
    }

    private static String shown(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /**
     * Returns the drawable resource id the ImageView shows, so it can be compared with R.drawable
     * values.
     */
    private static int image(Activity activity, int id) {
        return icon((ImageView) activity.findViewById(id));
    }

    @Test
    public void aRowOpensItsDashboardWithItsReadings() {
        MainActivity main = listWithOneBreather();
        DashboardActivity dashboard = dashboard(tapRow(main));
        // These values come from the breather through the list row. With the fahrenheit preference
        // unset, temperature is shown in Celsius, and life and battery are shown as percentages.
        assertEquals("Example Breather", shown(dashboard, R.id.tvName));
        assertEquals("80% REMAINING", shown(dashboard, R.id.tvBreatherLife));
        assertEquals(80, ((BreatherLifeView) dashboard.findViewById(R.id.bvBreather)).percent);
        assertEquals("Asset Headspace and Ambient Air", shown(dashboard, R.id.tvAirflow));
        assertEquals(R.drawable.dash_airflow_both, image(dashboard, R.id.ivAirflow));
        assertEquals("22° C", shown(dashboard, R.id.tvTemp));
        assertEquals(R.drawable.dash_temp_1, image(dashboard, R.id.ivTemp));
        assertEquals("95% REMAINING", shown(dashboard, R.id.tvBattery));
        assertEquals(R.drawable.dash_battery_9, image(dashboard, R.id.ivBattery));
        assertEquals("Version: 2.0b13", shown(dashboard, R.id.tvFwVersion));
        assertTrue(dashboard.findViewById(R.id.ivEdit).isShown());

        // Temperature 50 picks the third temperature icon and battery 10 the empty one. The edit
        // icon is hidden on this hand-made dashboard but shown on the one opened from the list.
        DashboardActivity ambient = dashboard(-1, 50, 10);
        assertEquals("Ambient Air", shown(ambient, R.id.tvAirflow));
        assertEquals(R.drawable.dash_airflow_ambient, image(ambient, R.id.ivAirflow));
        assertEquals(R.drawable.dash_temp_3, image(ambient, R.id.ivTemp));
        assertEquals(R.drawable.dash_battery_0, image(ambient, R.id.ivBattery));
        assertEquals("Version: 2.0", shown(ambient, R.id.tvFwVersion));
        assertFalse(ambient.findViewById(R.id.ivEdit).isShown());
        // commit stores the flag synchronously, before the next dashboard reads it. In Fahrenheit,
        // 105 shows "na" and 30 shows 86° F (30 × 9/5 + 32 = 86). Battery 61 picks the sixth
        // battery icon.
        prefs().edit().putBoolean("fahrenheit", true).commit();
        DashboardActivity headspace = dashboard(1, 105, 61);
        assertEquals("Asset Headspace", shown(headspace, R.id.tvAirflow));
        assertEquals(R.drawable.dash_airflow_headspace, image(headspace, R.id.ivAirflow));
        assertEquals("na", shown(headspace, R.id.tvTemp));
        assertEquals(R.drawable.dash_battery_6, image(headspace, R.id.ivBattery));
        assertEquals("86° F", shown(dashboard(0, 30, 50), R.id.tvTemp));

        // The list icon finishes the dashboard, and the result it leaves is RESULT_CANCELED.
        click(dashboard, R.id.ivList);
        assertTrue(dashboard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dashboard).getResultCode());
    }

    @Test
    public void infoIconsExplainAndTheUnitIconFlipsTheStoredUnit() {
        MainActivity main = listWithOneBreather();
        Intent intent = tapRow(main);
        DashboardActivity dashboard = dashboard(intent);
        // Each pair maps an info icon to the string its alert must show. alert() is checked after
        // every click, so every icon must open its own dialog.
        int[][] infos = {{R.id.ivInfo1, R.string.breather_life_str}, {R.id.ivInfo2, R.string.airflow_str},
                {R.id.ivInfo3, R.string.temperature_str}, {R.id.ivInfo4, R.string.battery_str}};
        for (int[] info : infos) {
            click(dashboard, info[0]);
            assertEquals(app.getString(info[1]), alert());
        }

        // The unit icon flips the stored fahrenheit flag and redraws the reading at once. The list
        // shows the new unit only after it gets the result, is paused and resumed, and is idled
        // for a second.
        click(dashboard, R.id.ivUnitChange);
        assertEquals("71° F", shown(dashboard, R.id.tvTemp));
        assertTrue(prefs().getBoolean("fahrenheit", false));
        click(dashboard, R.id.ivList);
        shadowOf(main).receiveResult(intent, shadowOf(dashboard).getResultCode(), shadowOf(dashboard).getResultIntent());
        main.onPause();
        main.onResume();
        idleSeconds(1);
        assertEquals("71° F", text(row(main, 0).tempText));
        // A second tap goes back to Celsius. The stored value is read with a default of true, so a
        // missing key would fail the check.
        click(dashboard, R.id.ivUnitChange);
        assertEquals("22° C", shown(dashboard, R.id.tvTemp));
        assertFalse(prefs().getBoolean("fahrenheit", true));
    }

    /** Fills the naming form in, checking that each missing part is asked for, and saves it. */
    private MetadataActivity nameIt(Intent request, String name) {
        MetadataActivity metadata = Robolectric.buildActivity(MetadataActivity.class, request).setup().get();
        ((EditText) metadata.findViewById(R.id.nameField)).setText("");
        // With an empty name, Save is refused with the name prompt before any spinner is checked.
        click(metadata, R.id.btnSave);
        assertEquals("Please fill in the Asset Name.", alert());
        ((EditText) metadata.findViewById(R.id.nameField)).setText(name);
        // Spinners are checked in this order. Each Save shows the prompt for the first spinner
        // still unselected, and setting that spinner to position 2 lets the next Save move on to
        // the following one.
        Object[][] spinners = {{metadata.typeSpinner, "Please select a Breather Type."},
                {metadata.assetTypeSpinner, "Please select an Asset Type."},
                {metadata.locationSpinner, "Please select a Location."},
                {metadata.operationSpinner, "Please select an Operation."}};
        for (Object[] spinner : spinners) {
            click(metadata, R.id.btnSave);
            assertEquals(spinner[1], alert());
            ((Spinner) spinner[0]).setSelection(2);
        }
        // With all four spinners set this Save is accepted. Callers wait for the form to finish.
        click(metadata, R.id.btnSave);
        return metadata;
    }

    @Test
    public void renamingFromTheDashboardReachesTheBreatherTheServerAndTheList() throws Exception {
        MainActivity main = listWithOneBreather();
        Intent dashboardIntent = tapRow(main);
        DashboardActivity dashboard = dashboard(dashboardIntent);

        // The edit icon starts MetadataActivity for a result. The same request intent is used
        // first for a cancelled form and then for the filled one.
        click(dashboard, R.id.ivEdit);
        Intent request = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        MetadataActivity cancelled = Robolectric.buildActivity(MetadataActivity.class, request).setup().get();
        click(cancelled, R.id.btnCancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        MetadataActivity metadata = nameIt(request, "Gearbox 4");
        // Both conditions are awaited because the form closing and the server storing metadata for
        // FIRST finish separately.
        waitFor(() -> metadata.isFinishing() && server.metadata.containsKey(FIRST));
        assertEquals("Gearbox 4", breather.name);
        // The new name reaches the breather as the string's raw bytes on NAME, and it also reaches
        // the database row. Position 2 of the asset type spinner reaches the server as "Hydraulic
        // reservoir".
        assertArrayEquals("Gearbox 4".getBytes(), breather.receivedOn(BreatherStandIn.NAME).get(0));
        assertEquals("Gearbox 4", AppDatabase.getInstance(app).deviceDao().findByAddress(FIRST).name);
        assertEquals("Hydraulic reservoir", server.metadata.get(FIRST).getString("assetType"));

        // The form's result renames the dashboard. Passing the dashboard's result on to the list
        // then renames row 0 after a second of idling.
        shadowOf(dashboard).receiveResult(request, shadowOf(metadata).getResultCode(), shadowOf(metadata).getResultIntent());
        assertEquals("Gearbox 4", shown(dashboard, R.id.tvName));
        click(dashboard, R.id.ivList);
        shadowOf(main).receiveResult(dashboardIntent, shadowOf(dashboard).getResultCode(), shadowOf(dashboard).getResultIntent());
        idleSeconds(1);
        assertEquals("Gearbox 4", text(row(main, 0).nameText));
    }

    @Test
    public void aFirstSyncOfAnUnnamedBreatherOpensTheNamingScreen() throws Exception {
        MainActivity main = listWithOneBreather();
        // Still the name the app gives a new breather, as from the factory.
        breather.name = AppDatabase.getInstance(app).deviceDao().findByAddress(FIRST).name;
        // With the factory name kept, the sync button makes the list start MetadataActivity for
        // this address, and scanning is still on while the form is open.
        row(main, 0).downloadButton.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MetadataActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(FIRST, request.getStringExtra("BLE_ADDRESS"));
        assertTrue(BreatherListTest.scanning());

        // Backing out finishes the form, and its result is delivered to the list before the same
        // request opens a new form.
        MetadataActivity back = Robolectric.buildActivity(MetadataActivity.class, request).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());

        MetadataActivity metadata = nameIt(request, "Tank 7");
        waitFor(metadata::isFinishing);
        // The saved result reaches the list, and both row 0 and the breather then carry the new
        // name.
        shadowOf(main).receiveResult(request, shadowOf(metadata).getResultCode(), shadowOf(metadata).getResultIntent());
        idleSeconds(1);
        assertEquals("Tank 7", text(row(main, 0).nameText));
        assertEquals("Tank 7", breather.name);
    }

    @Test
    public void locateSendsFiveBeepsThenClosesTheLink() {
        MainActivity main = listWithOneBreather();
        DashboardActivity dashboard = dashboard(tapRow(main));
        // Locate is a menu item, and its CONTROL writes arrive over time. After one second fewer
        // than five have arrived, and after three seconds exactly five, each the single byte 2.
        // Then gatt is null again.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_locate));
        idleSeconds(1);
        assertTrue(breather.receivedOn(BreatherStandIn.CONTROL).size() < 5);
        idleSeconds(2);
        assertEquals(5, breather.receivedOn(BreatherStandIn.CONTROL).size());
        for (byte[] value : breather.receivedOn(BreatherStandIn.CONTROL))
            assertArrayEquals(new byte[]{2}, value);
        assertNull(dashboard.gatt);

        // If the link drops within the first second of a second locate, the GATT is still closed
        // and the field cleared.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_locate));
        idleSeconds(1);
        assertTrue(shadowOf(dropLink(FIRST)).isClosed());
        assertNull(dashboard.gatt);
        idleSeconds(3);

        // onCreateOptionsMenu returns false for a dashboard built from a hand-made intent, so that
        // dashboard shows no menu.
        assertFalse(dashboard(0, 20, 50).onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(app)));
    }

    private void tapName(DashboardActivity dashboard, int times) {
        for (int i = 0; i < times; i++)
            click(dashboard, R.id.tvName);
    }

    @Test
    public void sixTapsOnTheNameWithinFourSecondsResetTheLog() {
        MainActivity main = listWithOneBreather();
        // Twelve log packets give the reset something to clear.
        breather.logPackets(12);
        DashboardActivity dashboard = dashboard(tapRow(main));
        // Five taps, then three more after a five-second idle, open no dialog. Taps count toward
        // six only inside one time window, and the idle lets the earlier taps lapse.
        tapName(dashboard, 5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idleSeconds(5);
        tapName(dashboard, 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idleSeconds(5);

        // Six quick taps ask to reset the log. Confirming writes four bytes of -1 to LOG_COUNT,
        // empties the breather's log and clears gatt.
        tapName(dashboard, 6);
        assertEquals(app.getString(R.string.reset_breather_log), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        idleSeconds(2);
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, breather.receivedOn(BreatherStandIn.LOG_COUNT).get(0));
        assertTrue(breather.log.isEmpty());
        assertNull(dashboard.gatt);
    }
}
