package com.garrobex.serialdevicemanager.utilssio;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts shown by the device manager: a message, or a title line above a message.
 */
public class ToastSdm {
    public static void toastInfo(Context context, String message, int duration) {
        toastInfo(context, "", message, duration);
    }

    public static void toastInfo(Context context, int resId, int duration) {
        toastInfo(context, "", context.getString(resId), duration);
    }

    public static void toastInfo(Context context, String title, String message, int duration) {
        String text = (title == null || title.isEmpty()) ? message : title + "\n" + message;
        Toast.makeText(context, text, duration).show();
    }
}
