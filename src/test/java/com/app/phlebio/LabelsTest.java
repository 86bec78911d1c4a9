/*
 * Checks that every print button in the app sends ZPL labels to the printer and that failures show
 * alerts. Each test opens one or more screens with extras, waits for their lists to load from the
 * seeded server, then clicks print and reads the jobs the printer received. printed waits for both
 * a job and the confirmation toast, then clears the printer so that later calls see only new jobs.
 * Tests that redirect the printer or replace the server with an error page rely on tearDown and on
 * the next AppHost.start to restore both.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.app.phlebio.activity.NewOrdersActivity;
import com.app.phlebio.activity.OrderDetailActivity;
import com.app.phlebio.activity.OrdersActivity;
import com.app.phlebio.activity.PatientsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Labels from every print button reach the printer; refusals and failures alert. */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {
    /**
     * One test points the printer property at an unreachable address; tearDown writes this saved
     * value back so later tests print normally.
     */
    private String printerAddress;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn();
        printerAddress = System.getProperty("phlebio.printer");
        // The print flow is given external storage permission up front so that no permission
        // request interrupts the click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        System.setProperty("phlebio.printer", printerAddress);
    }

    private static <T extends Activity> T open(Class<T> type, Intent extras) {
        // The caller's intent carries only the extras; the target class is set here. The list to
        // wait on depends on the screen: patients, an order's lab tests, or orders.
        T activity = AppHost.launch(type, extras.setClass(RuntimeEnvironment.getApplication(), type));
        ListView list = activity.findViewById(type == PatientsActivity.class ? R.id.listPatients
                : type == OrderDetailActivity.class ? R.id.listBars : R.id.listOrders);
        AppHost.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return activity;
    }

    private static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits for the next print job and returns it. */
    private static String printed() {
        // Both the job and the toast are required, so a job counts only once the app has also
        // reported success.
        AppHost.waitFor("a print job", () -> !AppHost.printer.jobs().isEmpty()
                && "Label sent to the printer".equals(ShadowToast.getTextOfLatestToast()));
        String job = AppHost.printer.jobs().get(0);
        // Clearing after reading means every call returns the job caused by the click just before
        // it.
        AppHost.printer.clear();
        return job;
    }

    private static int labels(String zpl) {
        // Each ZPL label opens with ^XA. A job starting with ^XA splits into one empty leading
        // piece plus one piece per label, for example "^XA…^XZ^XA…^XZ" gives 3 pieces and so 2
        // labels. An empty job gives 0.
        return zpl.split("\\^XA").length - 1;
    }

    @Test
    public void orderDetailPrintsTheOrderAndOneLabTest() throws Exception {
        OrderDetailActivity detail = open(OrderDetailActivity.class, new Intent().putExtra("orderId", "101").putExtra("status", 0));
        AppHost.click(detail.findViewById(R.id.layoutPrint));
        String order = printed();
        assertEquals(2, labels(order));
        // The order print gives one label per lab test of order 101, labelled with the patient's
        // name and the code plus test name.
        assertTrue(order.contains("^FDJohn Carter^FS") && order.contains("ORD-101 CBC") && order.contains("ORD-101 Lipid Panel"));

        // Row 1 of the lab-test list is the Lipid Panel, and its own print button sends a single
        // label.
        AppHost.click(row(detail, R.id.listBars, 1).findViewById(R.id.imgPrint));
        String test = printed();
        assertEquals(1, labels(test));
        assertTrue(test.contains("ORD-101 Lipid Panel"));
    }

    @Test
    public void orderRowsAndPatientRowsPrint() throws Exception {
        NewOrdersActivity patientOrders = open(NewOrdersActivity.class, new Intent().putExtra("name", "Mary Lee")
                .putExtra("clientId", "C1").putExtra("patientId", "P2"));
        AppHost.click(row(patientOrders, R.id.listOrders, 0).findViewById(R.id.imgPrint));
        assertTrue(printed().contains("ORD-103 Metabolic Panel"));

        OrdersActivity statusOrders = open(OrdersActivity.class, new Intent().putExtra("orderType", "1"));
        AppHost.click(row(statusOrders, R.id.listOrders, 0).findViewById(R.id.imgPrint));
        assertTrue(printed().contains("ORD-102 HbA1c"));

        PatientsActivity patients = open(PatientsActivity.class, new Intent().putExtra("clientID", "C1"));
        AppHost.click(row(patients, R.id.listPatients, 0).findViewById(R.id.layoutPrint));
        String patient = printed();
        assertEquals(3, labels(patient));
        // The first patient of client C1 gets three labels, one of them ORD-102, and none of them
        // carries Mary Lee's name.
        assertTrue(patient.contains("ORD-102 HbA1c") && !patient.contains("Mary Lee"));
    }

    @Test
    public void anErrorPageInsteadOfTheLinkAlertsOnEveryPrintButton() throws Exception {
        OrderDetailActivity detail = open(OrderDetailActivity.class, new Intent().putExtra("orderId", "101").putExtra("status", 0));
        NewOrdersActivity patientOrders = open(NewOrdersActivity.class, new Intent().putExtra("name", "Mary Lee")
                .putExtra("clientId", "C1").putExtra("patientId", "P2"));
        OrdersActivity statusOrders = open(OrdersActivity.class, new Intent().putExtra("orderType", "1"));
        PatientsActivity patients = open(PatientsActivity.class, new Intent().putExtra("clientID", "C1"));
        // All four screens are opened and loaded before the error page replaces the server, so
        // only the print requests meet it.
        AppHost.serveErrorPage();
        View[] buttons = {detail.findViewById(R.id.layoutPrint), row(detail, R.id.listBars, 0).findViewById(R.id.imgPrint),
                row(patientOrders, R.id.listOrders, 0).findViewById(R.id.imgPrint),
                row(statusOrders, R.id.listOrders, 0).findViewById(R.id.imgPrint),
                row(patients, R.id.listPatients, 0).findViewById(R.id.layoutPrint)};
        for (View print : buttons) {
            AppHost.click(print);
            // Each alert is dismissed so that the next button's alert becomes the latest dialog.
            AppHost.dialogWith("Unable to get order file").dismiss();
        }
        assertEquals(List.of(), AppHost.printer.jobs());
    }

    @Test
    public void aRefusedLinkOrAnUnreachablePrinterAlerts() throws Exception {
        OrderDetailActivity detail = open(OrderDetailActivity.class, new Intent().putExtra("orderId", "104").putExtra("status", 0));
        // The address changes after the screen has loaded. The test expects the printer to be
        // looked up when printing, and an unreachable one to alert.
        System.setProperty("phlebio.printer", "localhost:1");
        AppHost.click(detail.findViewById(R.id.layoutPrint));
        AppHost.dialogWith("Unable to reach the printer");

        // With order 104's id changed on the server, the link for the order is refused. That alert
        // comes first even though the printer is still unreachable, and nothing is printed.
        AppHost.server.order(104).put("id", 999);
        AppHost.click(detail.findViewById(R.id.layoutPrint));
        AppHost.dialogWith("Unable to get order file");
        assertEquals(List.of(), AppHost.printer.jobs());
    }
}
