/*
 * Stateless static helpers for the device manager. They cover Bluetooth adapter and device type
 * checks, permission and package checks, and the location check needed before discovery. They also
 * normalize Bluetooth addresses, build version and phone ID strings, and set up notification
 * channels and sounds. Sounds are copied from raw resources into the app's external "media/alarms"
 * folder and played back as file Uris. The only shared state is the bShowLocationDialog flag.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers of the device manager: Bluetooth state, permissions, notification channels, sounds,
 * files and the phone ID.
 */
public class UtilsSDM {
    /**
     * Once checkisLocationEnabled sets this, the location toast is not shown again until something
     * resets it to false.
     */
    public static boolean bShowLocationDialog = false;

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service gives a null adapter, which getBluetoothState reports as 0.
        return (manager != null) ? manager.getAdapter() : null;
    }

    public static boolean isBluetoothPresent() {
        // Uses the process-wide default adapter, so it needs no Context.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    // 1 when Bluetooth is on, 0 otherwise
    public static int getBluetoothState(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // Adapter null or Bluetooth off both give 0; only an existing, enabled adapter gives 1.
        return (adapter != null && adapter.isEnabled()) ? 1 : 0;
    }

    public static boolean isBLEsupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // Device type as the device list stores it: 2 BLE only, 1 classic (SPP) or dual
    public static int isBLEDevice(BluetoothDevice device) {
        // Every type other than DEVICE_TYPE_LE, including DUAL and UNKNOWN, is stored as 1.
        return (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) ? 2 : 1;
    }

    public static boolean isHasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            // NameNotFoundException is the only signal that the package is missing; flags 0
            // request no extra info.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Location must be on for Bluetooth discovery on API 29/30; tells the user once when it is off
    public static boolean checkisLocationEnabled(Context context, boolean bShowUI) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as enabled; a missing
        // LocationManager counts as off.
        boolean enabled = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (!enabled && bShowUI && !bShowLocationDialog) {
            bShowLocationDialog = true;
            ToastSdm.toastInfo(context, "Please turn on location to discover Bluetooth devices", Toast.LENGTH_LONG);
        }
        return enabled;
    }

    // "aa-bb-cc-dd-ee-ff", "AABBCCDDEEFF" -> "AA:BB:CC:DD:EE:FF"; "" when it is no Bluetooth address
    public static String prepareValidateBluetoothMac(String address) {
        // Example: "aa-bb-cc-dd-ee-ff" becomes "AA-BB-CC-DD-EE-FF" in upper case, and then
        // "AABBCCDDEEFF" once colons, dashes and whitespace are removed.
        String hex = (address == null) ? "" : address.toUpperCase().replaceAll("[:\\-\\s]", "");
        // Exactly twelve hex digits must remain; for example "AABBCCDDEEF" (11 digits) or a "G"
        // gives "".
        if (!hex.matches("[0-9A-F]{12}")) {
            return "";
        }
        // "(..)(?!$)" adds a colon after each pair except the final one, so "AABBCCDDEEFF" becomes
        // "AA:BB:CC:DD:EE:FF" with no trailing colon.
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    public static String detectDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is returned as an empty string, so callers always get a String.
        return (id == null) ? "" : id;
    }

    public static String initVersionInfo() {
        // Joins the SDM version from the singleton with the Android release, API level,
        // manufacturer and model into one line.
        return String.format("SDM %s; Android %s (API %d); %s %s", SdmSingleton.getInstance().getSDMVersionInfo(),
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL);
    }

    public static boolean getIsRooted() {
        // The device counts as rooted if an "su" file exists in any of these six folders.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        // Otherwise the build's TAGS decide: containing "test-keys" also counts as rooted.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public static void createFolder(String path) {
        File dir = new File(path);
        // mkdirs is tried only when the folder is missing; a failure is logged, not thrown.
        if (!dir.exists() && !dir.mkdirs()) {
            SdmHandler.gLogger.putt("UtilsSDM.createFolder failed: %s\n", path);
        }
    }

    public static void resetDefaultExceptionHandler() {
        // Restores the uncaught-exception handler saved in SdmHandler.androidDefaultUEH.
        Thread.setDefaultUncaughtExceptionHandler(SdmHandler.androidDefaultUEH);
    }

    public static void createNotificationGroup(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "SDM_Group" id must match the one passed to setGroup in
        // createSdmNotificationChannel.
        nm.createNotificationChannelGroup(new NotificationChannelGroup("SDM_Group", "Serial Device Manager"));
    }

    public static NotificationChannel createSdmNotificationChannel(Context context, String channelId, Uri sound, boolean bVibrate) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The user-visible name comes from the id: "SDM_Channel_messages" becomes "SDM messages",
        // and any remaining underscores become spaces.
        NotificationChannel channel = new NotificationChannel(channelId, channelId.replace("SDM_Channel_", "SDM ").replace('_', ' '),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setGroup("SDM_Group");
        // Android keeps the sound and vibration of a channel id that already exists, so calling
        // this again with other values does not change them.
        channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        channel.enableVibration(bVibrate);
        nm.createNotificationChannel(channel);
        // Returns the channel as the system stores it, which may keep the older settings.
        return nm.getNotificationChannel(channelId);
    }

    // Plays a sound given as a Uri or a file path; a scan sound also vibrates when "vibrate on scan" is set
    public static void doPlaysound(Context context, String sound, boolean bScanSound) {
        Uri uri = sound.contains("://") ? Uri.parse(sound) : Uri.fromFile(new File(sound));
        // MediaPlayer.create returns null if the sound cannot be opened; then nothing plays, but
        // the vibration below still happens.
        MediaPlayer player = MediaPlayer.create(context, uri);
        if (player != null) {
            // The player releases itself when playback ends, so no reference to it is kept.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
        // Only scan sounds vibrate, and only when the common parameter bVibrateOnScan is set.
        if (bScanSound && DeviceListSingleton.getInstance().getCommonParams().bVibrateOnScan) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(100);
            }
        }
    }

    static File alarmsFile(Context context, String name) {
        // Callers of saveas and pathAlarmsFileToUri use this to build the same path,
        // "media/alarms/<name>.mp3" under the app's external files folder.
        return new File(context.getExternalFilesDir(null), "media/alarms/" + name + ".mp3");
    }

    // Uri of a sound saved by saveas, or null when it is not there
    public static Uri pathAlarmsFileToUri(Context context, String name) {
        File file = alarmsFile(context, name);
        // A missing file gives null, so callers can fall back to saveas.
        return file.exists() ? Uri.fromFile(file) : null;
    }

    // Copies a raw sound resource into the app's alarms folder under name
    public static Uri saveas(Context context, int rawRes, String name) {
        File file = alarmsFile(context, name);
        // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream below
        // fails and is handled by the catch.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getResources().openRawResource(rawRes); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[4096];
            // Copies in chunks of up to 4096 bytes until read returns -1 at the end of the
            // resource.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            SdmHandler.gLogger.putt("UtilsSDM.saveas failed: %s\n", e.toString());
            // Any read or write error is logged and gives null instead of a Uri.
            return null;
        }
        return Uri.fromFile(file);
    }
}
