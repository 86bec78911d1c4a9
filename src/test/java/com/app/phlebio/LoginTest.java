/*
 * Tests logging in through LoginActivity against the seeded server. Each test fills the email and
 * password fields and presses the login button. The checks cover what is then saved in
 * preferences, the player id the server receives, and the alerts that keep the user on the screen.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.app.phlebio.activity.LoginActivity;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.application.AppConstants;
import com.app.phlebio.helper.SharedPreferenceUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // No loggedIn call here, so the logged-in flag starts out false as far as these tests can
        // see.
        login = AppHost.launch(LoginActivity.class);
    }

    private void submit(String email, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        AppHost.click(login.findViewById(R.id.btnLogin));
    }

    @Test
    public void loginSavesTheProfileSendsThePlayerIdAndOpensHome() throws Exception {
        // The email has spaces around it and still logs in, so the app must trim it before
        // sending.
        submit(" dana@phlebio.test ", "draw2026");
        // The activity finishes once it has started the home screen.
        AppHost.waitFor("login", login::isFinishing);
        assertEquals(NewMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferenceUtility prefs = SharedPreferenceUtility.Companion.getInstance();
        assertEquals("7", prefs.get(AppConstants.INSTANCE.getPREF_USER_ID(), ""));
        assertEquals("Reyes", prefs.get(AppConstants.INSTANCE.getPREF_LAST_NAME(), ""));
        assertTrue(prefs.get(AppConstants.INSTANCE.getPREF_IS_LOGGED_IN(), false));
        // The player id the activity holds is expected to be the one the server stored for
        // technician 7.
        assertEquals(login.getPlayerId(), AppHost.server.playerId("7"));
    }

    @Test
    public void emptyFieldsWarnAndSendNothing() throws Exception {
        // A password of only spaces counts as empty: the alert shows and nothing reaches the
        // server.
        submit("dana@phlebio.test", "   ");
        AppHost.dialogWith("Please enter email and password");
        assertNull(AppHost.server.playerId("7"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAlert() throws Exception {
        // A refused password leaves the activity open and the logged-in flag false.
        submit("dana@phlebio.test", "wrong");
        AppHost.dialogWith("Could not process login request");
        assertFalse(login.isFinishing());
        assertFalse(SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_IS_LOGGED_IN(), false));
    }
}
