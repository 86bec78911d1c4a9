/*
 * Checks a patient's order list and one order's detail screen against the server behind
 * AppHost.server. detail launches OrderDetailActivity with an order id and status and waits until
 * the patient name and the progress-note list are loaded, so each test acts on a filled screen.
 * Tests change an order's status on the server before or between launches to choose which actions
 * the screen offers and how the server answers them.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.NewOrdersActivity;
import com.app.phlebio.activity.OrderDetailActivity;
import com.app.phlebio.activity.OrderSubjectsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A patient's orders and one order's detail. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * orderId goes in as a String extra and status as an int; the wait needs both a non-empty
     * patient name and a progress-note adapter before returning.
     */
    private OrderDetailActivity detail(int orderId, int status) {
        OrderDetailActivity detail = AppHost.launch(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
                        .putExtra("orderId", String.valueOf(orderId)).putExtra("status", status));
        TextView name = detail.findViewById(R.id.txtPatientName);
        AppHost.waitFor("the order's details", () -> name.getText().length() > 0
                && ((ListView) detail.findViewById(R.id.listProgressNotes)).getAdapter() != null);
        return detail;
    }

    @Test
    public void aPatientsOrdersSearchOpenDetailMessagesAndCall() throws Exception {
        NewOrdersActivity orders = AppHost.launch(NewOrdersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewOrdersActivity.class).putExtra("name", "John Carter")
                        .putExtra("clientId", "C1").putExtra("patientId", "P1").putExtra("status", 0));
        ListView list = orders.findViewById(R.id.listOrders);
        // The patient's two orders; row 0 shows code, status label, tests, room and time.
        AppHost.waitFor("the orders", () -> list.getAdapter().getCount() == 2);
        assertTrue(AppHost.texts(row(list, 0)).containsAll(List.of("#ORD-101", "Assigned", "CBC,Lipid Panel", "Room 12", "08:30")));

        SearchView search = orders.findViewById(R.id.imgSearch);
        View title = orders.findViewById(R.id.txtTitle);
        // Opening the search hides the title; a query matching nothing shows txtNoOrders and hides
        // the list.
        search.setIconified(false);
        assertEquals(View.GONE, title.getVisibility());
        search.setQuery("nobody", true);
        assertEquals(View.VISIBLE, orders.findViewById(R.id.txtNoOrders).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // The lower-case "john" still matches both orders of John Carter.
        search.setQuery("john", true);
        assertEquals(2, list.getAdapter().getCount());
        search.setQuery("nobody", true);
        // Clearing the query without submitting and closing the search brings back the title, the
        // list and both rows, even though the last submitted query matched nothing.
        search.setQuery("", false);
        search.setIconified(true);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        // Each action on the second row starts an activity: view opens the detail with orderId
        // "102", message opens OrderSubjectsActivity with orderCode "ORD-102", and the phone icon
        // dials the number.
        View second = row(list, 1);
        AppHost.click(second.findViewById(R.id.imgView));
        Intent open = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("102", open.getStringExtra("orderId"));
        AppHost.click(second.findViewById(R.id.imgMessage));
        Intent messages = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderSubjectsActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals("ORD-102", messages.getStringExtra("orderCode"));
        AppHost.click(second.findViewById(R.id.imgPhone));
        Intent dial = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0301", dial.getDataString());
    }

    @Test
    public void orderDetailShowsEveryPartAndCollectsWithDrawData() throws Exception {
        // The server is set to status 3 before launch, so the screen opens with the collect action
        // available.
        AppHost.server.order(101).put("status", 3);
        OrderDetailActivity detail = detail(101, 3);
        List<String> shown = AppHost.texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("#ORD-101", "John Carter", "Sunrise Care Home", "555-0301")));
        assertEquals(2, ((ListView) detail.findViewById(R.id.listBars)).getAdapter().getCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutDrawTime).getVisibility());
        // The SSN is shown masked, and no log line contains even the masked value.
        assertTrue(shown.contains("SSN: xxx-xx-1234"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("xxx-xx-1234")));

        AppHost.click(detail.findViewById(R.id.layoutCollect));
        Dialog cancelled = AppHost.dialogWith("Collect Specimens");
        // A draw time picked in the cancelled dialog does not carry over: the second dialog still
        // asks for date and time after a locality is chosen.
        AppHost.pickDrawTime(cancelled, 2026, 11, 12, 8, 0);
        AppHost.click(cancelled.findViewById(R.id.btnCancel));
        AppHost.click(detail.findViewById(R.id.layoutCollect));
        Dialog collect = AppHost.dialogWith("Collect Specimens");
        ((EditText) collect.findViewById(R.id.etNotes)).setText("Right arm");
        AppHost.click(collect.findViewById(R.id.btnUpdate));
        assertEquals("Select draw locality first", ShadowToast.getTextOfLatestToast());
        ((Spinner) collect.findViewById(R.id.spinnerLocality)).setSelection(2);
        AppHost.click(collect.findViewById(R.id.btnUpdate));
        assertEquals("Please select date and time", ShadowToast.getTextOfLatestToast());
        // The month is zero-based: picking 2026, 11, 12, 14, 30 is stored as "2026-12-12 14:30".
        AppHost.pickDrawTime(collect, 2026, 11, 12, 14, 30);
        AppHost.click(collect.findViewById(R.id.btnUpdate));
        // Confirming the success alert returns to NewMainActivity, and the server moves the order
        // from status 3 to 4.
        AppHost.click(AppHost.dialogWith("Order Status Changed Successfully").findViewById(R.id.btnFancyPositive));
        assertEquals(NewMainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, AppHost.server.order(101).getInt("status"));
        JSONObject collection = AppHost.server.collections().get(0);
        assertEquals("Facility", collection.getString("draw_locality"));
        assertEquals("2026-12-12 14:30", collection.getString("drawdate"));

        // Reopened at status 4, the order shows one "Collected" progress note carrying the notes,
        // and neither collect nor reject is offered.
        OrderDetailActivity again = detail(101, 4);
        ListView notes = again.findViewById(R.id.listProgressNotes);
        assertEquals(1, notes.getAdapter().getCount());
        assertTrue(AppHost.texts(row(notes, 0)).containsAll(List.of("Collected", "Right arm")));
        assertEquals(View.GONE, again.findViewById(R.id.layoutCollect).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.layoutReject).getVisibility());
    }

    @Test
    public void rejectNeedsNotesAndAStaleStatusIsRefused() throws Exception {
        OrderDetailActivity detail = detail(104, 0);
        // At status 0 only reject is offered.
        assertEquals(View.GONE, detail.findViewById(R.id.layoutCollect).getVisibility());
        // The server moves to status 1 after the screen loaded with 0, so the screen's status is
        // stale; the reject is refused and the server keeps status 1.
        AppHost.server.order(104).put("status", 1);
        AppHost.click(detail.findViewById(R.id.layoutReject));
        Dialog reject = AppHost.dialogWith("Change the order status for #ORD-104");
        AppHost.click(reject.findViewById(R.id.btnUpdate));
        assertEquals("Write any notes first", ShadowToast.getTextOfLatestToast());
        ((EditText) reject.findViewById(R.id.etNotes)).setText("Wrong tube");
        AppHost.click(reject.findViewById(R.id.btnUpdate));
        AppHost.dialogWith("Couldn't change order status");
        assertEquals(1, AppHost.server.order(104).getInt("status"));

        // Opened again with the current status 1, the same reject goes through, setting status 5
        // and saving the notes as the order's first note.
        detail = detail(104, 1);
        AppHost.click(detail.findViewById(R.id.layoutReject));
        reject = AppHost.dialogWith("Change the order status for #ORD-104");
        ((EditText) reject.findViewById(R.id.etNotes)).setText("Wrong tube");
        AppHost.click(reject.findViewById(R.id.btnUpdate));
        AppHost.dialogWith("Order Status Changed Successfully");
        assertEquals(5, AppHost.server.order(104).getInt("status"));
        assertEquals("Wrong tube", AppHost.server.notesOf(104).get(0).getString("message"));
    }
}
