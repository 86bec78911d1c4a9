/*
 * Prepares and drives the world the app's tests run in: start creates a partner API server and a
 * label printer on its first call, points the app at them through system properties, and on every
 * call resets both and puts the device into a known state. start must run before the other
 * helpers, since loggedIn, serveErrorPage and the tests read the static server. The user-side
 * helpers (click, waitFor, dialogWith, follow) run the Robolectric main looper, so replies that
 * network threads post to it are handled before the test checks the screen. texts and collect turn
 * a view tree into the visible strings that the assertions match.
 */
package com.app.phlebio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.phlebio.application.AppConstants;
import com.app.phlebio.helper.SharedPreferenceUtility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import partnerapi.PartnerApiServer;
import printer.LabelPrinter;

/**
 * The host's part for tests and the start command: the stand-in server and printer (one each
 * per JVM, pointed at by the app's settings), and what a user or Android does around the app.
 */
public final class AppHost {
    /**
     * Set by the first start call and kept for later calls; serveErrorPage stops it, and the next
     * start builds a replacement on the same port.
     */
    public static PartnerApiServer server;
    public static LabelPrinter printer;
    /**
     * Non-null only between serveErrorPage and the next start, which uses it to learn which port
     * to hand back to a new server.
     */
    private static com.sun.net.httpserver.HttpServer errorPage;

    private AppHost() {
    }

    /** Starts (once) and resets the stand-ins; the device has network and GPS. */
    public static void start() throws Exception {
        // Only the first call creates the server and printer and publishes their addresses; later
        // calls reuse them, so the properties the app reads keep naming the same endpoints.
        if (server == null) {
            server = new PartnerApiServer(0, "stubs/partnerapi/seed.json");
            printer = new LabelPrinter(0);
            System.setProperty("phlebio.url.domain", server.baseUrl());
            System.setProperty("phlebio.url.geocode", server.geocodeUrl());
            System.setProperty("phlebio.printer", printer.address());
        }
        // After serveErrorPage, the error page holds the partner API's port. It is stopped at once
        // (stop(0) waits for no exchanges) and a new server is seeded on that same port, so the
        // published domain stays valid.
        if (errorPage != null) {
            int port = errorPage.getAddress().getPort();
            errorPage.stop(0);
            errorPage = null;
            server = new PartnerApiServer(port, "stubs/partnerapi/seed.json");
        }
        // The app's domain must equal this server's base URL. A mismatch fails here rather than
        // letting the test's requests go elsewhere.
        if (!AppConstants.INSTANCE.getURL_DOMAIN().equals(server.baseUrl())) {
            fail("The app was pointed at another server: " + AppConstants.INSTANCE.getURL_DOMAIN());
        }
        // Runs on every call, so each test starts from the seed data and an empty job list,
        // whatever the previous test changed.
        server.reset();
        printer.clear();
        // FileProvider caches each authority's roots for the process; every test has new folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        // Turns the GPS provider on so the app sees location as available; fix then supplies the
        // actual positions.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Until the next start, the partner API's address answers every request with a proxy's error page. */
    public static void serveErrorPage() throws java.io.IOException {
        // The port is read before stopping so that the error page binds the exact address the app
        // already uses.
        int port = server.port();
        server.stop();
        // A backlog of 0 lets the JDK server use its system default.
        errorPage = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", port), 0);
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // The declared length equals the byte count of the page, so the client reads a
            // complete HTML body with a 502 status.
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPage.start();
    }

    /** What LoginActivity saves for technician 7. */
    public static void loggedIn() {
        // The values go into the same preference keys the app reads. The image URL is built from
        // the server's base URL so that any avatar request reaches this server.
        SharedPreferenceUtility prefs = SharedPreferenceUtility.Companion.getInstance();
        prefs.save(AppConstants.INSTANCE.getPREF_USER_ID(), "7");
        prefs.save(AppConstants.INSTANCE.getPREF_FIRST_NAME(), "Dana");
        prefs.save(AppConstants.INSTANCE.getPREF_LAST_NAME(), "Reyes");
        prefs.save(AppConstants.INSTANCE.getPREF_PHONE(), "555-0107");
        prefs.save(AppConstants.INSTANCE.getPREF_IMAGE(), server.baseUrl() + "files/avatar.png");
        prefs.save(AppConstants.INSTANCE.getPREF_IS_LOGGED_IN(), true);
    }

    /** A GPS fix, given through the host's location manager. */
    public static void fix(double latitude, double longitude) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix gets a current wall-clock time and a current boot-clock time before the shadow
        // location manager delivers it to the registered listeners.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // and its first requests are already sent when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Runs the main looper, letting replies from other threads in, until condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Ten-second budget on the wall clock. Each pass idles the main looper first, so a
        // condition that is already true still returns after one idle. Between passes the thread
        // sleeps 20 ms so that other threads can post their replies.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure, not as a checked exception that
                // every caller would have to declare.
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Starts the activity that from asked for last, as Android would. */
    public static Activity follow(Activity from) {
        // The shadow hands over the queued intent and removes it, so a second call returns the
        // activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("No activity was started by " + from.getClass().getSimpleName());
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a dialog whose texts include text, and returns it. */
    public static Dialog dialogWith(String text) {
        waitFor("a dialog showing \"" + text + "\"", () -> {
            // Only the most recent dialog is checked: an older dialog still showing the text does
            // not satisfy the wait once a newer one appears.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a draw date and time in the pickers that a layout_status dialog opens. */
    public static void pickDrawTime(Dialog dialog, int year, int month, int day, int hour, int minute) {
        click(dialog.findViewById(R.id.etDrawDate));
        // Clicking the date field is expected to show a DatePickerDialog as the latest dialog.
        // Anything else fails the cast. The month follows DatePicker's zero-based numbering.
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        // The positive button is clicked so that the app's date-set listener receives the date;
        // updateDate alone only moves the picker.
        click(date.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        click(dialog.findViewById(R.id.etDrawTime));
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        click(time.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    public static void click(View view) {
        view.performClick();
        // Idling after the click runs whatever the click posted, so the caller sees its effects
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown in view's tree. */
    public static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        collect(view, list);
        return list;
    }

    public static String screen(Activity activity) {
        // Gives the activity's simple class name followed by every visible text on its window, in
        // tree order, as one string.
        return activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> list) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree, so hidden rows and
        // dialogs add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Every TextView subclass counts, including buttons and edit fields. Empty texts are left
        // out, so a cleared field does not add an empty string.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            list.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), list);
        }
    }
}
