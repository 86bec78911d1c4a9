/*
 * request() stores the callback and checks which permissions are still missing. If none are
 * missing, it reports success at once. Otherwise it asks the system for only the missing ones. The
 * Activity must pass its onRequestPermissionsResult arguments to this object's method of the same
 * name, which sorts the answer into one of four callbacks.
 */
package com.app.phlebio.helper;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a set of runtime permissions through an Activity and reports the outcome to the
 * callback passed to request(); the Activity forwards the system's answer to
 * onRequestPermissionsResult.
 */
public class PermissionHelper {

    private final Activity activity;
    private final String[] permissions;
    private final int requestCode;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    public void request(PermissionCallback callback) {
        this.callback = callback;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // For example, with camera already granted and storage not, only storage is requested.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // When nothing is missing, the callback runs synchronously and no system dialog
            // appears.
            callback.onPermissionGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results that arrive before request(), are ignored.
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        boolean blocked = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                blocked = true;
            }
        }
        // Grants are counted only among the permissions asked in this round. For example, 2
        // granted of 3 asked gives onIndividualPermissionGranted with those 2. An empty result, as
        // when the request is interrupted, ends in onPermissionDenied.
        if (grantResults.length > 0 && granted.size() == grantResults.length) {
            callback.onPermissionGranted(requestCode);
        } else if (!granted.isEmpty()) {
            callback.onIndividualPermissionGranted(granted.toArray(new String[0]), requestCode);
        } else if (blocked) {
            callback.onPermissionDeniedBySystem(requestCode);
        } else {
            callback.onPermissionDenied(requestCode);
        }
    }

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);

        void onIndividualPermissionGranted(String[] grantedPermission, int requestCode);

        void onPermissionDenied(int requestCode);

        void onPermissionDeniedBySystem(int requestCode);
    }
}
