/*
 * Drives NewMainActivity, the home route screen, along with logout and drawer navigation into
 * other activities. setUp clears the static serviceIntent, builds the activity through a
 * controller that tests pause and resume to force reloads, and waits for two client rows. rows
 * lays the RecyclerView out at a fixed size so its child views exist to read, and the swipe
 * helpers reach the ItemTouchHelper callback by reflection to read allowed directions and fire
 * swipes without touch events. runServices plays the system's part for started and stopped
 * services, keeping one controller per component in running, so wake locks and service state can
 * be checked across activities.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.activity.AdminSubjectsActivity;
import com.app.phlebio.activity.LoginActivity;
import com.app.phlebio.activity.MainActivity;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.SplashActivity;
import com.app.phlebio.activity.SupplyMapActivity;
import com.app.phlebio.application.AppConstants;
import com.app.phlebio.helper.SharedPreferenceUtility;
import com.app.phlebio.service.NewLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Home, today's route, the shift's end, route and client decisions, log out (Home and the dashboard), drawer. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * Kept so a test can call pause().resume() to make the screen reload its route.
     */
    private ActivityController<NewMainActivity> controller;
    private NewMainActivity home;
    /**
     * Maps each service component to its live controller; only runServices adds or removes
     * entries.
     */
    private final Map<ComponentName, ServiceController<Service>> running = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn();
        // The field is static and would otherwise keep a value from an earlier test in the same
        // JVM.
        NewMainActivity.serviceIntent = null;
        controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        home = controller.get();
        AppHost.waitFor("today's route", () -> rows().size() == 2);
    }

    private RecyclerView list() {
        return home.findViewById(R.id.listview);
    }

    /** The texts of each client row. */
    private List<List<String>> rows() {
        RecyclerView list = list();
        // A RecyclerView creates child views only after measure and layout; an exact 1080 by 4000
        // size leaves room for every row, so the child count equals the rows shown.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(AppHost.texts(list.getChildAt(i)));
        return rows;
    }

    /**
     * Uses the child at that index, so it is only valid after rows() has laid the list out.
     */
    private String status(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.textStatus)).getText().toString();
    }

    /** Answers the explanation dialog that has title. */
    private void explain(String title, String text) {
        Dialog dialog = AppHost.dialogWith(title);
        ((EditText) dialog.findViewById(R.id.etReason)).setText(text);
        AppHost.click(dialog.findViewById(R.id.btnSubmit));
    }

    /** Waits for the success alert with message and presses its button. */
    private void confirm(String message) {
        AppHost.click(AppHost.dialogWith(message).findViewById(R.id.btnFancyPositive));
    }

    private ItemTouchHelper.Callback swipeCallback() throws Exception {
        // The ItemTouchHelper is the list's first item decoration; its callback field is private,
        // hence the reflection.
        ItemTouchHelper helper = (ItemTouchHelper) list().getItemDecorationAt(0);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(helper);
    }

    private int swipeDirections(int row) throws Exception {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(row);
        // getMovementFlags packs swipe directions in bits 8 to 15 and drag directions from bit 16;
        // shifting right by 8 equals LEFT|RIGHT only while no drag directions are set.
        return swipeCallback().getMovementFlags(list(), holder) >> 8;
    }

    private void swipe(int row, int direction) throws Exception {
        swipeCallback().onSwiped(list().findViewHolderForAdapterPosition(row), direction);
        // Idling the main looper lets the dialog posted by onSwiped appear before the test looks
        // for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void todaysRouteShowsDateCountsAndClientRows() throws Exception {
        assertEquals("2 Stops\n3 Patients\n4 Orders", ((TextView) home.findViewById(R.id.txtStops)).getText().toString());
        assertFalse(((TextView) home.findViewById(R.id.txtDate)).getText().toString().isEmpty());
        List<String> first = rows().get(0);
        // Only the first client shows the priority text and the warning icon.
        assertTrue(first.containsAll(List.of("Sunrise Care Home", "Assigned", "3", "12 Oak Street, Springfield", "priority")));
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.imgWarning).getVisibility());
        assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.imgWarning).getVisibility());
        assertEquals("Dana Reyes", ((TextView) home.findViewById(R.id.txtName)).getText().toString());
        AppHost.dialogWith("Start Shift");
        // After order 104 is rejected, pausing and resuming reloads one row, and only one dialog
        // is showing, so the reload does not add a second Start Shift dialog.
        AppHost.server.order(104).put("status", 5);
        controller.pause().resume();
        AppHost.waitFor("the reloaded route", () -> rows().size() == 1);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void endShiftStopsTrackingAndShowsPrivate() throws Exception {
        // Location permission is granted before starting the shift so the tracking service can
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.click(AppHost.dialogWith("Start Shift").findViewById(R.id.btnStartShift));
        View endShift = home.findViewById(R.id.btnEndShift);
        AppHost.waitFor("the shift to start", () -> endShift.getVisibility() == View.VISIBLE);
        // Shift state 1 means started on the server; after the end-shift explanation it becomes 2,
        // the same service component is stopped and the address reads PRIVATE.
        assertEquals(1, AppHost.server.shiftState("7"));
        Intent tracking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NewLocationService.class.getName(), tracking.getComponent().getClassName());

        AppHost.click(endShift);
        explain("End Shift", "Van broke down");
        TextView address = home.findViewById(R.id.txtAddress);
        AppHost.waitFor("PRIVATE", () -> address.getText().toString().equals("PRIVATE"));
        assertEquals(View.GONE, endShift.getVisibility());
        assertEquals(tracking.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
        assertEquals(2, AppHost.server.shiftState("7"));
        // The end-shift explanation is saved as the first note on order 101.
        assertEquals("Van broke down", AppHost.server.notesOf(101).get(0).getString("message"));
    }

    @Test
    public void acceptTheRouteThenRejectItWithAnExplanation() throws Exception {
        AppHost.click(home.findViewById(R.id.btnAcceptFullRoute));
        // The explanation is saved as a note on order 101 and both rows turn Accepted.
        explain("Accept Full Route", "All stops confirmed");
        confirm("4 orders accepted");
        assertEquals("All stops confirmed", AppHost.server.notesOf(101).get(0).getString("message"));
        AppHost.waitFor("the accepted route", () -> rows().size() == 2 && status(0).equals("Accepted") && status(1).equals("Accepted"));

        AppHost.click(home.findViewById(R.id.btnAcceptFullRoute));
        // An empty explanation is accepted here; the request then finds no new orders.
        explain("Accept Full Route", "");
        AppHost.dialogWith("There are no new orders to accept");

        AppHost.click(home.findViewById(R.id.btnRejectFullRoute));
        // A whitespace-only explanation is refused with a toast and the server status stays 1.
        explain("Reject Full Route", "  ");
        assertEquals("Please write your explanation", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppHost.server.order(101).getInt("status"));
        explain("Reject Full Route", "Sick today");
        confirm("4 orders rejected");
        // After the route is rejected, loading clients fails, so the empty view shows and the list
        // hides.
        AppHost.dialogWith("Couldn't get clients");
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearEmpty).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(5, AppHost.server.order(104).getInt("status"));
    }

    @Test
    public void swipeAcceptsOrRejectsAndTheRowButtonMovesTheClientOn() throws Exception {
        // An Assigned row allows swiping both ways; once Accepted only LEFT, the reject direction,
        // remains.
        assertEquals(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, swipeDirections(0));
        swipe(0, ItemTouchHelper.RIGHT);
        explain("Accept Client", "");
        confirm("Client is now Accepted");
        AppHost.waitFor("the accepted client", () -> rows().size() == 2 && status(0).equals("Accepted"));
        assertEquals("Assigned", status(1));
        assertEquals(ItemTouchHelper.LEFT, swipeDirections(0));

        // The row button moves the client on; for En Route it also starts Google Maps navigation
        // to the client's address.
        AppHost.click(list().getChildAt(0).findViewById(R.id.imgSwipeAccept));
        explain("En Route", "Leaving now");
        confirm("Client is now En Route");
        Intent navigation = shadowOf(home).getNextStartedActivity();
        assertEquals("google.navigation:q=12 Oak Street, Springfield", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        // Pause and resume reload the rows so the button acts on the En Route status.
        controller.pause().resume();
        AppHost.waitFor("the en-route client", () -> rows().size() == 2 && status(0).equals("En Route"));
        AppHost.click(list().getChildAt(0).findViewById(R.id.imgSwipeAccept));
        explain("Arrived", "");
        confirm("Client is now Arrived");
        AppHost.waitFor("the arrived client", () -> rows().size() == 2 && status(0).equals("Arrived"));
        assertEquals(3, AppHost.server.order(103).getInt("status"));

        swipe(1, ItemTouchHelper.LEFT);
        // The observer is registered after the swipe, so onChanged fires only for the redraw that
        // follows cancelling the dialog.
        boolean[] restored = {false};
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                restored[0] = true;
            }
        });
        AppHost.dialogWith("Reject Client").cancel();
        AppHost.waitFor("the swiped row back", () -> restored[0]);
        // After getClients, row 1 is back in place and still allows both directions, so the cancel
        // restored the swiped row.
        home.getClients();
        assertEquals(2, rows().size());
        assertEquals(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, swipeDirections(1));
        AppHost.waitFor("the reload", () -> rows().size() == 2);

        swipe(1, ItemTouchHelper.LEFT);
        explain("Reject Client", "");
        // Rejecting a client needs an explanation; once given, order 104 gets status 5 and one row
        // remains.
        assertEquals("Please write your explanation", ShadowToast.getTextOfLatestToast());
        explain("Reject Client", "Clinic closed");
        confirm("Client rejected");
        AppHost.waitFor("one client left", () -> rows().size() == 1);
        assertEquals(5, AppHost.server.order(104).getInt("status"));
    }

    @Test
    public void logoutAsksThenClearsPreferencesAndReturnsToLogin() throws Exception {
        AppHost.click(home.findViewById(R.id.ivOverflow));
        // The negative button only closes the dialog and starts nothing.
        AppHost.click(AppHost.dialogWith("Are you sure to log out?").findViewById(R.id.btnFancyNegative));
        assertNull(shadowOf(home).getNextStartedActivity());

        AppHost.click(home.findViewById(R.id.ivOverflow));
        AppHost.click(AppHost.dialogWith("Are you sure to log out?").findViewById(R.id.btnFancyPositive));
        // Logging out clears the logged-in flag and the user id and then starts SplashActivity.
        assertFalse(SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_IS_LOGGED_IN(), false));
        assertEquals("", SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""));
        Activity splash = AppHost.follow(home);
        assertTrue(splash instanceof SplashActivity);
        // Idling the looper for three seconds lets the splash screen move on to LoginActivity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppHost.follow(splash) instanceof LoginActivity);
    }

    /** Starts and stops the services the app asked for, as Android does: one instance per component. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent start; (start = android.getNextStartedService()) != null; ) {
            if (!running.containsKey(start.getComponent())) {
                Class<Service> type = (Class<Service>) Class.forName(start.getComponent().getClassName());
                running.put(start.getComponent(), Robolectric.buildService(type, start).create());
            }
            running.get(start.getComponent()).startCommand(0, 1);
        }
        for (Intent stop; (stop = android.getNextStoppedService()) != null; ) {
            ServiceController<Service> service = running.remove(stop.getComponent());
            if (service != null) service.destroy();
        }
    }

    @Test
    public void logoutFromTheDashboardEndsTheShiftStartedOnHome() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.click(AppHost.dialogWith("Start Shift").findViewById(R.id.btnStartShift));
        AppHost.waitFor("the shift to start", () -> home.findViewById(R.id.btnEndShift).getVisibility() == View.VISIBLE);
        assertEquals(1, AppHost.server.shiftState("7"));
        runServices();
        // Home's wake lock is kept so the test can show it is released once the dashboard takes
        // over.
        PowerManager.WakeLock homeLock = ShadowPowerManager.getLatestWakeLock();
        home.navigationView.getMenu().performIdentifierAction(R.id.action_dashboard, 0);
        MainActivity main = (MainActivity) AppHost.follow(home);
        runServices();
        PowerManager.WakeLock dashboardLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(homeLock.isHeld());
        assertTrue(dashboardLock.isHeld());
        // Only NewLocationService is running after the switch, so opening the dashboard did not
        // start a second service.
        assertEquals(List.of(new ComponentName(home, NewLocationService.class)), new ArrayList<>(running.keySet()));

        AppHost.click(main.findViewById(R.id.btnLogout));
        // Confirming the dashboard's logout clears the user id, starts SplashActivity, destroys
        // the service, clears isRunning and releases the dashboard's lock.
        AppHost.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        runServices();
        assertEquals("", SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""));
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(running.isEmpty());
        assertFalse(NewLocationService.Companion.isRunning());
        assertFalse(dashboardLock.isHeld());

        // After logging back in and a location fix, no position is stored for user 7, so the
        // stopped service sends nothing; the sleep gives any background work time to post one
        // before the check.
        AppHost.loggedIn();
        AppHost.fix(39.7985, -89.6445);
        Thread.sleep(300);
        AppHost.waitFor("nothing more", () -> true);
        assertNull(AppHost.server.position("7"));
    }

    @Test
    public void drawerOpensHubsMessagesAndTheOrderDashboard() throws Exception {
        assertEquals("Home", home.txtTitle.getText().toString());
        assertTrue(home.navigationView.getMenu().findItem(R.id.action_home).isChecked());
        Class<?>[] targets = {SupplyMapActivity.class, AdminSubjectsActivity.class, MainActivity.class};
        int[] items = {R.id.action_hubs, R.id.action_messages, R.id.action_dashboard};
        // Each drawer item starts its activity, matched to the target at the same index.
        for (int i = 0; i < items.length; i++) {
            home.navigationView.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(targets[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Choosing Home while on Home starts nothing.
        home.navigationView.getMenu().performIdentifierAction(R.id.action_home, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
