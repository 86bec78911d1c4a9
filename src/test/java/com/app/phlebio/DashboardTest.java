/*
 * Tests the dashboard's per-status counts and the list of one status's orders, against the seeded
 * server data. Each test starts the host and logs in as technician 7, then goes through the app's
 * screens with clicks and waits on the replies. The status-change tests check both the dialogs the
 * app shows and the status the server ends up storing, and what the app opens after the change.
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

import com.app.phlebio.activity.MainActivity;
import com.app.phlebio.activity.OrderDetailActivity;
import com.app.phlebio.activity.OrdersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The order dashboard and the orders of one status. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn();
    }

    /**
     * The status index goes in as the orderType extra. The method returns only once the list's
     * adapter has at least one row, so callers can read rows at once.
     */
    private OrdersActivity orders(String type) {
        OrdersActivity orders = AppHost.launch(OrdersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrdersActivity.class).putExtra("orderType", type));
        ListView list = orders.findViewById(R.id.listOrders);
        AppHost.waitFor("the orders", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return orders;
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter build a new row view, which the test can
        // click even though the list was never laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the status dialog of the first row and sends notes. */
    private Dialog changeStatus(OrdersActivity orders, String code, String notes) {
        ListView list = orders.findViewById(R.id.listOrders);
        // Always uses the first row. The dialog is found by a title that contains the order code,
        // then notes are entered and Update is pressed; the caller checks what follows.
        AppHost.click(row(list, 0).findViewById(R.id.imgStatus));
        Dialog dialog = AppHost.dialogWith("Change the order status for #" + code);
        ((EditText) dialog.findViewById(R.id.etNotes)).setText(notes);
        AppHost.click(dialog.findViewById(R.id.btnUpdate));
        return dialog;
    }

    @Test
    public void dashboardCountsEachStatusAndEachCardOpensItsOrders() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        TextView newOrders = main.findViewById(R.id.txtNewOrders);
        // The counts arrive from the server after launch, so the test waits on one card's text
        // before reading the others directly.
        AppHost.waitFor("the counts", () -> newOrders.getText().toString().equals("New Orders(1)"));
        assertEquals("Orders Accepted(1)", ((TextView) main.findViewById(R.id.txtOrdersAccepted)).getText().toString());
        assertEquals("Orders in Progress(2)", ((TextView) main.findViewById(R.id.txtOrdersInProgress)).getText().toString());
        assertEquals("Orders Completed(0)", ((TextView) main.findViewById(R.id.txtOrdersCompleted)).getText().toString());
        // The cards are listed in dashboard order. The loop expects card i to open OrdersActivity
        // with orderType equal to i as a string, for example the In Route card at index 3 sends
        // "3".
        int[] cards = {R.id.cardNewOrders, R.id.cardOrdersAccepted, R.id.cardOrdersInProgress, R.id.cardOrdersInRoute,
                R.id.cardOrdersArrived, R.id.cardOrdersPerformed, R.id.cardOrdersDelivered, R.id.cardOrdersCompleted};
        for (int i = 0; i < cards.length; i++) {
            AppHost.click(main.findViewById(cards[i]));
            // Each click's intent is taken off the queue, so the next pass checks only the intent
            // that its own card started.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(OrdersActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(String.valueOf(i), intent.getStringExtra("orderType"));
        }
    }

    @Test
    public void ordersOfAStatusListSearchOpenCallNavigateAndMoveOn() throws Exception {
        // The seed holds two orders with status "2", and the title shows that count in brackets.
        OrdersActivity orders = orders("2");
        ListView list = orders.findViewById(R.id.listOrders);
        assertEquals("In Progress(2)", ((TextView) orders.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(AppHost.texts(row(list, 0)).containsAll(List.of("Mary Lee", "Sunrise Care Home")));

        SearchView search = orders.findViewById(R.id.imgSearch);
        search.setIconified(false);
        // Submitting "ana" leaves one of the two rows. Clearing the query and closing the search
        // view brings back both.
        search.setQuery("ana", true);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);
        search.setIconified(true);
        assertEquals(2, list.getAdapter().getCount());

        // The first row is order 103. The same row view is reused for the detail, phone and map
        // buttons that follow.
        View first = row(list, 0);
        AppHost.click(first.findViewById(R.id.imgView));
        Intent detail = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("103", detail.getStringExtra("orderId"));
        AppHost.click(first.findViewById(R.id.imgPhone));
        assertEquals("tel:555-0302", shadowOf(orders).getNextStartedActivity().getDataString());
        AppHost.click(first.findViewById(R.id.imgMap));
        assertEquals("google.navigation:q=12 Oak Street, Springfield", shadowOf(orders).getNextStartedActivity().getDataString());

        // With empty notes the update is refused with a toast and the dialog stays open, so the
        // same dialog is reused.
        Dialog dialog = changeStatus(orders, "ORD-103", "");
        assertEquals("Write any notes first", ShadowToast.getTextOfLatestToast());
        Spinner next = dialog.findViewById(R.id.spinnerStatus);
        // Item 1 of the status spinner is the next status, In Route. It is already selected when
        // Update is pressed again.
        assertEquals("Order In Route", next.getAdapter().getItem(1));
        ((EditText) dialog.findViewById(R.id.etNotes)).setText("On my way");
        AppHost.click(dialog.findViewById(R.id.btnUpdate));
        AppHost.click(AppHost.dialogWith("Order Status Changed Successfully").findViewById(R.id.btnFancyPositive));
        // Confirming a move to In Route opens navigation to the order's address instead of
        // returning to the dashboard.
        assertEquals("google.navigation:q=12 Oak Street, Springfield", shadowOf(orders).getNextStartedActivity().getDataString());
        // The server now stores 3, the same index the dashboard gives the In Route card.
        assertEquals(3, AppHost.server.order(103).getInt("legacy_status"));
    }

    @Test
    public void otherStatusesReturnToTheDashboardAndAStaleOneIsRefused() throws Exception {
        // Order 101 starts in status 0. A successful change moves it to 1, and confirming returns
        // to MainActivity.
        OrdersActivity orders = orders("0");
        changeStatus(orders, "ORD-101", "Confirmed");
        AppHost.click(AppHost.dialogWith("Order Status Changed Successfully").findViewById(R.id.btnFancyPositive));
        assertEquals(MainActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AppHost.server.order(101).getInt("legacy_status"));

        orders = orders("1");
        // The server moves order 101 on to 2 while the app still lists it under status 1. The
        // app's change from that stale status must be refused with an alert.
        AppHost.server.order(101).put("legacy_status", 2);
        changeStatus(orders, "ORD-101", "Started");
        AppHost.dialogWith("Couldn't change order status");
    }
}
