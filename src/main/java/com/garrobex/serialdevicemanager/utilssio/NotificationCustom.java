/*
 * Builds a notification on the "SDM_Channel_messages" channel with the given title, text and large
 * icon. BigTextStyle shows the whole text when the notification is expanded. The notification
 * clears itself when tapped. A tap opens the given package's launch activity when one exists.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.garrobex.serialdevicemanager.R;

/**
 * Builds the device manager's message notification; tapping it opens the app named by packageName.
 */
public class NotificationCustom {
    public Notification createNotification(String title, String text, String packageName, Bitmap icon, Context context) {
        // The channel id must match a channel already created, for example through
        // UtilsSDM.createSdmNotificationChannel, or Android may not show the notification on API
        // 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SDM_Channel_messages")
                .setSmallIcon(R.drawable.ic_device_manager)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        // If packageName is null or the package has no launch activity, launch stays null and the
        // notification is built without a tap action.
        Intent launch = (packageName == null) ? null : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            // Request code 0 with an equal launch intent makes Android hand back the same
            // PendingIntent; FLAG_IMMUTABLE keeps the target app from changing the intent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
