/*
 * Exercises PatientsActivity for client C1, whose two patients are loaded in setUp after orders
 * 101, 102 and 103 are set to status 3 on the server. The collect dialog lists each order as a
 * checkbox; unchecking one opens a reject dialog for that order, and its box leaves the list
 * whether the reject is confirmed or cancelled. The helpers look the list and views up again on
 * each call, so they stay valid after the list reloads.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.phlebio.activity.NewOrdersActivity;
import com.app.phlebio.activity.PatientsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A client's patients, collecting and rejecting their orders. */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest {
    /**
     * Set in setUp before each test and used by every helper.
     */
    private PatientsActivity patients;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn();
        // Set before launch so the screen loads these orders at status 3.
        for (int id : new int[]{101, 102, 103}) AppHost.server.order(id).put("status", 3);
        patients = AppHost.launch(PatientsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PatientsActivity.class).putExtra("clientID", "C1"));
        // list() is called inside the lambda so each poll reads the current adapter.
        AppHost.waitFor("the patients", () -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
    }

    /**
     * Looked up on each call rather than kept, since the adapter changes when the list reloads.
     */
    private ListView list() {
        return patients.findViewById(R.id.listPatients);
    }

    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private String text(int id) {
        return ((TextView) patients.findViewById(id)).getText().toString();
    }

    private void update(Dialog dialog) {
        AppHost.click(dialog.findViewById(R.id.btnUpdate));
    }

    @Test
    public void collectAPatientsOrdersAfterRejectingOneOfThem() throws Exception {
        assertEquals("Sunrise Care Home", text(R.id.textName));
        assertEquals("2", text(R.id.txtTotal));
        assertTrue(AppHost.texts(row(0)).containsAll(java.util.List.of("John Carter", "Room 12", "2 Total Orders", "CBC,Lipid Panel,HbA1c")));

        AppHost.click(row(0).findViewById(R.id.layoutCollect));
        Dialog collect = AppHost.dialogWith("John Carter");
        LinearLayout boxes = collect.findViewById(R.id.layoutIds);
        // Each box is labelled with order code and tests; index 1 is ORD-102.
        assertEquals("ORD-102 HbA1c", ((CheckBox) boxes.getChildAt(1)).getText().toString());

        ((CheckBox) boxes.getChildAt(1)).setChecked(false);
        Dialog single = AppHost.dialogWith("Change the order status for #ORD-102");
        update(single);
        assertEquals("Write any notes first", ShadowToast.getTextOfLatestToast());
        ((EditText) single.findViewById(R.id.etNotes)).setText("Patient declined this one");
        update(single);
        // After the reject, ORD-102's box is removed, leaving one, and the server sets status 5.
        AppHost.click(AppHost.dialogWith("1 orders rejected").findViewById(R.id.btnFancyPositive));
        assertEquals(1, boxes.getChildCount());
        assertEquals(5, AppHost.server.order(102).getInt("status"));

        // Refused collects show the validation order: locality, then the Other field, then date
        // and time, then notes.
        update(collect);
        assertEquals("Select draw locality first", ShadowToast.getTextOfLatestToast());
        Spinner locality = collect.findViewById(R.id.spinnerLocality);
        // Locality position 5 reveals the Other field, which must then be filled; it is stored as
        // "Other" with other_data "Garage".
        locality.setSelection(5);
        AppHost.waitFor("the Other field", () -> collect.findViewById(R.id.etOther).getVisibility() == View.VISIBLE);
        update(collect);
        assertEquals("Please fill other field", ShadowToast.getTextOfLatestToast());
        ((EditText) collect.findViewById(R.id.etOther)).setText("Garage");
        update(collect);
        assertEquals("Please select date and time", ShadowToast.getTextOfLatestToast());
        // Zero-based month: 2026, 11, 12, 9, 5 is stored as "2026-12-12 09:05".
        AppHost.pickDrawTime(collect, 2026, 11, 12, 9, 5);
        update(collect);
        assertEquals("Write any notes first", ShadowToast.getTextOfLatestToast());
        ((EditText) collect.findViewById(R.id.etNotes)).setText("Left arm");
        update(collect);

        AppHost.click(AppHost.dialogWith("1 orders collected").findViewById(R.id.btnFancyPositive));
        // The list reloads with both patients still there and the first row shown as Collected.
        AppHost.waitFor("the reloaded list", () -> list().getAdapter().getCount() == 2 && AppHost.texts(row(0)).contains("Collected"));
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("1", text(R.id.txtCollected));
        JSONObject collection = AppHost.server.collections().get(0);
        assertEquals(101, collection.getInt("order_id"));
        assertEquals("Other", collection.getString("draw_locality"));
        assertEquals("Garage", collection.getString("other_data"));
        assertEquals("2026-12-12 09:05", collection.getString("drawdate"));
    }

    @Test
    public void cancellingTheRejectOfAnUncheckedOrderDropsOnlyThatOrder() throws Exception {
        // Unchecking ORD-101 and cancelling its reject still removes its box, leaving ORD-102,
        // while the server keeps status 3.
        AppHost.click(row(0).findViewById(R.id.layoutCollect));
        LinearLayout boxes = AppHost.dialogWith("John Carter").findViewById(R.id.layoutIds);
        ((CheckBox) boxes.getChildAt(0)).setChecked(false);
        AppHost.click(AppHost.dialogWith("Change the order status for #ORD-101").findViewById(R.id.btnCancel));
        assertEquals(1, boxes.getChildCount());
        assertEquals("ORD-102 HbA1c", ((CheckBox) boxes.getChildAt(0)).getText().toString());
        assertEquals(3, AppHost.server.order(101).getInt("status"));
    }

    @Test
    public void rejectAPatientWithAReasonAndOpenTheirOrders() throws Exception {
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.layoutReject).getVisibility());
        AppHost.click(row(1).findViewById(R.id.layoutReject));
        Dialog reject = AppHost.dialogWith("Change the order status for #ORD-103");
        // The patient-level reject shows a reason spinner; the reason at position 1 is stored
        // before the notes as "Patient not available: Asleep".
        assertEquals(View.VISIBLE, reject.findViewById(R.id.layoutRejectReason).getVisibility());
        ((Spinner) reject.findViewById(R.id.spinnerReason)).setSelection(1);
        ((EditText) reject.findViewById(R.id.etNotes)).setText("Asleep");
        update(reject);
        AppHost.click(AppHost.dialogWith("1 orders rejected").findViewById(R.id.btnFancyPositive));
        // Once the rejected patient's order is gone, one patient remains.
        AppHost.waitFor("one patient left", () -> list().getAdapter().getCount() == 1);
        assertEquals("Patient not available: Asleep", AppHost.server.notesOf(103).get(0).getString("message"));

        shadowOf(list()).performItemClick(0);
        Intent orders = shadowOf(patients).getNextStartedActivity();
        assertEquals(NewOrdersActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals("P1", orders.getStringExtra("patientId"));
        // Clicking the remaining patient opens their orders with patientId "P1" and status 3.
        assertEquals(3, orders.getIntExtra("status", 0));
    }

    @Test
    public void aRefusedCollectShowsTheServersMessage() throws Exception {
        // The server status is changed after the list loaded, so the collect is refused with the
        // server's message naming the order, and the status stays 2.
        AppHost.server.order(101).put("status", 2);
        AppHost.click(row(0).findViewById(R.id.layoutCollect));
        Dialog collect = AppHost.dialogWith("John Carter");
        ((Spinner) collect.findViewById(R.id.spinnerLocality)).setSelection(1);
        AppHost.pickDrawTime(collect, 2026, 11, 12, 8, 0);
        ((EditText) collect.findViewById(R.id.etNotes)).setText("Left arm");
        update(collect);
        AppHost.dialogWith("Order ORD-101 is not ready to collect");
        assertEquals(2, AppHost.server.order(101).getInt("status"));
    }
}
