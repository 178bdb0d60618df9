/*
 * Covers firmware upgrades and the help links that the list and the dashboard share. An upgrade
 * starts from the dashboard of a breather on firmware 10, and the positive dialog button finishes
 * that dashboard. When its result is passed back, MainActivity removes the breather from the list
 * and the database, sends a CONTROL command that puts the breather in its bootloader and starts
 * DfuActivity. DfuActivity then starts the DFU service with the address and the firmware file.
 * Helpers drive the upgrade and let a test act between confirming it and delivering the result.
 * The other tests check the contact dialog, the PDF screens and the web link from both screens.
 */
package com.evnevex.breather;

import static com.evnevex.breather.BreatherListTest.FIRST;
import static com.evnevex.breather.BreatherListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evnevex.breather.database.AppDatabase;
import com.evnevex.breather.dfu.DfuActivity;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.BreatherStandIn;

public class UpgradeAndInfoTest extends AppTest {
    /**
     * Dashboard built straight from an intent carrying only the address and firmware 11, for tests
     * that only need its drawer and icons.
     */
    private DashboardActivity dashboard() {
        return Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app, DashboardActivity.class).putExtra("BLE_ADDRESS", FIRST).putExtra("FIRMWARE_VERSION", 11)).setup().get();
    }

    @Test
    public void upgradeFromTheDashboardRestartsTheBreatherAndStartsTheDfuService() throws Exception {
        signIn();
        BreatherStandIn breather = BreatherStandIn.add(FIRST);
        breather.firmware = 10;
        MainActivity main = startMain();
        idleSeconds(2);
        row(main, 0).itemView.performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, request).setup().get();
        // The upgrade button is visible for firmware 10. press confirms the upgrade dialog without
        // the button being clicked, so the dialog is already showing when the dashboard opens.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.btnUpgradeFw).getVisibility());
        press(DialogInterface.BUTTON_POSITIVE);
        idleSeconds(1);
        assertTrue(dashboard.isFinishing());

        // The row and the database entry are removed and a dialog is shown only once the list
        // receives the dashboard's result. A second later the command has been written, the
        // breather is in its bootloader and the dialog has closed.
        shadowOf(main).receiveResult(request, shadowOf(dashboard).getResultCode(), shadowOf(dashboard).getResultIntent());
        AlertDialog prepare = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, main.adapter.getItemCount());
        assertNull(AppDatabase.getInstance(app).deviceDao().findByAddress(FIRST));
        idleSeconds(1);
        assertEquals(0x4A, breather.receivedOn(BreatherStandIn.CONTROL).get(0)[0]);
        assertTrue(breather.bootloader);
        assertFalse(prepare.isShowing());

        // DfuActivity gets the firmware file name as an extra. Two seconds after it is set up, it
        // has started the service with FIRST and a path ending in that name, and the row has not
        // come back.
        Intent dfu = shadowOf(main).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals("evnevex_11.zip", dfu.getStringExtra("upgrade_filename"));
        Robolectric.buildActivity(DfuActivity.class, dfu).setup();
        idleSeconds(2);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FIRST, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertTrue(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH).endsWith("evnevex_11.zip"));
        assertEquals(0, main.adapter.getItemCount());
    }

    /** Taps the first row, picks Upgrade on its dashboard and hands the result back after `meanwhile`. */
    private static void pickUpgrade(MainActivity main, Runnable meanwhile) {
        row(main, 0).itemView.performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, request).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);
        idleSeconds(1);
        // meanwhile runs after the upgrade is confirmed but before the list receives the result,
        // so a test can change the breather or the list in that gap.
        meanwhile.run();
        shadowOf(main).receiveResult(request, shadowOf(dashboard).getResultCode(), shadowOf(dashboard).getResultIntent());
        idleSeconds(2);
    }

    /**
     * Firmware 10 is set before the list starts so that the dashboard offers the upgrade.
     */
    private MainActivity listWithAnOldBreather(BreatherStandIn breather) {
        signIn();
        breather.firmware = 10;
        MainActivity main = startMain();
        idleSeconds(2);
        return main;
    }

    @Test
    public void upgradeOfABreatherWithoutItsControlCharacteristicSendsNoCommand() {
        BreatherStandIn breather = BreatherStandIn.add(FIRST);
        // Without a CONTROL characteristic the upgrade writes nothing, and the breather never
        // enters its bootloader.
        breather.control = false;
        MainActivity main = listWithAnOldBreather(breather);
        pickUpgrade(main, () -> { });
        assertTrue(breather.receivedOn(BreatherStandIn.CONTROL).isEmpty());
        assertFalse(breather.bootloader);
    }

    @Test
    public void upgradeOfABreatherDeletedWhileItsDashboardIsOpenIsDropped() {
        BreatherStandIn breather = BreatherStandIn.add(FIRST);
        MainActivity main = listWithAnOldBreather(breather);
        // The breather leaves range and is deleted from the list before the result arrives. The
        // upgrade is then dropped: the list stays empty and no command is sent.
        pickUpgrade(main, () -> {
            breather.inRange = false;
            BreatherListTest.swipeAndTapDelete(main, 0);
        });
        assertEquals(0, main.adapter.getItemCount());
        assertTrue(breather.receivedOn(BreatherStandIn.CONTROL).isEmpty());
    }

    /** Opens the contact dialog with the view, taps one of its entries and returns what started. */
    private static Intent contact(Activity activity, int openId, int entryId) {
        click(activity, openId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(entryId).performClick();
        // Tapping an entry must dismiss the dialog before the started intent is read.
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertContacts(Activity activity, int openId, String phone, String email) {
        // Checks all three entries. Phone dials a tel: URI with the number. Email opens a chooser
        // around a mail intent with one address and the subject "Info Request". Cancel starts
        // nothing.
        assertEquals("tel:" + phone, contact(activity, openId, R.id.tfPhoneNumber).getData().toString());
        Intent chooser = contact(activity, openId, R.id.tfEmailLink);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Info Request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(contact(activity, openId, R.id.tfCancel));
    }

    @Test
    public void contactFromTheListAndTheDashboard() {
        signIn();
        assertContacts(startMain(), R.id.contact_us_text, "555-0100", "support@ventora.example");
        DashboardActivity dashboard = dashboard();
        // The dashboard shows different contact details from the list, and its drawer entry and
        // its contact icon open the same dialog.
        assertContacts(dashboard, R.id.contact_us_text, "555-010-0199", "support@company.example");
        assertContacts(dashboard, R.id.ivContact, "555-010-0199", "support@company.example");
    }

    @Test
    public void productInfoAndInstallGuideOpenTheirPdfsFromBothDrawers() {
        signIn();
        for (Activity from : new Activity[]{startMain(), dashboard()}) {
            for (int item : new int[]{R.id.prod_info_text, R.id.install_text}) {
                click(from, item);
                Activity pdf = next(from);
                // Product info opens InfoActivity and the install guide opens another activity.
                // Both hold a PDFView and stay open.
                assertTrue(pdf instanceof InfoActivity == (item == R.id.prod_info_text));
                assertNotNull((PDFView) pdf.findViewById(R.id.pdfView));
                assertFalse(pdf.isFinishing());
            }
        }
    }

    @Test
    public void moreInfoOpensTheWebPageFromBothScreens() {
        signIn();
        MainActivity main = startMain();
        DashboardActivity dashboard = dashboard();
        // The same web page opens from the list's drawer, the dashboard's drawer and the
        // dashboard's more-info icon.
        Object[][] taps = {{main, R.id.more_info_text}, {dashboard, R.id.more_info_text}, {dashboard, R.id.ivMoreInfo}};
        for (Object[] tap : taps) {
            click((Activity) tap[0], (Integer) tap[1]);
            Intent web = shadowOf((Activity) tap[0]).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals("https://www.ventora.example/", web.getData().toString());
        }
    }
}
