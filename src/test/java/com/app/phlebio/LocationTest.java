/*
 * Tests shift tracking, the address shown on screen, the dashboard's address refresh and the
 * supply hubs map. GPS fixes are fed through the host's location manager. The tests start the
 * location service by hand from the intent the app asked for, and check both the texts the
 * geocoded positions produce and the positions the server records for technician 7. setUp clears
 * the static state that the service and the home screen keep between tests.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import com.app.phlebio.activity.MainActivity;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.SupplyMapActivity;
import com.app.phlebio.service.NewLocationService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tracking, the address on screen, the dashboard's address refresh and the hubs map. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Shared static fields survive between tests, so the last location, the running flag and the
     * home screen's last latitude are cleared here.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn();
        NewLocationService.Companion.setMCurrentLocation(null);
        NewLocationService.Companion.setRunning(false);
        NewMainActivity.lastLat = 0.0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Android starts the service the app asked for. */
    private static Service startRequestedService(Class<? extends Service> type) {
        // Robolectric only records a started service. The app's latest request is taken from the
        // queue, its class is checked, and it is then created and given onStartCommand with flags
        // 0 and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private static void waitForAddress(Activity activity, String address) {
        TextView text = activity.findViewById(R.id.txtAddress);
        AppHost.waitFor("the address " + address, () -> text.getText().toString().equals(address));
    }

    @Test
    public void startShiftTracksTheTechnicianAndShowsTheAddress() throws Exception {
        NewMainActivity home = AppHost.launch(NewMainActivity.class);
        // The Start Shift dialog shows on launch. Tapping the top view before any fix gives the
        // GPS alert instead of an address.
        android.app.Dialog start = AppHost.dialogWith("Start Shift");
        AppHost.click(home.findViewById(R.id.relTopView));
        AppHost.dialogWith("Location is not updating, please determine GPS is on and restart app");

        AppHost.click(start.findViewById(R.id.btnStartShift));
        AppHost.waitFor("the shift", () -> home.findViewById(R.id.btnEndShift).getVisibility() == android.view.View.VISIBLE);
        assertEquals(1, AppHost.server.shiftState("7"));
        // Ending the shift's wait shows the app asked for the location service; it runs in the
        // foreground with a "Shift in progress" notification.
        Service tracking = startRequestedService(NewLocationService.class);
        assertTrue(NewLocationService.Companion.isRunning());
        assertEquals("Shift in progress", shadowOf(tracking).getLastForegroundNotification().extras.getString("android.title"));

        AppHost.fix(39.7985, -89.6445);
        waitForAddress(home, "12 Oak Street, Springfield");
        ((TextView) home.findViewById(R.id.txtAddress)).setText("");
        AppHost.click(home.findViewById(R.id.relTopView));
        waitForAddress(home, "12 Oak Street, Springfield");
        assertEquals(39.7985, NewMainActivity.lastLat, 1e-9);
        AppHost.waitFor("the tracked position", () -> AppHost.server.position("7") != null);
        assertEquals(39.7985, AppHost.server.position("7")[0], 1e-9);

        // idleFor moves the main looper's clock forward 31 seconds, running the tasks due in that
        // time, before the second fix is expected on the server.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        AppHost.fix(39.8372, -89.6182);
        AppHost.waitFor("the second position", () -> AppHost.server.position("7")[0] == 39.8372);
        // The second fix reaches the server but leaves the shown address unchanged; only the tap
        // replaces it.
        assertEquals("12 Oak Street, Springfield", ((TextView) home.findViewById(R.id.txtAddress)).getText().toString());
        AppHost.click(home.findViewById(R.id.relTopView));
        waitForAddress(home, "200 Industrial Drive, Springfield");
        home.getClients();
        AppHost.waitFor("distances from the last position", () -> {
            androidx.recyclerview.widget.RecyclerView list = home.findViewById(R.id.listview);
            // A RecyclerView creates child views only when laid out, so each check measures and
            // lays out the list before counting rows.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 4000);
            return list.getChildCount() == 2 && AppHost.texts(list.getChildAt(0)).contains("3.0 mi");
        });

        // After the service is destroyed, a later fix must not reach the server. waitFor with a
        // true condition just idles the looper once, and the sleep gives any network thread time
        // to post. The stored position stays the second one.
        tracking.onDestroy();
        assertFalse(NewLocationService.Companion.isRunning());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        AppHost.fix(39.6765, -89.7040);
        AppHost.waitFor("nothing more", () -> true);
        Thread.sleep(300);
        assertEquals(39.8372, AppHost.server.position("7")[0], 1e-9);
    }

    @Test
    public void theDashboardRefreshesItsAddressFromTheService() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        // MainActivity asks for the same service. Once it runs, a fix fills the dashboard's
        // address, and the refresh layout shows it again after clearing.
        startRequestedService(NewLocationService.class);
        AppHost.fix(39.6765, -89.7040);
        waitForAddress(main, "9 Shore Road, Chatham");
        ((TextView) main.findViewById(R.id.txtAddress)).setText("");
        AppHost.click(main.findViewById(R.id.layoutRefresh));
        waitForAddress(main, "9 Shore Road, Chatham");
        assertEquals(-89.7040, AppHost.server.position("7")[1], 1e-9);
    }

    @Test
    public void theMapShowsOneRedMarkerPerHubAndCentresOnTheFirst() throws Exception {
        // The seed holds two hubs. The markers are checked for title, position and red hue, and
        // the camera must sit on the first hub at zoom 8.
        SupplyMapActivity hubs = AppHost.launch(SupplyMapActivity.class);
        GoogleMap map = ((MapView) hubs.findViewById(R.id.mapView)).getMap();
        AppHost.waitFor("the markers", () -> map.getMarkers().size() == 2);
        Marker first = map.getMarkers().get(0);
        assertEquals("North Supply Hub", first.getTitle());
        assertEquals(39.8370, first.getPosition().latitude, 1e-9);
        assertEquals(BitmapDescriptorFactory.HUE_RED, map.getMarkers().get(1).getHue(), 0);
        assertEquals(39.8370, map.getCamera().target.latitude, 1e-9);
        assertEquals(8f, map.getCamera().zoom, 0);
        assertFalse(map.getUiSettings().isMapToolbarEnabled());
        assertTrue(map.getUiSettings().isZoomControlsEnabled());
        assertEquals("Supply Hubs Nearby", hubs.txtTitle.getText().toString());

        // Once the server lists no hubs, a newly launched map shows an alert instead of markers.
        AppHost.server.data().put("hubs", new JSONArray());
        AppHost.launch(SupplyMapActivity.class);
        AppHost.dialogWith("Couldn't get nearby hubs");
    }
}
