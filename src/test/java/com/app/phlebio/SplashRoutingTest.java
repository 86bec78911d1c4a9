/*
 * Checks where SplashActivity sends the user once its delay has run, inside Robolectric. Each test
 * prepares the shadowed connectivity and location services through runSplash, sets up the activity
 * and advances the main looper by three seconds. It then reads either the next started intent or
 * the latest dialog. One test stores the login flag between two launches, so the second launch
 * sees a logged-in user. AppHost.start runs before every test.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.phlebio.activity.LoginActivity;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.SplashActivity;
import com.app.phlebio.application.AppConstants;
import com.app.phlebio.helper.SharedPreferenceUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The splash screen's routing after its three seconds. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    /**
     * Network is only switched off when asked, by setting the active network info to null; with
     * network true the shadow's default active network is left as it is. GPS is set either way.
     * setup() takes the activity through create, start and resume before the clock is advanced.
     */
    private SplashActivity runSplash(boolean network, boolean gps) {
        Context context = RuntimeEnvironment.getApplication();
        if (!network) {
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the tasks posted for up to three seconds of virtual time, which covers the splash
        // delay. Without it the routing would not have run yet, and no intent or dialog would be
        // there to check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller.get();
    }

    private Intent next(SplashActivity splash) {
        // The shadow pops the intent it returns, so each call consumes one started activity. A
        // second call on the same splash gives the next intent, or null when there is none.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallGoesToLoginAndLoggedInGoesHome() throws Exception {
        SplashActivity splash = runSplash(true, true);
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());

        // The first assertion relies on no login flag being stored yet. Saving the flag before the
        // second runSplash makes that new SplashActivity route to NewMainActivity instead of
        // LoginActivity.
        SharedPreferenceUtility.Companion.getInstance().save(AppConstants.INSTANCE.getPREF_IS_LOGGED_IN(), true);
        assertEquals(NewMainActivity.class.getName(), next(runSplash(true, true)).getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsTheNetworkDialog() throws Exception {
        SplashActivity splash = runSplash(false, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("No internet connection found. Please enable it from settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Idling the main looper after the click lets the button's handler start the wireless
        // settings intent before the assertion reads it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next(splash).getAction());
    }

    @Test
    public void gpsOffShowsTheLocationAlertThatOpensSettings() throws Exception {
        SplashActivity splash = runSplash(true, false);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("GPS or Location is not enabled. Please enable from setting",
                ((TextView) dialog.findViewById(R.id.txtFancyMessage)).getText().toString());
        dialog.findViewById(R.id.btnFancyPositive).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(splash).getAction());
    }
}
