/*
 * Runs the technician's daily dashboard. It shows profile details from shared preferences and the
 * day's client list fetched from the server, and offers actions to accept or reject the whole
 * route or a single client, start and end a shift, and show the current address. Every server
 * action follows the same path: build a form with the stored user id, post it through a
 * WebServiceHandler, parse the JSON reply on the UI thread, then show either a success alert or an
 * error alert, where most success alerts reload the list through getClients. getClients runs on
 * every onResume, and the background-location status in its reply decides what happens next: the
 * start-shift dialog, a location permission request that can start NewLocationService, or a
 * PRIVATE address label. List swipes and the route and shift buttons all go through showDialog,
 * whose integer type picks the request to send, and clientsArrayList is shared by the adapter and
 * the swipe callback so that adapter positions index straight into it.
 */
package com.app.phlebio.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.R;
import com.app.phlebio.adapter.SampleRecyclerViewAdapter;
import com.app.phlebio.application.AppConstants;
import com.app.phlebio.application.MyApplication;
import com.app.phlebio.customviews.FancyAlertDialog;
import com.app.phlebio.helper.PermissionHelper;
import com.app.phlebio.helper.SharedPreferenceUtility;
import com.app.phlebio.model.Clients;
import com.app.phlebio.service.NewLocationService;
import com.app.phlebio.service.OnFirstLocationFoundListener;
import com.app.phlebio.service.WebServiceHandler;
import com.app.phlebio.service.WebServiceListener;
import com.squareup.picasso.Picasso;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFirstLocationFoundListener so the location service can report its first fix here,
 * and PermissionHelper.PermissionCallback so the location permission outcome decides whether that
 * service is started.
 */
public class NewMainActivity extends DrawerBaseActivity implements OnFirstLocationFoundListener, PermissionHelper.PermissionCallback {

    /**
     * Static, so it outlives this activity instance and a later instance can stop the service on
     * logout or at end of shift; it stays null until onPermissionGranted starts the service.
     */
    public static Intent serviceIntent = null;
    /**
     * Coordinates of the last address lookup made by tapping the header; 0.0 marks that none has
     * been stored yet, and the header tap handler checks for that value.
     */
    public static double lastLat = 0.0;
    public static double lastLong = 0.0;
    private RecyclerView recyclerView;
    /**
     * Created anew each time location permission is requested; onRequestPermissionsResult forwards
     * results to it only when it is not null.
     */
    PermissionHelper permissionHelper;
    private boolean isLinear = true;
    private MenuItem actionToggleLayout;
    /**
     * Replaced by a new adapter on every successful getClients reply and null before the first
     * one; dialog cancel handlers and the client accept and reject replies call
     * notifyDataSetChanged on it.
     */
    private SampleRecyclerViewAdapter mAdapter;
    /**
     * Holds the latest start-shift dialog so that showStartDialog, which runs after every client
     * reload, does not stack a second copy while one is showing.
     */
    private Dialog startDialog;
    /**
     * Cleared and refilled in place by each getClients reply; the adapter receives this same list,
     * and swipe callbacks read rows from it by adapter position.
     */
    private ArrayList<Clients> clientsArrayList = new ArrayList<>();

    /**
     * Request code passed to PermissionHelper and matched again in onPermissionGranted so that
     * only this request starts the location service.
     */
    int REQUEST_ACCESS_LOCATION = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);

        TextView txtName = findViewById(R.id.txtName);
        // A missing first or last name reads back as the default text, so the label can start or
        // end with the separating space.
        txtName.setText(SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_FIRST_NAME(), "") + " " + SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_LAST_NAME(), ""));

        TextView txtPhone = findViewById(R.id.txtPhone);
        txtPhone.setText(SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_PHONE(), ""));

        ImageView imgUser = findViewById(R.id.imgUser);
        // The avatar drawable shows while the image loads and also stays in place if loading
        // fails.
        Picasso.with(this).load(SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_IMAGE(), "")).placeholder(R.drawable.avtar).error(R.drawable.avtar).into(imgUser);

        recyclerView = findViewById(R.id.listview);

        // Swipe-only callback: the defaults allow no drag and both horizontal swipes, but
        // getMovementFlags below narrows the swipe directions per row.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                Log.e("Swipe", "onMove");
                // Returning false refuses any reordering; drag is also off because
                // getMovementFlags gives no drag flags.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Adapter position indexes clientsArrayList directly, since the adapter wraps that
                // same list.
                int pos = viewHolder.getAdapterPosition();
                Log.e("Pos", "" + pos);
                // A left swipe opens the rejection dialog (type 3) and the other allowed
                // direction, right, opens acceptance (type 4), both with the row's client id. The
                // row stays swiped out until the adapter is notified, either on cancel or after
                // the server reply.
                if (direction == ItemTouchHelper.LEFT) {
                    showDialog(3, "Reject Client", "You are selecting to REJECT this client. Please enter your explanation below and tap submit.", clientsArrayList.get(pos).getClientId());
                } else {
                    showDialog(4, "Accept Client", "You are selecting to ACCEPT this client. Please enter your explanation below and tap submit.", clientsArrayList.get(pos).getClientId());
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the background, icon and label behind the row as it slides: a right swipe
                // shows Accept over the primary color, a left swipe shows Reject over the accent
                // color. The decoration is drawn before the super call, which moves the row by dX.
                new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .addSwipeLeftBackgroundColor(ContextCompat.getColor(NewMainActivity.this, R.color.colorAccent))
                        .addSwipeRightActionIcon(R.drawable.ic_right)
                        .addSwipeRightBackgroundColor(ContextCompat.getColor(NewMainActivity.this, R.color.colorPrimary))
                        .addSwipeLeftActionIcon(R.drawable.ic_quit)
                        .addSwipeRightLabel("Accept")
                        .setSwipeRightLabelColor(Color.WHITE)
                        .addSwipeLeftLabel("Reject")
                        .setSwipeLeftLabelColor(Color.WHITE)
                        .create()
                        .decorate();

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = 0;
                // Allowed swipe directions come from the row's status string.
                int position = viewHolder.getAdapterPosition();
                int swipeFlags = 0;
                // Status 0 can be accepted or rejected, status 4 not at all, any other only rejected
                if (Integer.parseInt(clientsArrayList.get(position).getStatus()) == 0) {
                    swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                } else if (Integer.parseInt(clientsArrayList.get(position).getStatus()) != 4) {
                    swipeFlags = ItemTouchHelper.LEFT;
                }
                // dragFlags stays 0, so rows are never moved by dragging.
                return makeMovementFlags(dragFlags, swipeFlags);
            }


        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Button handlers are wired only once, here; the dialogs they open are built anew on every
        // tap.
        setListeners();
    }

    /**
     * Shows a large, non-cancelable prompt whose only button calls startShift; only an OK reply in
     * startShift dismisses it.
     */
    private void showStartDialog() {
        // getClients calls this on every reload while the status is 0, for example each time the
        // user returns to the screen, so an open dialog is left as it is.
        if (startDialog != null && startDialog.isShowing()) {
            return;
        }
        // Screen size in pixels sets the dialog to 80 px narrower and 80 px shorter than the
        // display; a 1080 by 1920 screen gives a 1000 by 1840 dialog.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int deviceWidth = size.x;
        int deviceHeight = size.y;

        final Dialog dialog = new Dialog(this);
        startDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_start_shift);
        dialog.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = deviceWidth - 80;
        lp.height = deviceHeight - 80;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        // Back press and outside touches do not close it, so the screen stays blocked until the
        // shift start succeeds.
        dialog.setCancelable(false);
        Button btnStart = dialog.findViewById(R.id.btnStartShift);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShift(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Formats today as weekday name, a hyphen, then month name, day and year, and splits on the
     * hyphen to put the weekday on its own line above the rest. The split relies on no month or
     * weekday name containing a hyphen in the default locale. A getClients reply later overwrites
     * this label with the server's todaydate.
     */
    private void setLocalDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE-MMMM dd, yyyy");
        String d = sdf.format(cal.getTime());
        Log.e("LocalDate", d);
        String day = d.split("-")[0];
        String date = d.split("-")[1];
        TextView txtDate = findViewById(R.id.txtDate);
        txtDate.setText(day + "\n" + date);
    }

    private void setListeners() {
        findViewById(R.id.imgMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NewMainActivity.this, AdminSubjectsActivity.class));
            }
        });

        findViewById(R.id.btnRejectFullRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 passes client id "0" because no single client is involved; showDialog
                // requires a reason for this type.
                showDialog(1, "Reject Full Route", "You are selecting to REJECT your entrie route and all orders for today. Please enter your explanation below and tap submit.", "0");
            }
        });

        findViewById(R.id.btnAcceptFullRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 2 accepts the route; the reason is optional for this type.
                showDialog(2, "Accept Full Route", "You are selecting to Accepting your entrie route and all orders for today. Please enter your explanation below and tap submit.", "0");
            }
        });

        findViewById(R.id.ivOverflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout confirmation. Yes clears all stored preferences, including the user id,
                // stops the location service if a service intent is recorded, and reopens the
                // splash screen; No does nothing.
                MyApplication.Companion.doubleActionWarningAlert(NewMainActivity.this, "Are you sure to log out?", "Logout", "Yes", "No", new FancyAlertDialog.FancyAlertDialogListener() {
                    @Override
                    public void OnClick() {
                        SharedPreferenceUtility.Companion.getInstance().clearSharedPreferences();
                        if (NewMainActivity.serviceIntent != null) {
                            stopService(NewMainActivity.serviceIntent);
                        }
                        Intent intent = new Intent(NewMainActivity.this, SplashActivity.class);
                        startActivity(intent);
                        // Finishing removes the dashboard from the back stack, so the back key
                        // cannot return to it after logout.
                        finish();
                    }
                }, new FancyAlertDialog.FancyAlertDialogListener() {
                    @Override
                    public void OnClick() {

                    }
                });
            }
        });

        findViewById(R.id.relTopView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header refreshes the address. The service's current fix is
                // preferred, and the stored coordinates are the fallback when the service has no
                // fix or reports latitude 0.0.
                Location current = NewLocationService.Companion.getMCurrentLocation();
                // Stored coordinates exist and there is no usable fix; for example, lastLat 12.5
                // with current null calls getAddress(12.5, lastLong) without changing the stored
                // values.
                if (lastLat != 0.0 && (current == null || current.getLatitude() == 0.0)) {
                    getAddress(lastLat, lastLong);
                } else if (current != null) {
                    // A usable fix also replaces the stored coordinates, so later taps can fall
                    // back to it.
                    if (current.getLatitude() != 0.0) {
                        lastLat = current.getLatitude();
                        lastLong = current.getLongitude();
                        getAddress(lastLat, lastLong);
                    } else {
                        // Reached when the fix has latitude 0.0 and no coordinates have been
                        // stored.
                        MyApplication.Companion.errorAlert(NewMainActivity.this, "Location is not updating, please determine GPS is on and restart app", "Location Issue");
                    }
                } else {
                    // Reached when there is no fix and no coordinates have been stored.
                    MyApplication.Companion.errorAlert(NewMainActivity.this, "Location is not updating, please determine GPS is on and restart app", "Location Issue");
                }
            }
        });

        Button btnEndShift = findViewById(R.id.btnEndShift);
        btnEndShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 5 ends the shift with no client id; the reason is optional for this type.
                showDialog(5, "End Shift", "PHLEBIO will mark all uncollected orders on your route for today as Rejected.  Please add your notes and confirm", "0");
            }
        });
    }

    /**
     * Posts tech_id and statusnotes to the accept-full-route URL. An OK reply shows a success
     * alert whose Ok reloads the list, any other status shows the server's message, and an
     * unparseable reply shows fixed error text.
     */
    private void acceptFullRoute(String reason) {
        // createBuilder pairs keys with values by index; the user id defaults to "" when nothing
        // is stored.
        FormBody.Builder builder = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes"}, new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reason});
        WebServiceHandler webServiceHandler = new WebServiceHandler(this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("AcceptFullRoute", response);
                // The reply is handled inside runOnUiThread, so alerts and views are touched on
                // the UI thread whatever thread delivers onResponse.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException when "status" or "message" is
                            // missing, which lands in the catch below.
                            if (jsonObject.getString("status").equals("OK")) {
                                MyApplication.Companion.singleActionWarningAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess, new FancyAlertDialog.FancyAlertDialogListener() {
                                    @Override
                                    public void OnClick() {
                                        // Reloading after the alert is dismissed brings the list
                                        // and its row statuses up to date with the server.
                                        getClients();
                                    }
                                });
                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyApplication.Companion.errorAlert(NewMainActivity.this, "Couldn't accept the route", "Orders");
                        }
                    }
                });
            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_FULL_ROUTE(), builder, true);
    }

    /**
     * Fetches the day's route for the stored user id, rebuilds the summary labels and the list,
     * then branches on the background location status in the reply. It is public, and every
     * successful accept or reject reloads through it.
     */
    public void getClients() {
        FormBody.Builder builder = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id"}, new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), "")});
        WebServiceHandler webServiceHandler = new WebServiceHandler(this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("Clients", response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before parsing, so an error reply shows no leftover rows; the
                        // non-OK branch notifies the existing adapter of the empty list.
                        clientsArrayList.clear();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("OK")) {
                                jsonObject.getInt("total_clients");
                                int total_stops = jsonObject.getInt("total_stops");
                                int total_patients = jsonObject.getInt("total_patients");
                                int total_orders = jsonObject.getInt("total_orders");

                                // Stored in AppConstants before the list is built and read back
                                // below to pick the shift state.
                                AppConstants.INSTANCE.setBACKGROUND_STATUS(jsonObject.getInt("tech_background_location_status"));

                                TextView txtDate = findViewById(R.id.txtDate);
                                // The server's date text replaces whatever the label showed
                                // before.
                                txtDate.setText(jsonObject.getString("todaydate"));

                                TextView txtStops = findViewById(R.id.txtStops);
                                // Example: 3 stops, 5 patients and 7 orders show as three lines,
                                // "3 Stops", "5 Patients" and "7 Orders".
                                txtStops.setText(total_stops + " Stops\n" + total_patients + " Patients\n" + total_orders + " Orders");

                                JSONArray jsonArray = jsonObject.getJSONArray("Client_Details");
                                // Each array entry becomes one Clients object. A missing key or a
                                // value of the wrong type throws JSONException, which ends parsing
                                // at that entry, and the catch only prints the trace.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    Clients clients = new Clients();
                                    clients.setClientId(jsonObject1.getString("client_id"));
                                    clients.setClientName(jsonObject1.getString("client_name"));
                                    clients.setClientPhone(jsonObject1.getString("client_phone"));
                                    clients.setAddress(jsonObject1.getString("address"));
                                    clients.setDistance(jsonObject1.getString("distance"));
                                    clients.setStatusName(jsonObject1.getString("statusname"));
                                    // Status is kept as text; getMovementFlags parses it to decide
                                    // which swipes are allowed.
                                    clients.setStatus(jsonObject1.getString("status"));
                                    clients.setTotalOrders(jsonObject1.getInt("Total_Orders"));
                                    clients.setTotalCollected(jsonObject1.getInt("Total_collected"));
                                    clients.setDrawtimepicture(jsonObject1.getInt("drawtimepicture"));
                                    clients.setWarningstatus(jsonObject1.getInt("warningstatus"));
                                    clients.setClientTypeStatus(jsonObject1.getInt("client_type_status"));
                                    clientsArrayList.add(clients);
                                }

                                recyclerView.setVisibility(View.VISIBLE);
                                findViewById(R.id.linearEmpty).setVisibility(View.GONE);
                                // A fresh layout manager and adapter are set on each successful
                                // reload instead of notifying the old adapter.
                                recyclerView.setLayoutManager(new LinearLayoutManager(NewMainActivity.this));
                                mAdapter = new SampleRecyclerViewAdapter(NewMainActivity.this, clientsArrayList);
                                recyclerView.setAdapter(mAdapter);

                                // Status 0 shows the start-shift dialog. Status 1 shows End Shift
                                // and requests location permission, which can start the service.
                                // Any other value hides the address as PRIVATE.
                                if (AppConstants.INSTANCE.getBACKGROUND_STATUS() == 0) {
                                    showStartDialog();
                                } else if (AppConstants.INSTANCE.getBACKGROUND_STATUS() == 1) {
                                    Button btnEndShift = findViewById(R.id.btnEndShift);
                                    btnEndShift.setVisibility(View.VISIBLE);
                                    // Requested again on every reload with status 1;
                                    // onPermissionGranted skips starting a second service while
                                    // one is running.
                                    permissionHelper = new PermissionHelper(NewMainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_LOCATION);
                                    permissionHelper.request(NewMainActivity.this);
                                } else {
                                    TextView txtAddress = findViewById(R.id.txtAddress);
                                    txtAddress.setText("PRIVATE");
                                }
                            } else {
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                // On a non-OK status the list is hidden and the empty-state view
                                // is shown in its place.
                                recyclerView.setVisibility(View.GONE);
                                findViewById(R.id.linearEmpty).setVisibility(View.VISIBLE);
                                MyApplication.Companion.errorAlert(NewMainActivity.this, "Couldn't get clients", "Dashboard");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_GET_CLIENTS(), builder, true);
    }

    /**
     * One dialog layout serves all five actions, and the type chooses the request on submit: 1
     * rejects the route, 2 accepts the route, 3 rejects a client, 4 accepts a client, 5 ends the
     * shift. clientId is used only by types 3 and 4.
     */
    private void showDialog(final int type, String title, String description, final String clientId) {
        android.view.Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int deviceWidth = size.x;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_reject);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog is 80 px narrower than the screen and only as tall as its content.
        lp.width = deviceWidth - 80;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        txtDescription.setText(description);
        final EditText etReason = dialog.findViewById(R.id.etReason);
        dialog.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reason = etReason.getText().toString().trim();
                // Rejections require an explanation
                if(TextUtils.isEmpty(reason) && (type == 1 || type == 3)) {
                    Toast.makeText(NewMainActivity.this, "Please write your explanation", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog closes before the request is sent; the outcome appears later in a
                    // separate alert.
                    dialog.dismiss();
                    if (type == 1) {
                        rejectFullRoute(reason);
                    } else if (type == 2) {
                        acceptFullRoute(reason);
                    } else if (type == 3) {
                        rejectClient(clientId, reason);
                    } else if (type == 4) {
                        acceptClient(clientId, reason);
                    } else if (type == 5) {
                        endShift(reason);
                    }
                }
            }
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // For client swipes no request was sent, so redrawing the list brings the
                // swiped-out row back into place.
                if (type == 3 || type == 4) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        // A back press or an outside touch cancels the dialog and restores a swiped row the same
        // way as the Cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (type == 3 || type == 4) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    /**
     * Posts tech_id, statusnotes, client_id and status "1" to the reject-client URL. An OK reply
     * redraws the list at once and reloads it after the success alert is dismissed; a parse
     * failure is only printed.
     */
    private void rejectClient(String clientId, String reason) {
        FormBody.Builder builder = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes", "client_id", "status"}, new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reason, clientId, "1"});
        WebServiceHandler webServiceHandler = new WebServiceHandler(this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("Reject Client", response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("OK")) {
                                // Redrawing right away returns the swiped row to view before the
                                // reload replaces the adapter.
                                mAdapter.notifyDataSetChanged();
                                MyApplication.Companion.singleActionWarningAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess, new FancyAlertDialog.FancyAlertDialogListener() {
                                    @Override
                                    public void OnClick() {
                                        getClients();
                                    }
                                });
                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_REJECT_CLIENT(), builder, true);
    }

    /**
     * Sends the same form fields and values as rejectClient, including status "1"; the two differ
     * only in the URL and the log tag.
     */
    private void acceptClient(String clientId, String reason) {
        FormBody.Builder builder = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes", "client_id", "status"}, new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reason, clientId, "1"});
        WebServiceHandler webServiceHandler = new WebServiceHandler(this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("Accept Client", response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("OK")) {
                                mAdapter.notifyDataSetChanged();
                                MyApplication.Companion.singleActionWarningAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess, new FancyAlertDialog.FancyAlertDialogListener() {
                                    @Override
                                    public void OnClick() {
                                        getClients();
                                    }
                                });
                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_CLIENT(), builder, true);
    }

    /**
     * Sends the same form as acceptFullRoute to the reject-full-route URL; here an unparseable
     * reply is only printed, with no alert.
     */
    private void rejectFullRoute(String reason) {
        FormBody.Builder builder = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes"}, new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reason});
        WebServiceHandler webServiceHandler = new WebServiceHandler(this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("RejectFullRoute", response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("OK")) {
                                MyApplication.Companion.singleActionWarningAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess, new FancyAlertDialog.FancyAlertDialogListener() {
                                    @Override
                                    public void OnClick() {
                                        getClients();
                                    }
                                });
                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_REJECT_FULL_ROUTE(), builder, true);
    }

    /**
     * Posts tech_id and statusnotes to the end-shift URL. An OK reply stops the location service
     * if a service intent is recorded, hides End Shift and sets the address to PRIVATE; it does
     * not reload the list.
     */
    private void endShift(String reason) {
        FormBody.Builder builder = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes"}, new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reason});
        WebServiceHandler webServiceHandler = new WebServiceHandler(this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("EndShift", response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("OK")) {
                                if (serviceIntent != null) {
                                    stopService(serviceIntent);
                                }
                                Button btnEndShift = findViewById(R.id.btnEndShift);
                                btnEndShift.setVisibility(View.GONE);
                                TextView txtAddress = findViewById(R.id.txtAddress);
                                txtAddress.setText("PRIVATE");
                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "End Shift");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_END_SHIFT(), builder, true);
    }

    /**
     * Posts only tech_id to the start-shift URL. An OK reply closes the start dialog, shows End
     * Shift and requests location permission, and a grant leads to onPermissionGranted starting
     * the service. On an error the dialog stays open, so the user can tap start again.
     */
    private void startShift(final Dialog dialog) {
        FormBody.Builder builder = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id"}, new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), "")});
        WebServiceHandler webServiceHandler = new WebServiceHandler(this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("startShift", response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("OK")) {
                                dialog.dismiss();
                                Button btnEndShift = findViewById(R.id.btnEndShift);
                                btnEndShift.setVisibility(View.VISIBLE);
                                permissionHelper = new PermissionHelper(NewMainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_LOCATION);
                                permissionHelper.request(NewMainActivity.this);
                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Start Shift");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_START_SHIFT(), builder, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go on to the helper, which calls the callback methods below; the null check
        // covers results that arrive before this instance has asked for anything.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null)
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Other request codes are ignored.
        if (requestCode == REQUEST_ACCESS_LOCATION) {
            // Skipping a running service avoids a second service and a second wake lock on each
            // reload with status 1.
            if (!NewLocationService.Companion.isRunning()) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen is off; it is
                // acquired with no timeout and passed to the service through setWakeLock.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:wakelock");
                wl.acquire();
                NewLocationService.Companion.setWakeLock(wl);
                serviceIntent = new Intent(this, NewLocationService.class);
                if (serviceIntent != null) {
                    // From API 26 a service started with startForegroundService must call
                    // startForeground soon after starting; older versions use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }
                // Registers this activity so the service reports its first fix to
                // onFirstLocationFound, which looks up the address.
                NewLocationService.Companion.setLocationFound(this);
            }
        }
    }

    @Override
    public void onIndividualPermissionGranted(String[] grantedPermission, int requestCode) {

    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }

    @Override
    public void onPermissionDeniedBySystem(int requestCode) {
        // Only this denial path shows an alert; onPermissionDenied leaves the screen unchanged.
        MyApplication.Companion.errorAlert(NewMainActivity.this, "Please allow Location Permission from Settings", "Location Pe");
    }

    @Override
    public void onFirstLocationFound(Location location) {
        // The first fix after the service starts fills the header address.
        getAddress(location.getLatitude(), location.getLongitude());
    }

    /**
     * Sends a GET to the reverse-geocoding URL with the coordinates appended as "lat,long", then
     * puts the first result's formatted_address into the header. A reply with no results array, an
     * empty array or no formatted_address leaves the label as it was.
     */
    private void getAddress(double latitude, double longitude) {
        WebServiceHandler webServiceHandler = new WebServiceHandler(this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("Address", response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("results")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("results");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                                    if (jsonObject1.has("formatted_address")) {
                                        String address = jsonObject1.getString("formatted_address");
                                        TextView txtAddress = findViewById(R.id.txtAddress);
                                        txtAddress.setText(address);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        };
        // A finishing activity sends no request, for example when a first fix arrives after logout
        // has called finish.
        if (!isFinishing()) {
            // Example: latitude 12.5 and longitude 77.25 append "12.5,77.25", followed by the key
            // and sensor query parameters.
            webServiceHandler.get(AppConstants.INSTANCE.getURL_REVERSE_GEO_ADDRESS() + latitude + "," + longitude + "&key=YOUR_API_KEY&sensor=true");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigationView.getMenu().findItem(R.id.action_home).setChecked(true);
        txtTitle.setText("Home");
        getClients();
    }
}
