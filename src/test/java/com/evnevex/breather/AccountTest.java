/*
 * Drives sign-up, login, password reset and logout through the real activities under Robolectric.
 * Each test fills fields, clicks buttons, and reads back the last alert dialog, the shared
 * preferences and the test server's records. Calls that reach the server finish on a background
 * thread. Those steps are followed by waitFor until a dialog appears or the activity finishes.
 */
package com.evnevex.breather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {
    /**
     * Sets a field's text directly, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signUpChecksEachFieldThenCreatesTheAccount() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Each pair holds a field's view id and the alert expected while that field is the first
        // empty one. The order matters, because sign-up reports only the first empty field it
        // finds.
        int[][] fields = {
                {R.id.firstNameField, R.string.alert_first_name_empty},
                {R.id.lastNameField, R.string.alert_last_name_empty},
                {R.id.companyField, R.string.alert_company_empty},
                {R.id.cityField, R.string.alert_city_empty},
                {R.id.countryField, R.string.alert_country_empty},
                {R.id.emailField, R.string.alert_email_empty},
                {R.id.passwordField, R.string.alert_password_empty}};
        for (int[] field : fields) {
            click(signup, R.id.btnSignup);
            assertEquals(app.getString(field[1]), alert());
            // The email field gets a well-formed address and every other field gets "Abcde". This
            // leaves the password at five characters for the check that follows.
            type(signup, field[0], field[0] == R.id.emailField ? "bo@example.com" : "Abcde");
        }
        click(signup, R.id.btnSignup);
        // A five-character password is still refused with the empty-password alert, while "Abcdef"
        // (six characters) passes that check.
        assertEquals(app.getString(R.string.alert_password_empty), alert());
        type(signup, R.id.passwordField, "Abcdef");
        click(signup, R.id.btnSignup);
        assertEquals(app.getString(R.string.alert_terms_not_checked), alert());

        click(signup, R.id.tvTerms);
        // Tapping the terms text opens TermsActivity without touching the checkbox, which is then
        // checked by hand.
        assertTrue(next(signup) instanceof TermsActivity);

        ((CheckBox) signup.findViewById(R.id.termsCheckBox)).setChecked(true);
        click(signup, R.id.btnSignup);
        // The account is created on the server in the background, so the test waits for the
        // confirmation dialog before looking at the server.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, server.accounts.size());
        // The company stored on the server is the "Abcde" typed in the loop.
        assertEquals("Abcde", server.accounts.values().iterator().next().getString("company"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.signup_done), shadowOf(done).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(signup.isFinishing());
    }

    @Test
    public void logInChecksFieldsRefusesAWrongPasswordAndOpensTheList() throws Exception {
        String id = server.addAccount("ann@example.com", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btnLogin);
        assertEquals(app.getString(R.string.alert_email_empty), alert());
        type(login, R.id.emailInput, "ann@example.com");
        click(login, R.id.btnLogin);
        assertEquals(app.getString(R.string.alert_password_empty), alert());

        type(login, R.id.passwordInput, "wrong");
        click(login, R.id.btnLogin);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A wrong password gets a server answer and a login-failed alert. It leaves the
        // "authenticated" flag unset, and the default of false is read back.
        assertEquals(app.getString(R.string.alert_login_failed), alert());
        assertFalse(prefs().getBoolean("authenticated", false));

        type(login, R.id.passwordInput, "secret1");
        click(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        // The stored userId must be the id the server gave the account, so the list screen works
        // for that user.
        assertEquals(id, prefs().getString("userId", ""));
        assertTrue(prefs().getBoolean("authenticated", false));
        // Here the next activity is read from the shadow's queue instead of through next, and only
        // its class name is checked.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetPasswordForAKnownEmailClosesOnDone() throws Exception {
        server.addAccount("ann@example.com", "secret1");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        click(reset, R.id.btnReset);
        assertEquals(app.getString(R.string.alert_email_empty), alert());

        type(reset, R.id.emailField, "nobody@example.com");
        click(reset, R.id.btnReset);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // An address the server does not know gets the failure alert, and the screen stays open
        // for another try.
        assertEquals(app.getString(R.string.alert_reset_failed), alert());

        type(reset, R.id.emailField, "ann@example.com");
        click(reset, R.id.btnReset);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server counted exactly one reset request for the known address.
        assertEquals(Integer.valueOf(1), server.resets.get("ann@example.com"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());
    }

    private void assertLoggedOutTo(Activity from) {
        assertTrue(from.isFinishing());
        assertTrue(next(from) instanceof LoginActivity);
        // The default passed here is true, so the assertion holds only if logout explicitly stored
        // false. In the same way, the null default below forces an explicit empty userId.
        assertFalse(prefs().getBoolean("authenticated", true));
        assertEquals("", prefs().getString("userId", null));
    }

    @Test
    public void logOutFromTheListAndFromTheDashboard() {
        // Each logout needs a fresh signIn, because the first one cleared the stored session.
        signIn();
        MainActivity main = startMain();
        click(main, R.id.btnLogout);
        assertLoggedOutTo(main);

        signIn();
        // The dashboard is opened directly, with the address extra it reads, and needs no scan.
        Intent intent = new Intent(app, DashboardActivity.class).putExtra("BLE_ADDRESS", "C4:64:E3:00:00:01");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        click(dashboard, R.id.btnLogout);
        assertLoggedOutTo(dashboard);
    }

    @Test
    public void aStoredUserTheServerDoesNotKnowGoesToLogin() throws Exception {
        // The stored session claims to be logged in, but its user id matches no account on the
        // server.
        prefs().edit().putBoolean("authenticated", true).putString("userId", "user99").commit();
        MainActivity main = startMain();
        waitFor(main::isFinishing);
        assertTrue(next(main) instanceof LoginActivity);
        // After the move to login, no other started activity is queued, so the list screen opened
        // nothing else.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
