/*
 * Checks what MainActivity does at launch, by sign-in state and permission. Signed out, it
 * finishes and the login screen is started next. Signed in, it shows an empty breather list and a
 * drawer with a logout button. With the location permission denied, a permission callback carrying
 * no entries finishes it, just as a refusal would.
 */
package com.evnevex.breather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;

import org.junit.Test;

public class StartupTest extends AppTest {
    @Test
    public void signedOutStartShowsLogin() {
        MainActivity main = startMain();
        assertTrue(main.isFinishing());
        // next(main) reads the activity that main started, which must be LoginActivity with its
        // email field.
        Activity login = next(main);
        assertTrue(login instanceof LoginActivity);
        assertNotNull(login.findViewById(R.id.emailInput));
    }

    @Test
    public void signedInStartShowsBreathersListWithDrawer() {
        signIn();
        MainActivity main = startMain();
        assertTrue(!main.isFinishing());
        RecyclerView list = main.findViewById(R.id.device_list);
        // No breather has been added, so the adapter holds no rows.
        assertEquals(0, list.getAdapter().getItemCount());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so isDrawerOpen is true at once.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertTrue(drawer.findViewById(R.id.nav_view).findViewById(R.id.btnLogout).isShown());
    }

    @Test
    public void anInterruptedLocationRequestClosesTheListAsARefusalDoes() {
        signIn();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startMain();
        // The request uses code 1. Empty arrays are what the callback gets when the request is
        // interrupted, and the list must still close.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(main.isFinishing());
    }
}
