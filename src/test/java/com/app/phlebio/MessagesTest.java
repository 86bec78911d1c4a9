/*
 * Drives the messaging screens under Robolectric and checks both what they show and what the
 * server behind AppHost.server stored. setUp starts the host, logs in and grants storage and
 * camera permissions before any test opens a picker. Attachments come in through two helpers that
 * act as the outside apps: pickFile answers the document chooser with a file written to the cache
 * directory, and takePhoto writes image bytes to the camera's output Uri. lastThread reads back
 * the newest thread on the server, so the assertions check what was posted and not only the
 * screen.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.phlebio.activity.AdminSubjectsActivity;
import com.app.phlebio.activity.FileSelectionActivity;
import com.app.phlebio.activity.MessageActivity;
import com.app.phlebio.activity.OrderSubjectsActivity;
import com.app.phlebio.helper.ImagePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Admin messages, order conversations, a thread and its replies. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn();
        // Granted before any test, so the file and camera flows below run without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * The adapter may be set only after the server replies, so this polls until it exists and
     * reports exactly count rows; a wrong count fails in waitFor rather than later.
     */
    private static ListView threads(Activity activity, int count) {
        ListView list = activity.findViewById(R.id.listMessage);
        AppHost.waitFor(count + " threads", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Passing a null convertView makes the adapter inflate a fresh row, so rows can be read even
     * though the ListView is never laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The user picks a file on the device in FileSelectionActivity, which from started. */
    private static File pickFile(Activity from, String name, String content) throws Exception {
        // The file is written to the app's cache directory so the file Uri handed back below
        // points at bytes the app can read.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Activity picker = AppHost.follow(from);
        assertTrue(picker instanceof FileSelectionActivity);
        // The picker launches its own chooser for a result; answering that request with RESULT_OK
        // and the file's Uri completes the pick as the system picker would.
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /** The camera app, started through ImagePicker, saves a photo where it was asked to. */
    private static void takePhoto(Activity from) throws Exception {
        Activity picker = AppHost.follow(from);
        assertTrue(picker instanceof ImagePicker);
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app decides where the photo goes through EXTRA_OUTPUT, so the image bytes are
        // written to that Uri through the content resolver before the result is delivered.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(Paths.get("stubs/partnerapi/files/supplies.png")));
        }
        // The result Intent is empty because, with EXTRA_OUTPUT, the picture is already at the
        // requested Uri.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    /**
     * Relies on the server appending new threads, so the last element is the one a test has just
     * created.
     */
    private static JSONObject lastThread() throws Exception {
        JSONArray threads = AppHost.server.threads();
        return threads.getJSONObject(threads.length() - 1);
    }

    @Test
    public void adminThreadsAndANewMessageWithASupplyAlertAndAFile() throws Exception {
        AdminSubjectsActivity admin = AppHost.launch(AdminSubjectsActivity.class);
        ListView list = threads(admin, 1);
        assertTrue(AppHost.texts(row(list, 0)).containsAll(java.util.List.of("Tourniquets running low", "Dispatch Office", "2026-12-10")));
        assertEquals("Message", admin.txtTitle.getText().toString());

        AppHost.click(admin.findViewById(R.id.layoutAddMessage));
        Dialog dialog = AppHost.dialogWith("New Message");
        Spinner hubs = dialog.findViewById(R.id.spinnerAlert);
        // The hub spinner is filled after the dialog opens; waiting for its three entries keeps
        // setSelection(2) below within range.
        AppHost.waitFor("the service hubs", () -> hubs.getAdapter() != null && hubs.getAdapter().getCount() == 3);
        AppHost.click(dialog.findViewById(R.id.btnAdd));
        // The three refused clicks pin the validation order: subject and message first, then an
        // admin, then a service hub, which is asked for only once the supply alert box is checked.
        AppHost.dialogWith("Please fill subject and message first");
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Gauze");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Van 3 is out of gauze");
        AppHost.click(dialog.findViewById(R.id.btnAdd));
        AppHost.dialogWith("Please select admin first");
        ((Spinner) dialog.findViewById(R.id.spinnerAdmin)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.checkAlert)).setChecked(true);
        // Checking the alert box is what makes the hub spinner visible.
        assertEquals(View.VISIBLE, hubs.getVisibility());
        AppHost.click(dialog.findViewById(R.id.btnAdd));
        AppHost.dialogWith("Please select service hub first");
        hubs.setSelection(2);

        AppHost.click(dialog.findViewById(R.id.imgFile));
        // The file icon started FileSelectionActivity from the admin screen; once pickFile
        // completes it, the dialog shows the picked file's name.
        pickFile(admin, "stock.txt", "gauze: 0");
        assertEquals("stock.txt", ((TextView) dialog.findViewById(R.id.txtFileName)).getText().toString());
        AppHost.click(dialog.findViewById(R.id.btnAdd));
        // A successful send finishes this screen and opens a new one, so follow(admin) reaches the
        // reloaded list, which now holds two threads.
        AppHost.waitFor("the reload", admin::isFinishing);
        assertEquals("Message Sent Successfully", ShadowToast.getTextOfLatestToast());
        threads(AppHost.follow(admin), 2);

        JSONObject thread = lastThread();
        assertEquals("Gauze", thread.getString("subject"));
        assertEquals(1, thread.getInt("supplyalert"));
        assertEquals("2", thread.getString("servicehub"));
        String link = thread.getJSONArray("messages").getJSONObject(0).getString("file");
        // The stored link is a full address; only the part from "/uploads/" on is used to fetch
        // the bytes from the server, which must equal the picked file's content.
        assertEquals("gauze: 0", new String(AppHost.server.file(link.substring(link.indexOf("/uploads/"))), StandardCharsets.UTF_8));
    }

    @Test
    public void orderConversationsAndANewOneWithAPhoto() throws Exception {
        // orderId selects the conversations and orderCode becomes the screen title.
        OrderSubjectsActivity order = AppHost.launch(OrderSubjectsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderSubjectsActivity.class).putExtra("orderId", "101").putExtra("orderCode", "ORD-101"));
        ListView list = threads(order, 1);
        assertEquals(View.VISIBLE, order.findViewById(R.id.toolbar).getVisibility());
        assertEquals("ORD-101", ((TextView) order.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(AppHost.texts(row(list, 0)).contains("ORD-101 fasting"));

        AppHost.click(order.findViewById(R.id.layoutAddMessage));
        Dialog dialog = AppHost.dialogWith("New Message");
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Tube label");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Photo of the label attached");
        ((Spinner) dialog.findViewById(R.id.spinnerAdmin)).setSelection(2);
        // The camera icon starts ImagePicker; after takePhoto completes it, only the .jpg ending
        // of the shown name is checked.
        AppHost.click(dialog.findViewById(R.id.imgCamera));
        takePhoto(order);
        assertTrue(((TextView) dialog.findViewById(R.id.txtFileName)).getText().toString().endsWith(".jpg"));
        AppHost.click(dialog.findViewById(R.id.btnAdd));
        AppHost.waitFor("the message to be sent", order::isFinishing);

        JSONObject thread = lastThread();
        assertEquals("101", thread.getString("order_id"));
        // The admin at spinner position 2 is sent as admin_id 2.
        assertEquals(2, thread.getInt("admin_id"));
        String link = thread.getJSONArray("messages").getJSONObject(0).getString("file");
        assertTrue(link.endsWith(".jpg"));
        assertEquals(108, AppHost.server.file(link.substring(link.indexOf("/uploads/"))).length);
    }

    @Test
    public void aNewConversationCarriesNoFileFromACancelledDialogAndWaitsForTheAdmins() throws Exception {
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), OrderSubjectsActivity.class)
                .putExtra("orderId", "101").putExtra("orderCode", "ORD-101");
        OrderSubjectsActivity order = AppHost.launch(OrderSubjectsActivity.class, extras);
        threads(order, 1);
        AppHost.click(order.findViewById(R.id.layoutAddMessage));
        // A file is picked in this dialog and then cancelled, to show the pick does not carry into
        // the next dialog.
        Dialog cancelled = AppHost.dialogWith("New Message");
        AppHost.click(cancelled.findViewById(R.id.imgFile));
        pickFile(order, "old.txt", "meant for another message");
        AppHost.click(cancelled.findViewById(R.id.btnCancel));

        AppHost.click(order.findViewById(R.id.layoutAddMessage));
        Dialog dialog = AppHost.dialogWith("New Message");
        // Calling onFilesSelected with an empty list keeps the selected-file area hidden.
        order.onFilesSelected(new java.util.ArrayList<>());
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutSelected).getVisibility());
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Fasting");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Patient ate breakfast");
        ((Spinner) dialog.findViewById(R.id.spinnerAdmin)).setSelection(1);
        AppHost.click(dialog.findViewById(R.id.btnAdd));
        AppHost.waitFor("the message to be sent", order::isFinishing);
        // The new message's file is the empty string, so the cancelled pick was dropped.
        assertEquals("", lastThread().getJSONArray("messages").getJSONObject(0).getString("file"));

        // With an error page served, the screen is not waited on for threads; no admin can be
        // chosen, so sending is refused with the admin prompt.
        AppHost.serveErrorPage();
        OrderSubjectsActivity early = AppHost.launch(OrderSubjectsActivity.class, extras);
        AppHost.click(early.findViewById(R.id.layoutAddMessage));
        dialog = AppHost.dialogWith("New Message");
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Fasting");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Patient ate breakfast");
        AppHost.click(dialog.findViewById(R.id.btnAdd));
        AppHost.dialogWith("Please select admin first");
    }

    @Test
    public void aThreadShowsBubblesAndImagesAndTakesARepliedFileThatOpens() throws Exception {
        AdminSubjectsActivity admin = AppHost.launch(AdminSubjectsActivity.class);
        // Clicking the first thread opens MessageActivity, reached through follow.
        shadowOf(threads(admin, 1)).performItemClick(0);
        MessageActivity thread = (MessageActivity) AppHost.follow(admin);
        thread.onFilesSelected(new java.util.ArrayList<>());
        assertEquals(View.GONE, thread.findViewById(R.id.layoutSelected).getVisibility());
        ListView bubbles = thread.findViewById(R.id.listMessage);
        // Row 0 is the user's own message, drawn on the right; row 1 is the other side's, drawn on
        // the left.
        View mine = row(bubbles, 0), theirs = row(bubbles, 1);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.layoutRight).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.layoutLeft).getVisibility());
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.layoutLeft).getVisibility());
        TextView html = theirs.findViewById(R.id.txtLeftMessage);
        assertTrue(html.getText().toString().startsWith("A box is on its way to the North Supply Hub."));
        // The left message is HTML with one image; it counts as loaded once its ImageSpan drawable
        // has bounds 40 wide, so the wait covers the image fetch.
        AppHost.waitFor("the message's image", () -> {
            ImageSpan[] images = ((Spanned) html.getText()).getSpans(0, html.getText().length(), ImageSpan.class);
            return images.length == 1 && images[0].getDrawable().getBounds().width() == 40;
        });

        AppHost.click(thread.findViewById(R.id.imgSend));
        // Sending with an empty text box is refused even before a file is attached.
        AppHost.dialogWith("Write message first");
        AppHost.click(thread.findViewById(R.id.imgAttach));
        pickFile(thread, "receipt.txt", "2 boxes received");
        ((EditText) thread.findViewById(R.id.etMessage)).setText("Got them, thanks");
        AppHost.click(thread.findViewById(R.id.imgSend));
        // The reply becomes the third bubble, the selected-file area hides again, and the server's
        // thread holds three messages.
        AppHost.waitFor("the reply", () -> bubbles.getAdapter().getCount() == 3);
        assertEquals(View.GONE, thread.findViewById(R.id.layoutSelected).getVisibility());
        View reply = row(bubbles, 2);
        assertTrue(AppHost.texts(reply).containsAll(java.util.List.of("You", "Got them, thanks")));
        assertEquals(3, AppHost.server.threads().getJSONObject(0).getJSONArray("messages").length());

        AppHost.click(reply.findViewById(R.id.imgRight));
        // peekNextStartedActivity leaves the Intent in the queue, so the later
        // getNextStartedActivity can still take it after the wait.
        AppHost.waitFor("the attachment to open", () -> {
            Intent view = shadowOf(thread).peekNextStartedActivity();
            return view != null && Intent.ACTION_VIEW.equals(view.getAction());
        });
        Intent view = shadowOf(thread).getNextStartedActivity();
        // The attachment opens as text/plain, and reading its data Uri gives back the picked
        // file's content.
        assertEquals("text/plain", view.getType());
        assertEquals("2 boxes received", new String(RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(view.getData()).readAllBytes(), StandardCharsets.UTF_8));
    }
}
