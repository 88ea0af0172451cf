/*
 * Picks from the SDK level which Bluetooth runtime permissions apply, checks them through static
 * helpers, and requests them for one activity. A caller calls checkListOfPermissions first and,
 * when it returns false, forwards the activity's onRequestPermissionsResult here. That method then
 * fires the callback if everything is granted, or shows a Snackbar on the anchor view if not.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Checks and asks for the runtime permissions Bluetooth needs: BLUETOOTH_SCAN and BLUETOOTH_CONNECT
 * from Android 12 on, fine location before.
 */
public class CheckPermissionsBluetooth {
    /**
     * Results carrying any other request code are ignored by onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 157;

    public interface iCheckPermission {
        void BluetoothPermissionsGranted();
    }

    final Activity activity;
    final View anchorView;
    final iCheckPermission callback;

    public CheckPermissionsBluetooth(Activity activity, View anchorView, iCheckPermission callback) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.callback = callback;
    }

    static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasBluetoothScanPermissions(Context context) {
        return isGranted(context, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasBluetoothConnectPermissions(Context context) {
        // Below Android 12 there is no connect permission to grant, so this is true; on API 30,
        // for example, hasBluetoothPermissions depends only on fine location.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static boolean hasBluetoothPermissions(Context context) {
        return hasBluetoothScanPermissions(context) && hasBluetoothConnectPermissions(context);
    }

    // Asks for what is missing; true when everything is already granted
    public boolean checkListOfPermissions() {
        if (hasBluetoothPermissions(activity)) {
            return true;
        }
        // Asks for the full set for this SDK level, even the parts already granted; the answer
        // arrives later in the activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, requiredPermissions(), PERMISSION_REQUEST_CODE);
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // Checks the actual grants instead of reading grantResults, so a partial grant such as
        // scan allowed and connect refused counts as refused.
        if (hasBluetoothPermissions(activity)) {
            callback.BluetoothPermissionsGranted();
        } else if (anchorView != null) {
            Snackbar.make(anchorView, "Bluetooth permissions are needed to find devices", Snackbar.LENGTH_LONG).show();
        }
    }
}
