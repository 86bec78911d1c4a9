/*
 * Shows a list of Clients as rows, with name, distance, address, order counts and a status badge
 * whose color and action icon follow the status codes "0" to "4". Tapping a row opens
 * PatientsActivity for that client, and the phone icon opens the dialer. When the status is "1" or
 * "2", the action icon opens a dialog that asks for a note. The note is then posted through
 * WebServiceHandler to change the status to "2" (En Route) or "3" (Arrived). The response is
 * handled on the UI thread: after a success alert, En Route starts map navigation to the client's
 * address and Arrived reloads the list through NewMainActivity, so the context must be that kind
 * of Activity for these flows.
 */
package com.app.phlebio.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.R;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.PatientsActivity;
import com.app.phlebio.application.AppConstants;
import com.app.phlebio.application.MyApplication;
import com.app.phlebio.customviews.FancyAlertDialog;
import com.app.phlebio.helper.SharedPreferenceUtility;
import com.app.phlebio.model.Clients;
import com.app.phlebio.service.WebServiceHandler;
import com.app.phlebio.service.WebServiceListener;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleRecyclerViewAdapter extends RecyclerView.Adapter<SampleRecyclerViewAdapter.ViewHolder> {

    /**
     * Tag for the Log.e calls that record exceptions caught while inflating or binding rows.
     */
    private static String TAG = "ADAPTER";
    /**
     * Used to inflate rows, start activities and build dialogs, and cast to Activity and
     * NewMainActivity in the status flows, so a non-Activity context fails at those casts.
     */
    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list reference, so the adapter
     * shows whatever that list holds when it next binds.
     */
    private ArrayList<Clients> clientsArrayList = new ArrayList<>();

    public SampleRecyclerViewAdapter(Context context, ArrayList<Clients> clientsArrayList) {
        this.context = context;
        this.clientsArrayList = clientsArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // If inflation throws, the exception is logged and null is returned in place of a holder.
        ViewHolder vh = null; // view holder for normal items

        try {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed only so the layout params resolve.
            View view = LayoutInflater.from(context).inflate(R.layout.view_list_item, parent, false);
            vh = new ViewHolder(view);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return vh;
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The collected-orders box shows only for a nonzero count; for example, a total of 3 shows
        // the box with "3", and 0 hides it.
        if (clientsArrayList.get(position).getTotalCollected() == 0) {
            holder.layoutCollected.setVisibility(View.GONE);
        } else {
            holder.layoutCollected.setVisibility(View.VISIBLE);
            // Prefixing "" turns the int into a String, so the CharSequence overload of setText
            // runs and not the overload that treats an int as a resource id.
            holder.txtCollectedOrders.setText("" + clientsArrayList.get(position).getTotalCollected());
        }

        // Status "4" hides the action icon, so the row offers no further status change.
        if (clientsArrayList.get(position).getStatus().equals("4"))
            holder.imgSwipeAccept.setVisibility(View.GONE);
        else
            holder.imgSwipeAccept.setVisibility(View.VISIBLE);

        // Icon by status: "0" chevron, "1" location pin, "2" home, and anything else (including
        // "3") the arrived icon.
        if (clientsArrayList.get(position).getStatus().equals("0"))
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        else if (clientsArrayList.get(position).getStatus().equals("1"))
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_location_on_black_24dp);
        else if (clientsArrayList.get(position).getStatus().equals("2"))
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_home_blue);
        else
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_arrived);

        // Only the value 1 shows the draw-time icon; any other value hides it, and the same rule
        // applies to the warning and priority flags below.
        if (clientsArrayList.get(position).getDrawtimepicture() == 1)
            holder.imgTimeDraw.setVisibility(View.VISIBLE);
        else
            holder.imgTimeDraw.setVisibility(View.GONE);

        if (clientsArrayList.get(position).getWarningstatus() == 1)
            holder.imgWarning.setVisibility(View.VISIBLE);
        else
            holder.imgWarning.setVisibility(View.GONE);

        if (clientsArrayList.get(position).getClientTypeStatus() == 1)
            holder.txtPriority.setVisibility(View.VISIBLE);
        else
            holder.txtPriority.setVisibility(View.GONE);

            /*
                Set the color of status
             */
        String status = clientsArrayList.get(position).getStatus();
        // Badge color follows the status. For a status outside "0" to "4" no branch runs, and the
        // recycled view keeps the background it last had.
        if (status.equals("0")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_assigned);
        } else if (status.equals("1")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_accepted);
        } else if (status.equals("2")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_enroute);
        } else if (status.equals("3")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_arrived);
        } else if (status.equals("4")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_collected);
        }

        // An exception from any text or listener setup below is logged, and the remaining steps
        // for that row are skipped.
        try {
            holder.textName.setText(clientsArrayList.get(position).getClientName());
            holder.txtDistance.setText(clientsArrayList.get(position).getDistance());
            holder.textStatus.setText(clientsArrayList.get(position).getStatusName());
            // The same "" prefix as above keeps setText from reading the count as a resource id.
            holder.txtOrdersCount.setText("" + clientsArrayList.get(position).getTotalOrders());
            holder.txtAddress.setText(clientsArrayList.get(position).getAddress());

            // Listeners are set again on every bind, so a recycled view never keeps another row's
            // handler. Each one looks up the client by the position captured at bind time, at the
            // moment it is clicked.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The target activity receives the client id under the extra key "clientID".
                    context.startActivity(new Intent(context, PatientsActivity.class)
                            .putExtra("clientID", clientsArrayList.get(position).getClientId()));
                }
            });

            holder.imgPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call, so no call permission is involved.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + clientsArrayList.get(position).getClientPhone()));
                    try {
                        context.startActivity(callIntent);
                    } catch (ActivityNotFoundException activityException) {
                        Toast.makeText(context, "Something is not Right", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.imgSwipeAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only status "1" (opening the En Route dialog, type 2) and status "2"
                    // (opening the Arrived dialog, type 3) react. Taps on rows with any other
                    // status do nothing.
                    if (clientsArrayList.size() > 0) {
                        if (clientsArrayList.get(position).getStatus().equals("1")) {
                            showDialog(2, "En Route", "You are selecting to change status to En Route for this client. Please enter your explanation below and tap submit.", position);
                        } else if (clientsArrayList.get(position).getStatus().equals("2")) {
                            showDialog(3, "Arrived", "You are selecting to change status to Arrived for this client. Please enter your explanation below and tap submit.", position);
                        }
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /*
        ShowDialog for entering input like enroute reason and arrived reason
    */
    private void showDialog(final int type, String title, String description, final int position) {


        // Casting the context to Activity gives access to the display size, which sets the dialog
        // width.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int deviceWidth = size.x;
        final Dialog dialog = new Dialog(context);
        // The title feature has to be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_reject);

        // A transparent window background lets the layout's own shape and margins show in place of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The current window attributes are copied first, so only width, height and gravity
        // change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog is 80 px narrower than the screen; for example, a 1080 px wide display gives
        // a 1000 px dialog.
        lp.width = deviceWidth - 80;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        TextView txtDescription = (TextView) dialog.findViewById(R.id.txtDescription);
        txtDescription.setText(description);

        final EditText etReason = (EditText) dialog.findViewById(R.id.etReason);

        View btnSubmit = dialog.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note is read and trimmed before the dialog closes; an empty note is still
                // sent.
                String etReasonValue = etReason.getText().toString().trim();
                dialog.dismiss();
                // The type given by the icon handler picks the request: 2 sends En Route and 3
                // sends Arrived.
                if (type == 2) {
                    makeInRoute(position, etReasonValue);
                } else if (type == 3) {
                    makeArrived(position, etReasonValue);
                }
            }
        });

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /*
       making the status In-Route
    */
    private void makeInRoute(final int position, String reasonValue) {
        // The client id is read when the request is built, from the position given to the dialog.
        final String clientId = clientsArrayList.get(position).getClientId();
        // Keys and values pair by index. tech_id comes from the stored user id and is "" when none
        // is saved; status "2" requests En Route.
        FormBody.Builder formBuilder = WebServiceHandler.Companion.createBuilder(
                new String[]{"tech_id", "statusnotes", "client_id", "status"},
                new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reasonValue, clientId, "2"});
        // A new handler and listener are made for each request, so concurrent requests do not
        // share a callback.
        WebServiceHandler webServiceHandler = new WebServiceHandler(context);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(String response) {
                Log.e("InRoute", response);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only the exact string "OK" counts as success. Any other status shows
                            // the server message as an error. A missing "status" or "message" key
                            // throws JSONException, which shows a fixed error alert.
                            if (jsonObject.getString("status").equals("OK")) {

                                // On success, the server message is shown, and pressing Ok starts
                                // navigation to this client's address.
                                MyApplication.Companion.singleActionWarningAlert((Activity) context, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success,
                                        R.color.fancyColorSuccess, new FancyAlertDialog.FancyAlertDialogListener() {
                                            @Override
                                            public void OnClick() {
                                                String address = clientsArrayList.get(position).getAddress();

                                                // An address that is empty or shorter than 5
                                                // characters is not sent to navigation; for example,
                                                // "12 A" (4 characters) shows the toast.
                                                if (TextUtils.isEmpty(address) || address.length() < 5) {
                                                    Toast.makeText(context, "Could not get destination location", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // The google.navigation:q= URI asks the maps app for
                                                    // turn-by-turn directions to the given destination.
                                                    Uri navigationIntentUri = Uri.parse("google.navigation:q=" + address);
                                                    // Create an Intent from intentUri. Set the action to ACTION_VIEW
                                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                                                    // Make the Intent explicit by setting the Google Maps package
                                                    mapIntent.setPackage("com.google.android.apps.maps");
                                                    // Attempt to start an activity that can handle the Intent
                                                    context.startActivity(mapIntent);
                                                }
                                            }
                                        });
                            } else {
                                // Any status other than "OK" shows the server's own message as an
                                // error.
                                MyApplication.Companion.errorAlert((Activity) context, jsonObject.getString("message"), "Orders");
                            }
                        } catch (JSONException e) {
                            // Unparseable JSON, or a missing status or message key, ends here with
                            // a fixed error text.
                            e.printStackTrace();
                            MyApplication.Companion.errorAlert((Activity) context, "Couldn't change client status", "Orders");
                        }
                    }
                });
            }
        };

        // Both status changes go to the same accept-client URL; the server tells them apart by the
        // status field.
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_CLIENT(), formBuilder, true);
    }

    /*
        making the status Arrived
    */
    private void makeArrived(final int position, String reasonValue) {

        // The client id is read at request time, as in the En Route flow.
        final String clientId = clientsArrayList.get(position).getClientId();

        // Same fields as the En Route request, but with status "3" for Arrived.
        FormBody.Builder formBuilder = WebServiceHandler.Companion.createBuilder(
                new String[]{"tech_id", "statusnotes", "client_id", "status"},
                new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reasonValue, clientId, "3"});

        WebServiceHandler webServiceHandler = new WebServiceHandler(context);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(String response) {
                Log.e("Arrived", response);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // As in the En Route flow, only the exact status "OK" counts as
                            // success.
                            if (jsonObject.getString("status").equals("OK")) {
                                MyApplication.Companion.singleActionWarningAlert((Activity) context, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success,
                                        R.color.fancyColorSuccess, new FancyAlertDialog.FancyAlertDialogListener() {
                                            // Pressing Ok casts the context to NewMainActivity and
                                            // reloads the clients, so the list shows the new
                                            // status.
                                            @Override
                                            public void OnClick() {
                                                ((NewMainActivity) context).getClients();
                                            }
                                        });
                            } else {
                                // The server's message is shown when its status is not "OK".
                                MyApplication.Companion.errorAlert((Activity) context, jsonObject.getString("message"), "Orders");
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or missing keys give the fixed error text.
                            e.printStackTrace();
                            MyApplication.Companion.errorAlert((Activity) context, "Couldn't change client status", "Orders");
                        }
                    }
                });
            }
        };
        // The same endpoint and third argument as the En Route request.
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_CLIENT(), formBuilder, true);
    }

    @Override
    public int getItemCount() {
        // The row count is the live list size, so an empty list shows no rows.
        return clientsArrayList.size();
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding reuses these references
     * and does not search the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        RelativeLayout layoutCollected;
        TextView textName;
        TextView txtDistance;
        TextView textStatus;
        TextView txtOrdersCount;
        TextView txtAddress;
        TextView txtCollectedOrders;
        ImageView imgPhone;
        ImageView imgSwipeAccept;
        ImageView imgWarning;
        ImageView imgTimeDraw;
        TextView txtPriority;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each cast must match the view type declared in view_list_item; a mismatch throws
            // during inflation and is logged in onCreateViewHolder.
            layout = (LinearLayout) itemView.findViewById(R.id.layout);
            layoutCollected = (RelativeLayout) itemView.findViewById(R.id.layoutCollected);
            textName = (TextView) itemView.findViewById(R.id.textName);
            txtDistance = (TextView) itemView.findViewById(R.id.txtDistance);
            textStatus = (TextView) itemView.findViewById(R.id.textStatus);
            txtOrdersCount = (TextView) itemView.findViewById(R.id.txtOrdersCount);
            txtAddress = (TextView) itemView.findViewById(R.id.txtAddress);
            txtCollectedOrders = (TextView) itemView.findViewById(R.id.txtCollectedOrders);
            imgPhone = (ImageView) itemView.findViewById(R.id.imgPhone);
            imgSwipeAccept = (ImageView) itemView.findViewById(R.id.imgSwipeAccept);
            imgWarning = (ImageView) itemView.findViewById(R.id.imgWarning);
            imgTimeDraw = (ImageView) itemView.findViewById(R.id.imgTimeDraw);
            txtPriority = (TextView) itemView.findViewById(R.id.txtPriority);
        }
    }
}
