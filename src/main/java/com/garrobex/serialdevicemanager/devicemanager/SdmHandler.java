/*
 * Central entry point that client code calls to manage serial, Bluetooth, BLE, USB, network and
 * built-in reader devices. init() fills the static paths in ConstantsSdm, opens the shared logger
 * and the callback sender, creates the device list, data filter, BLE, Bluetooth and USB handlers,
 * and registers a receiver. It also loads preferences, builds notification channels and may
 * schedule auto-reconnect. Many public operations return 23 unless DeviceHandler reports isInit(),
 * and radio operations return 22 unless mBT_STATE is 1, which the receiver sets from adapter
 * broadcasts. After these checks an address is looked up in DeviceListSingleton and the request is
 * forwarded to DeviceHandler, BleHandler or the built-in reader manager, with results reaching
 * clients through CallbacksSender. deinit() disconnects devices and releases the components, but
 * only while the handler is initialised.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.genuine.SioGenuine;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.loggerlib.iLogger;
import com.garrobex.scanners.RfidScanner;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.DeviceSettingsActivity;
import com.garrobex.serialdevicemanager.GlobalExceptionHandler;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.billing.IapManager;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.ble.iHidModeCallback;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeBaseFormat;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeProfileEngine;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;
import com.garrobex.serialdevicemanager.settings.CommonSettingsFragmentSDM;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.FileManager;
import com.garrobex.serialdevicemanager.utilssio.NotificationCustom;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.serialdevicemanager.utilssio.androidprocesses.DeviceAbilityChecker;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;
import com.garrobex.siousblib.iSDMHandlerDiscoverUSB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/********************************************************************************************************************************************/
public class SdmHandler implements iSdmHandler, iSdmHandlerDiscoverBle, iSioUtils, iSdmHandlerDiscoverBluetooth, iSDMHandlerDiscoverUSB
{

    /**
     * Log file and its parent folder as resolved by setLogging; the folder is created before the
     * logger is activated.
     */
    File file;
    String dir;
    /**
     * Delayed reconnect runnables posted on handler_reconnect. They are kept so deinit can remove
     * those that have not run yet.
     */
    List <OneShotTask> ReconnectTaskList;
    /**
     * Notification IDs. NOTIFY_ID_ is reused by showAutoDismissNotification and NOTIFY_TOAST_ID by
     * showToastNotification, so a new notification of either kind replaces the one showing under
     * the same ID, and a delayed cancel removes whatever holds that ID at the time.
     */
    private final static int NOTIFY_ID_ = 102;
    private final static int NOTIFY_TOAST_ID = 103;
    public final static int REQUEST_BT_SETTINGS = 15;
    /**
     * Log-mode levels. iLogMode is static and starts at LOG_ON, so it is shared by every
     * SdmHandler instance in the process.
     */
    public static final int LOG_OFF = 0;
    public static final int LOG_ON = 1;
    public static final int LOG_MORE = 2;
    public static int iLogMode = LOG_ON;
    /**
     * Process-wide logger used by every log call here. init, setLogger, setLogging and
     * isCurrentDeviceHasBuiltInScanner each make sure it exists before they write to it.
     */
    public static Logger gLogger = null;
    /**
     * When false, the activity-launching entry points return 29 and showAutoDismissNotification
     * sends its text to clients as a dialog instead of posting a notification.
     */
    public static boolean isShowUI = true;
    /**
     * Uncaught-exception handler that was installed before init replaced it with
     * GlobalExceptionHandler.
     */
    public static Thread.UncaughtExceptionHandler androidDefaultUEH;

    /**
     * CallbacksSender obtained in init; client callbacks, status events and dialogs are routed
     * through it.
     */
    CallbacksSender callbacks;
    DeviceListSingleton devListSingl;
    DataFilterSingleton dataFilterSingleton;
    AutoReconnectLastDevices mAutoReconnectLastDevices;
    /**
     * In-memory copy of the preference of the same name. Once true, restoreSettingsFromSDcard
     * skips its one-time file move.
     */
    boolean bReadSettingsFromSDcardSdk30 = false;
    DevDbEncrypt mDevDbEncrypt;

    /**
     * Managed as a pair by startStatusUpdateTimer and stopStatusUpdateTimer; both null means no
     * status timer is running.
     */
    TimerTask taskStatusUpdate = null;
    Timer timerStatusUpdate = null;
    BleHandler bleHandler = null;
    SioUSB usbHandler = null;
    BluetoothDeviceScannerSingleton BluetoothScanner;
    BlueSnapSetup mBSSetup;
    /**
     * Listeners passed to setOnScanReceiveListener, plus the one adapter callback that turns SDM
     * scan callbacks into listener calls. The adapter is kept so it can be removed before a new
     * one is added.
     */
    List<OnScanReceiveListener> scanReceiveListeners = new ArrayList<>();
    iSdmCallbacks scanReceiveCallback = null;
    /**
     * Receives scan text together with the source address. Raw byte scans arrive already formatted
     * as hex pairs such as "<0A><FF>".
     */
    public interface OnScanReceiveListener {
        void onScanReceived(String data, String address);
    }
    /**
     * Replaces any earlier registration: the listener list is cleared and the previous adapter
     * callback is removed, so only the newest listener is fed. The new adapter captures the
     * listener argument itself, so it keeps firing until it is removed here again or the callbacks
     * are cleared.
     */
    @Override
    public void setOnScanReceiveListener(OnScanReceiveListener listener){
        gLogger.putt("SDM.setOnScanReceiveListener. in: %d\n", scanReceiveListeners.size());
        scanReceiveListeners.clear();
        if (scanReceiveCallback != null) {
            callbacks.removeCallback(scanReceiveCallback);
        }
        if (scanReceiveListeners.isEmpty()) {
            // The adapter is stored in scanReceiveCallback as it is registered, so the next call
            // can remove exactly this instance.
            callbacks.addCallback(scanReceiveCallback = new iSdmCallbacks() {
                @Override
                public void onReceiveData(String s, int dataType, int scannerType, int dataLength, int dataFlags, Object obj) {
                    // dataType 1 carries a String in obj; 2 and 3 carry a byte array; any other
                    // type is ignored by this adapter.
                    if (dataType == 1) {
                        // text scan data
                        listener.onScanReceived((String) obj, s);
                    } else if (dataType == 2 || dataType == 3) {
                        // raw scan data, posted as hex bytes
                        StringBuilder builder = new StringBuilder();
                        // A null byte array produces no listener call at all, not an empty string.
                        byte[] bytes = (byte[]) obj;
                        if (bytes != null){
                            for (byte aByte : bytes) {
                                // Each byte is masked to 0..255 and written as two upper-case hex
                                // digits in angle brackets; bytes {0x0A, (byte)0xFF} become
                                // "<0A><FF>".
                                builder.append(String.format("<%02X>", (aByte & 0xFF)));
                            }
                            listener.onScanReceived(builder.toString(), s);
                        }
                    }
                }

                @Override
                public void onConnectionStatus(String s, int status) { }

                @Override
                public void onDexDataResult(String s, DexStatus status, String s1, byte[] bytes) { }
            });
        }
        // After the clear above, the list holds exactly this listener, which the log line below
        // reports as 1.
        scanReceiveListeners.add(listener);
        gLogger.putt("SDM.setOnScanReceiveListener. out: %d\n", scanReceiveListeners.size());
    }

    /**
     * Labels and check states for the reconnect dialog. They are rebuilt on each
     * showReconnectLastConnectedDialog call and read by that dialog's click listeners.
     */
    String deviceItems[];
    public BlueSnapSetup getBSSutupClass() {
        return mBSSetup;
    }

    Notification notification;
    Notification notification_message;
    /**
     * Current and older device identifiers. Registration checks try the current ID first and fall
     * back to the old one when the level comes back as 0.
     */
    String m_strDeviceID = "";
    String m_strDeviceIDold = "";
    /**
     * Last key given to checkRegistrationCode; getRegisterLevel reuses it.
     */
    String m_strRegKey = "";
    SioGenuine sioGenuine;
    Context mContext;
    DeviceHandler deviceHandler;
    DEXDB9AuditDownloadHandler.DexCallback dexCallbac;
    /**
     * Created in init with the no-argument Handler constructor, so reconnect tasks run on the
     * looper of the thread that called init.
     */
    Handler handler_reconnect;
    CollectScanData collectScanData;
    CallbacksSender internalcallbacks;
    /**
     * Devices offered for reconnection. startReconnectLastConnected refills it and the dialog
     * reads it by index.
     */
    SearchableList <SioDevice> reconnectList = new SearchableList<SioDevice>();
    SearchableList<String> mLastConnectedAdresses;
    NotificationManager mNotificationManager = null;
    public NotificationChannel serviceChannel_out_of_range;
    public NotificationChannel serviceChannel_battery;
    public NotificationChannel serviceChannel_message;
    TrimbleEM mTrimbleEM;
    BuiltInReaderManager mBuiltInReader;
    /**
     * Per-reader settings. Entry i describes reader i of the built-in reader manager, because
     * FillBuiltInList adds them in reader order.
     */
    SearchableList<BuiltInScannerSettings> mBuiltInScannersList;
    iLogger ilogger;
    /**
     * Adapter state as this class tracks it: 1 after STATE_ON and 0 after STATE_OFF, seeded in
     * init from UtilsSDM.getBluetoothState. Connect, scan and write paths refuse with 22 unless it
     * is 1.
     */
    int mBT_STATE = 0;
    boolean[] CheckedItems;
    PartnerVerification mPartner;
    /**
     * Created on the first non-null setPurchasesList call and updated on later calls.
     */
    public IapManager iapManager = null;
    public DexDownloader dexDownloader = null;
    SioLLRP sioLLRP;
    boolean bReservedFlag = false;

    public BuiltInReaderManager getBuiltInManager() {
        return mBuiltInReader;
    }

    public CollectScanData getCollectScanData() {
        return collectScanData;
    }

    /**
     * Builds one settings entry per present reader, in reader order, and loads each entry from
     * preferences. Constant-read mode is switched off at startup, both in the stored preference
     * and on the reader. Each reader's type is reported to clients, and onInitBuiltInFinished
     * follows once the loop is done.
     */
    private void FillBuiltInList(){
        if (mBuiltInReader != null) {
            gLogger.putt("SdmHandler.FillBuiltInList\n");
            int count = mBuiltInReader.CountBuildInReaderPresent();
            for (int i = 0; i < count; i++) {
                // The entry is added before updateBuiltInSettings(i) reads it back by index, so
                // the list must be empty when this loop starts for indices to line up with
                // readers.
                BuiltInScannerSettings settings = new BuiltInScannerSettings(mContext);
                mBuiltInScannersList.add(settings);
                updateBuiltInSettings(i);
                // A stored constant-read flag of true is reset and committed as false, so a reader
                // never resumes continuous reading after a restart.
                if (settings.constant_read_mode) {
                    settings.constant_read_mode = false;
                    SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("pref_buildin_constant_read_mode" + String.valueOf(i), false);
                    editor.commit();
                }
                mBuiltInReader.setConstantRead(i, false);
                callbacks.onBuilInSettings(mBuiltInReader.getBuiltInReaderType(i));
            }
            CallbacksSender.getInstance().onInitBuiltInFinished();
        }
    }

    /**
     * Loads a reader's stored preferences, whose keys end in the index (index 1 reads
     * "pref_buildin_reader_power1"). It fills the matching settings entry and pushes constant
     * read, power, region and trigger key to the reader. When the reader reports type 0, stored
     * values are ignored and defaults apply: power 15, region FCC, the first trigger key and
     * constant read off.
     */
    public void updateBuiltInSettings(int index) {
        String suffix = String.valueOf(index);
        BuiltInScannerSettings settings = mBuiltInScannersList.get(index);
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        int builtInType = mBuiltInReader.getBuiltInReaderType(index);
        gLogger.putt("updateBuiltInSettings[%d] Stored builtin_type=%d\n", index, builtInType);
        List<String> triggerKeys = Arrays.asList(mContext.getResources().getStringArray(R.array.trigger_scan_key_arr_sdm));
        // The default trigger key is the first entry of the resource array; type 6 readers default
        // to the second entry instead.
        String triggerKey = triggerKeys.get(0);
        int readerPower = 15;
        String region = "FCC";
        String firmware = "";
        boolean constantRead;
        String temperature;
        boolean wakeUpMode;
        if (builtInType != 0) {
            constantRead = mSettings.getBoolean("pref_buildin_constant_read_mode" + suffix, false);
            // A stored power outside 0..30 is ignored: 42 leaves the default 15, while 20 is used
            // as is.
            int storedPower = mSettings.getInt("pref_buildin_reader_power" + suffix, 15);
            if (storedPower >= 0 && storedPower <= 30) {
                readerPower = storedPower;
            }
            if (builtInType == 6) {
                triggerKey = triggerKeys.get(1);
            }
            triggerKey = mSettings.getString("pref_trigger_scan_key_sdm" + suffix, triggerKey);
            region = mSettings.getString("pref_buildin_region" + suffix, "FCC");
            temperature = mSettings.getString("pref_buildin_temperature" + suffix, "");
            firmware = mSettings.getString("pref_buildin_firmware" + suffix, "");
            // The wake-up key has no index suffix, so one stored value applies to every reader.
            wakeUpMode = mSettings.getBoolean("pref_buildin_trigger_wake_up_mode", false);
        } else {
            builtInType = mBuiltInReader.getBuiltInReaderType(index);
            if (builtInType == 6) {
                triggerKey = triggerKeys.get(1);
            }
            temperature = "";
            wakeUpMode = false;
            constantRead = false;
        }
        // The key name is converted to a key code once, and that code is both stored in the
        // settings entry and sent to the reader.
        int triggerKeyCode = BuiltInScannerSettings.StringKeyToIntKey(mContext, triggerKey);
        settings.builtin_type = builtInType;
        settings.constant_read_mode = constantRead;
        settings.reader_power = readerPower;
        settings.triggerScanKeyCode = triggerKeyCode;
        settings.region = region;
        settings.temperature = temperature;
        settings.firmware = firmware;
        mBuiltInReader.setConstantRead(index, constantRead);
        mBuiltInReader.setPower(index, readerPower);
        mBuiltInReader.setRegion(index, region);
        mBuiltInReader.setTriggerScanKeyCode(index, triggerKeyCode);
        // For type 5 or 6 the wake-up flag is applied to reader positions 0 and 1, whatever index
        // is being updated.
        if (builtInType == 6 || builtInType == 5) {
            mBuiltInReader.setWakeUp(0, wakeUpMode);
            mBuiltInReader.setWakeUp(1, wakeUpMode);
        }
    }

    /**
     * The background step is empty. The reader manager is created in onPostExecute, which runs on
     * the main thread after doInBackground returns, so mBuiltInReader stays null for a while after
     * init returns. The built-in paths here test for null, or for an empty settings list, before
     * using it.
     */
    private void InitBuildInReader() {
        // the built-in reader manager is created after an async round trip
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                gLogger.putt("SdmHandler.Init BuiltInReaderManager Satrt\n");
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                gLogger.putt("SdmHandler.Init BuiltInReaderManager Finished\n");
                mBuiltInReader = new BuiltInReaderManager(mContext);
                // Settings are only built when at least one reader is present; otherwise
                // mBuiltInScannersList stays empty and type lookups find nothing.
                if (mBuiltInReader != null && mBuiltInReader.CountBuildInReaderPresent() > 0) {
                    gLogger.putt("SdmHandler.Init BuiltInReaderManager Finished have builtIn\n");
                    FillBuiltInList();
                }
                // On hardware without BLE the device handler is marked initialised here and
                // onInitIsFinished is sent 350 ms later. init does the same for models without a
                // built-in reader, so both kinds of model reach that callback.
                if (!UtilsSDM.isBLEsupported(mContext) && !deviceHandler.isInit()) {
                    deviceHandler.setInitFinished();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gLogger.putt("DeviceHandler.postDelayed.run() onInitIsFinished. On device without BLE\n");
                            if (callbacks != null) {
                                callbacks.onInitIsFinished();
                            }
                        }
                    }, 350);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Nothing runs off the main thread; the task only defers the setup to
                // onPostExecute.
                return null;
            }
        }).execute();
    }

    /**
     * Opens the shared logger at ConstantsSdm.LOG_FULLPATH only when no open logger exists, then
     * writes a block of version and device details. A failed open is written to logcat and shown
     * as a toast, which is dropped while deviceHandler does not exist yet.
     */
    private void activateLogging() {

        // Do not reopen the logger if it is already open
        if ( (gLogger == null) || ( !gLogger.isOpened() ) ) {
            gLogger = LoggerSinglton.getInstance();
            if (!gLogger.isOpened()) {
                if (gLogger.open(ConstantsSdm.LOG_FULLPATH, true)) {
                    gLogger.putt("=== SDM Start log ===\n");
                }
                else {
                    Log.d("SerialDeviceManager", "activateLogging: failed");
                    showToast(mContext.getResources().getString(R.string.log_not_created_sdm) + "Please check android permission.", null);
                }
            }
        }

        // Version info: SDM + OS + Model
        ConstantsSdm.VER_INFO = UtilsSDM.initVersionInfo();

        // VER_INFO is recomputed and this block written on each call, even when the logger was
        // already open.
        String debugInfo  = "\nSDM-infos:\n  " + ConstantsSdm.VER_INFO;
        debugInfo +=       "\nDebug-infos:";
        debugInfo +=       "\n  OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        debugInfo +=       "\n  OS API Level: " + android.os.Build.VERSION.SDK_INT;
        debugInfo +=       "\n  Device: " + android.os.Build.DEVICE;
        debugInfo +=       "\n  Model (and Product): " + android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")" + "\n";

        gLogger.putt(debugInfo);
    }

    /**
     * Asks PackageManager for the package; NameNotFoundException is the only way a missing package
     * is reported, so it maps to false.
     */
    private boolean appInstalledOrNot(String packageName) {

        PackageManager pm = mContext.getPackageManager();
        try {
            pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Creates and initialises the device database wrapper for pathDb. init calls this after
     * mContext is set because the wrapper is given the context.
     */
    private void preparePaths(String pathDb) {
        gLogger.putt("SDM.preparePaths\n");
        mDevDbEncrypt = new DevDbEncrypt(mContext,  pathDb);
        mDevDbEncrypt.initDatabaseDevices();

    }
    /**
     * Toasts go through DeviceHandler; a call made before init, while deviceHandler is null, is
     * dropped.
     */
    private void showToast(String txt,  String address) {
        if (deviceHandler != null) {
            deviceHandler.showToast(txt, address);
        }
    }

    /**
     * Starts the system pairing request for the device with the passkey-confirmation variant and
     * pairing key 0. FLAG_ACTIVITY_NEW_TASK is set because mContext need not be an Activity.
     */
    private void startBluetoothPairing(BluetoothDevice btdevice) {
        gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.startBluetoothPairing: %s\n", btdevice.getAddress());
        Intent intent = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btdevice);
        intent.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        intent.putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Does nothing until DeviceHandler is initialised; after that it shows the message to clients
     * as a dialog for 5000 ms.
     */
    private void updateStatusNotificationFilter(String title, String message) {
        if ( (deviceHandler == null) || (!deviceHandler.isInit()) ) {
            return;
        }
        gLogger.putt("SdmHandler:updateStatusNotificationFilter\n");
        gLogger.putt("SdmHandler:updateStatusNotificationFilter \n" );
        callbacks.onShowDialog(message,5000);
    }

    /* Broadcast Receiver for Bluetooth state, USB and bond state broadcasts */
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        // Handles the actions init registers: adapter state, USB permission results, USB attach
        // and detach (the system action and an app-specific attach action), and bond changes.
        // deinit unregisters it.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the final ON and OFF states change mBT_STATE and notify clients; the
            // transitional states are only logged.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        gLogger.putt("SdmHandler:Bluetooth STATE_OFF\n");

                        // Setting 0 makes the Bluetooth-gated methods return 22 until STATE_ON
                        // arrives.
                        mBT_STATE = 0;

                        callbacks.onBluetoothState(0);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mBT_STATE = 1;
                        callbacks.onBluetoothState(1);
                        gLogger.putt("SdmHandler:Bluetooth STATE_ON\n");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        gLogger.putt("SdmHandler:Turning Bluetooth off...\n");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        gLogger.putt("SdmHandler:Turning Bluetooth on...\n");
                        break;
                }
            } else if (action.equals("com.garrobex.siousblib.USB_PERMISSION")) {
                // Answer to a USB permission request. Granted permission opens the device and
                // refreshes its stored serial number and name; denial marks the device lost in the
                // USB library.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Devices claimed by the EM connector helper are left to it. The check returns
                    // false while that helper was never created, so on other models nothing is
                    // skipped here.
                    if (usbDevice != null && isTrimbleDevice(SioUSBUtils.getUSBDeviceAddress(usbDevice))) {
                        gLogger.putt("USB detached. Nomad 5 return\n");
                        return;
                    }
                    // The permission extra defaults to false, so an answer without it is handled
                    // as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            gLogger.putt("try to open USB device: %s\n", usbDevice.getDeviceName());
                            if(SioUSB.getInstance(context).openDevice(usbDevice)) {
                                gLogger.putt("Device USB opened\n");
                                updateUsbAdress(usbDevice);
                            }
                        }
                    } else {
                        if (usbDevice != null) {
                            gLogger.putt("Permission denied for device: %X\n", usbDevice.getDeviceId());
                        } else {
                            gLogger.putt("Permission denied for device: null\n");
                        }
                        // The device may be null here, as the log branch above allows, and it is
                        // still passed on.
                        SioUSB.getInstance(context).setLostDevice(usbDevice);
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Detach events are debounced per device name through the USB library's
                // detachedDeviceWithTime map. The first event, or one more than 1000 ms after the
                // last handled one, shows a toast, closes the device and marks it lost if its
                // stored state was 3. With events at 0, 400 and 1500 ms, the first and third are
                // handled and the second is ignored.
                synchronized (this) {
                    gLogger.putt("USB detached\n");
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (isTrimbleDevice(SioUSBUtils.getUSBDeviceAddress(usbDevice))){
                        gLogger.putt("USB detached. Nomad 5 return\n");
                        return;
                    }
                    if (usbDevice != null) {
                        Map<String, Long> attachedUsbDevices = SioUSB.getInstance(context).detachedDeviceWithTime;
                        // The local name refers to the detach map here, not to the attach map used
                        // further down.
                        if (!attachedUsbDevices.containsKey(usbDevice.getDeviceName())) {
                            gLogger.putt("USB detached. !detachedDeviceWithTime\n");
                            // The time is recorded before the device is handled, so a repeat
                            // broadcast within 1000 ms is ignored even if handling is still in
                            // progress.
                            attachedUsbDevices.put(usbDevice.getDeviceName(), System.currentTimeMillis());

                            showToast(context.getString(R.string.usb_detached_sdm), null);
                            SioUSB.getInstance(context).closeDevice(usbDevice);
                            // Only a device in state 3 is reported lost; other stored states, and
                            // unknown devices (state 0), are only closed.
                            if ((getUsbDeviceState(usbDevice) == 3) ) {
                                SioUSB.getInstance(context).setLostDevice(usbDevice);
                            }

                        } else if ( (System.currentTimeMillis() - attachedUsbDevices.get(usbDevice.getDeviceName())) > 1000) {
                            gLogger.putt("USB detached. detachedDeviceWithTime>1000\n");
                            attachedUsbDevices.put(usbDevice.getDeviceName(), System.currentTimeMillis());

                            showToast(context.getString(R.string.usb_detached_sdm), null);
                            SioUSB.getInstance(context).closeDevice(usbDevice);
                            if ( (getUsbDeviceState(usbDevice) == 3) ) {
                                SioUSB.getInstance(context).setLostDevice(usbDevice);
                            }

                        } else {
                            gLogger.putt("USB detached ignore broadcast (time is less then 1 sec)\n");
                        }
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)||action.equals("com.garrobex.serialdevicemanager.ACTION_USB_DEVICE_ATTACHED")) {
                // Uses the same 1000 ms per-name debounce as detach, with the
                // attachedDeviceWithTime map. A handled attach reports the device to the USB
                // library and then refreshes its stored serial number and name.
                synchronized (this) {
                    gLogger.putt("USB attached\n");
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (isTrimbleDevice(SioUSBUtils.getUSBDeviceAddress(usbDevice))){
                        gLogger.putt("USB attached. Nomad 5 return\n");
                        return;
                    }
                    if ( usbDevice != null ) {
                        Map<String, Long> attachedUsbDevices = SioUSB.getInstance(context).attachedDeviceWithTime;
                        // The first attach of a name is handled at once; later ones only after
                        // more than 1000 ms, e.g. a repeat 1200 ms later is handled again.
                        if ( !attachedUsbDevices.containsKey(usbDevice.getDeviceName())) {
                            gLogger.putt("USB attached.!attachedDeviceWithTime \n");
                            attachedUsbDevices.put(usbDevice.getDeviceName(), System.currentTimeMillis());
                            showToast(context.getString(R.string.usb_attached_sdm), null);
                            SioUSB.getInstance(context).foundDevice(usbDevice);

                            // Must follow foundDevice so the stored record, if any, is updated for
                            // the device now being tracked.
                            updateUsbAdress(usbDevice);
                        } else if ( (System.currentTimeMillis() - attachedUsbDevices.get(usbDevice.getDeviceName())) > 1000) {
                            long delay = (System.currentTimeMillis() - attachedUsbDevices.get(usbDevice.getDeviceName()));
                            gLogger.putt("USB attached.attachedDeviceWithTime >1000 [%d] \n", delay);
                            attachedUsbDevices.put(usbDevice.getDeviceName(), System.currentTimeMillis());
                            showToast(context.getString(R.string.usb_attached_sdm), null);
                            SioUSB.getInstance(context).foundDevice(usbDevice);

                            updateUsbAdress(usbDevice);
                        } else {
                            gLogger.putt("USB attached ignore broadcast (time is less then 1 sec)\n");
                        }

                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

                // The bond state defaults to -1 and the MAC stays empty when the intent carries no
                // device, and both values are still forwarded.
                int bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                String scannerMac = "";
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btDevice != null) {
                    scannerMac = btDevice.getAddress();
                }
                if (bond_state == BluetoothDevice.BOND_BONDING) {
                    gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_BONDING [%s]\n", scannerMac);
                } else if (bond_state == BluetoothDevice.BOND_BONDED) {
                    gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_BONDED [%s]\n", scannerMac);
                } else if (bond_state == BluetoothDevice.BOND_NONE) {
                    gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_NONE [%s]\n", scannerMac);
                }
                // DeviceHandler sees the new bond state before clients do, so client callbacks can
                // rely on its record being updated.
                deviceHandler.SetBoundState(bond_state, scannerMac);

                // Callback to update all clients
                callbacks.onBondStateChanged(scannerMac, bond_state);
            }
        }
    };

    public BuiltInReaderManager getBuildInReaderManager()
    {
        return mBuiltInReader;
    }

    /**
     * Sends a local broadcast on strAction with the code in the "action" extra; init sends code 1.
     * Only receivers registered with LocalBroadcastManager in this process receive it.
     */
    protected void InitDeinitBroadcast(int iAction, String strAction) {
        gLogger.putt("SdmHandler.InitDeinitBroadcast SDM: %d\n", iAction);
        Log.d("SDM", "BCAST_INIT_DEINIT SDM->" + strAction);
        Intent intent = new Intent(strAction);
        intent.putExtra("action", iAction);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Local broadcast under the action "accessibility_service_event", carrying a key code and a
     * key action as int extras.
     */
    void SendAccessibilityServiceEvent(int keyCode, int keyAction){
        Intent intent = new Intent("accessibility_service_event");
        intent.putExtra("key_code", keyCode);
        intent.putExtra("key_action", keyAction);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    /**
     * Toggles scanning on the reader selected by the argument, which goes straight to the reader
     * manager; sendScanCommandBuiltIn instead maps a type to a list position first. A running
     * inventory is stopped. Otherwise a constant-read reader starts a continuous scan and is
     * marked as running, while any other reader gets a single trigger scan without the mark.
     * Returns 0 when an action was taken and 1 when no reader is present.
     */
    public int SendInventoryScanCommand(int ibuilt_in_type) {
        int retCode = 1;
        gLogger.putt("SdmHandler.SendInventoryScanCommand\n");
        if (mBuiltInReader != null && mBuiltInReader.CountBuildInReaderPresent() > 0) {
            gLogger.putt("SdmHandler.SendInventoryScanCommand [+++++ %d +++++]\n",ibuilt_in_type);
            // The running mark is what makes the next call a stop; single trigger scans never set
            // it, so each call starts another one.
            if (mBuiltInReader.getProcInvetory(ibuilt_in_type)) {

                gLogger.putt("SdmHandler.SendInventoryScanCommand stopTriggerScan\n");
                showToast("Stopped trigger scans",null);
                mBuiltInReader.setProcInvetory(ibuilt_in_type, false);
                mBuiltInReader.stopTriggerScan(ibuilt_in_type);
                retCode = 0;
            } else {
                gLogger.putt("SdmHandler.SendInventoryScanCommand\n");
                if ( mBuiltInReader.getConstantRead(ibuilt_in_type) ) {
                    gLogger.putt("SdmHandler.SendInventoryScanCommand startConstantTriggerScan\n");
                    showToast("Start constant trigger scans",null);
                    mBuiltInReader.setProcInvetory(ibuilt_in_type, true);
                    mBuiltInReader.startConstantTriggerScan(ibuilt_in_type);
                    retCode = 0;
                } else {
                    gLogger.putt("SdmHandler.SendInventoryScanCommand startTriggerScan\n");
                    showToast("Start trigger scan",null);
                    mBuiltInReader.startTriggerScan(ibuilt_in_type);
                    retCode = 0;
                }
            }
        }
        return retCode;
    }

    /**
     * Partner ID and key are stored on the PartnerVerification object created in init; calling
     * these before init leaves mPartner null.
     */
    @Override
    public void sePartnerID(String partnerID) {
        mPartner.setPartnerID(partnerID);
    }

    @Override
    public void sePartnerKey(String partnerKey) {
        mPartner.setPartnerKey(partnerKey);
    }

    /**
     * Both checks pass the manifest permission string to UtilsSDM.isHasPermission with mContext,
     * so they need a context from init or setLogging.
     */
    public boolean isHasPermissionReadExternalStore() {
        return isHasPermission("android.permission.READ_EXTERNAL_STORAGE");
    }

    public boolean isHasPermissionWriteExternalStore() {
        return isHasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * One-time file move on API 30 (R) and later. When it has not been done and write permission
     * is held, the filter, profile, NDEF and user-data paths in ConstantsSdm are pointed at
     * INTERNAL_FILES_PATH and each file is moved there from FOLDER_PATH. The flag is written back
     * on every call, so without permission it stays false and the move is tried again next time.
     */
    void restoreSettingsFromSDcard() {

        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        bReadSettingsFromSDcardSdk30 = mSettings.getBoolean("bReadSettingsFromSDcardSdk30", false);

        // The three conditions are checked in order, so the permission query only runs on API 30
        // and later when the move is still pending.
        if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && (!bReadSettingsFromSDcardSdk30)
             &&
             isHasPermissionWriteExternalStore()
        ) {

            String extInternalPath = ConstantsSdm.INTERNAL_FILES_PATH;

            String extFullPath = ConstantsSdm.FOLDER_PATH + "/persistent_filter.sql";
            String extTablesAndTags = ConstantsSdm.FOLDER_PATH + "/table_and_tag_filters.sql";
            String extNf4PacsFormat = ConstantsSdm.FOLDER_PATH + "/nf4_pacs_format.json";
            String extNf4CredentialsTypeFormat = ConstantsSdm.FOLDER_PATH + "/nf4_cred_type_format.json";
            String extNf4FacFormat = ConstantsSdm.FOLDER_PATH + "/nf4_fac_format.json";

            String extMpmiSql = ConstantsSdm.FOLDER_PATH + "/ndef_data_history.sql";
            String extUserDataSql = ConstantsSdm.FOLDER_PATH + "/user_data.sql";

            // Set new paths to db
            ConstantsSdm.PERSISTENT_FILTER_DB = extInternalPath + "/persistent_filter.sql";
            ConstantsSdm.TABLES_WITH_TAGS_DB = extInternalPath + "/table_and_tag_filters.sql";
            ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH = extInternalPath + "/nf4_pacs_format.json";
            ConstantsSdm.NF4_CREDENTIALS_TYPE_PROFILE_PATH = extInternalPath + "/nf4_cred_type_format.json";
            ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH = extInternalPath + "/nf4_fac_format.json";

            ConstantsSdm.NDEF_DATA_DB = extInternalPath + "/ndef_data_history.sql";
            ConstantsSdm.USER_DATA_DB = extInternalPath + "/user_data.sql";

            // Each path is switched in ConstantsSdm before its file is moved, so later readers of
            // ConstantsSdm use the new location whether or not the file existed.
            moveExternalToInternal(extFullPath, ConstantsSdm.PERSISTENT_FILTER_DB);
            moveExternalToInternal(extTablesAndTags, ConstantsSdm.TABLES_WITH_TAGS_DB);
            moveExternalToInternal(extNf4PacsFormat, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH);
            moveExternalToInternal(extNf4CredentialsTypeFormat, ConstantsSdm.NF4_CREDENTIALS_TYPE_PROFILE_PATH);
            moveExternalToInternal(extNf4FacFormat, ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH);

            moveExternalToInternal(extMpmiSql, ConstantsSdm.NDEF_DATA_DB);
            moveExternalToInternal(extUserDataSql, ConstantsSdm.USER_DATA_DB);

            // Set even when a copy failed; moveExternalToInternal reports nothing back, so a
            // failed file is not tried again.
            bReadSettingsFromSDcardSdk30 = true;
        }
        // commit() writes synchronously, so the flag is on disk before this method returns.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("bReadSettingsFromSDcardSdk30", bReadSettingsFromSDcardSdk30);
        editor.commit();
    }
    /**
     * Copies only when the source exists. On IOException the partial destination is deleted and
     * the source kept. After a good copy the source is deleted only when write permission is held;
     * without it both copies remain.
     */
    void moveExternalToInternal(String extPath, String intPath) {
        gLogger.putt("SDM.moveExternalToInternal:\nexternal:%s\ninternal:%s\n", extPath, intPath);
        if (FileManager.isFilePresent(extPath)) {
            try {
                FileManager.copyFile(new File(extPath), new File(intPath) );
            } catch (IOException e) {
                e.printStackTrace();
                // Removing the incomplete destination keeps a half-written file from being opened
                // at the new path.
                new File(intPath).delete();
                return;
            }
            // Checked again after the copy because deleting the source needs the same permission.
            if (isHasPermissionWriteExternalStore()) {
                FileManager.DeleteFile(extPath);
            }
        }

    }

    /**
     * Returns INTERNAL_FILES_PATH, which init sets from getExternalFilesDir; the context argument
     * is not read, so before init this may return an empty or stale path.
     */
    String makeFolderPath(Context context) {
        String folderPath = ConstantsSdm.INTERNAL_FILES_PATH;
        gLogger.putt("SDM.makeFolderPath: %s\n", folderPath);
        Log.d("SDM", "makeFolderPath:" + folderPath);
        return folderPath;
    }

    /**
     * Order matters: static paths first, since later steps read them, then mContext, the callback
     * sender, the exception handler, the device database, built-in readers, the device list and
     * filter, the Bluetooth and BLE handlers, USB, the receiver, notification channels and
     * auto-reconnect. Returns -1 when no callbacks object is given, after the paths, context, init
     * broadcast and callback sender are already set; otherwise 0.
     */
    @Override
    public int init(Context context, iSdmCallbacks callbacks, String pathDb)  {
        // Reuses a logger set earlier by setLogging or setLogger; an iLogger given before init is
        // attached now.
        if (gLogger == null) {
            gLogger = LoggerSinglton.getInstance();
        }
        if (ilogger != null) {
            gLogger.setiLogger(ilogger);
        }

        // Every data path is derived from the app-specific external files directory, and
        // FOLDER_PATH starts out equal to INTERNAL_FILES_PATH.
        ConstantsSdm.INTERNAL_FILES_PATH = context.getExternalFilesDir(null).getAbsolutePath();
        ConstantsSdm.DEVICE_DB_PATH = ConstantsSdm.INTERNAL_FILES_PATH + "/" + ConstantsSdm.DEVICE_DB_NAME;
        ConstantsSdm.FOLDER_PATH = ConstantsSdm.INTERNAL_FILES_PATH;

        // Filter databases, credential profiles, NDEF history and user data all sit in FOLDER_PATH
        // until restoreSettingsFromSDcard re-points them.
        ConstantsSdm.PERSISTENT_FILTER_DB = ConstantsSdm.FOLDER_PATH + "/persistent_filter.sql";
        ConstantsSdm.TABLES_WITH_TAGS_DB = ConstantsSdm.FOLDER_PATH + "/table_and_tag_filters.sql";
        ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH = ConstantsSdm.FOLDER_PATH + "/nf4_pacs_format.json";
        ConstantsSdm.NF4_CREDENTIALS_TYPE_PROFILE_PATH = ConstantsSdm.FOLDER_PATH + "/nf4_cred_type_format.json";
        ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH = ConstantsSdm.FOLDER_PATH + "/nf4_fac_format.json";
        ConstantsSdm.NDEF_DATA_DB = ConstantsSdm.FOLDER_PATH + "/ndef_data_history.sql";
        ConstantsSdm.USER_DATA_DB = ConstantsSdm.FOLDER_PATH + "/user_data.sql";
        gLogger.putt("SDM.init.start\n");
        mContext = context;

        // Announces initialisation to local receivers with action code 1; mContext must already be
        // set for LocalBroadcastManager.
        InitDeinitBroadcast(1, "com.garrobex.init_deinit");

        // The client callback is handed to CallbacksSender here, before any step that may raise
        // events.
        this.callbacks = CallbacksSender.getInstance();
        this.callbacks.init(callbacks, mContext);

        UtilsSDM.bShowLocationDialog = false;
        ReconnectTaskList = new SearchableList<OneShotTask>();

        // A failure to load this native library is ignored and init continues without it.
        try {
            System.loadLibrary("tool-checker");
        } catch (UnsatisfiedLinkError e) {
        }
        ConstantsSdm.PACKAGE_NAME = mContext.getPackageName();
        Log.d("SerialDeviceManager", "package name: " + ConstantsSdm.PACKAGE_NAME);
        // The previous default handler is saved in androidDefaultUEH before GlobalExceptionHandler
        // replaces it; deinit calls UtilsSDM.resetDefaultExceptionHandler.
        if(mContext != null && callbacks != null){
            androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            GlobalExceptionHandler handler = new GlobalExceptionHandler(mContext);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }else {
            return -1;
        }
        //============================================================
        // Paths
        //============================================================
        preparePaths(pathDb);
        // Created before InitBuildInReader is started, so FillBuiltInList has a list to add to
        // when the async step completes.
        mBuiltInScannersList = new SearchableList<BuiltInScannerSettings>();
        System.out.println("SDM:nativeLibraryDir: " + mContext.getApplicationInfo().nativeLibraryDir);
        // Built-in setup runs only on models whose name matches the built-in list.
        if (isCurrentDeviceHasBuiltInScanner()) {
            InitBuildInReader();
        }

        gLogger.putt("SDM.DeviceListSingleton.getInstance 1\n");
        // Both singletons are fetched before the handlers below, which work with the device list.
        devListSingl = DeviceListSingleton.getInstance(true);
        Log.d("SerialDeviceManager", "DeviceListSingleton_2");
        gLogger.putt("SDM.DeviceListSingleton.getInstance 2\n");
        dataFilterSingleton = DataFilterSingleton.getInstance(mContext);

        // Init Bluetooth ready objects
        bleHandler = new BleHandler(mContext);
        mBSSetup = new BlueSnapSetup();
        // BleHandler and DeviceHandler reference each other: DeviceHandler receives bleHandler in
        // its constructor, and bleHandler gets the DeviceHandler through setBtHandler.
        deviceHandler = new DeviceHandler(mContext, bleHandler);
        collectScanData = new CollectScanData(mContext);
        // Must follow the DeviceHandler constructor, since it passes that object to bleHandler.
        bleHandler.setBtHandler(deviceHandler);

        // Binding the Bluetooth service is started here; DeviceHandler may report isInit() only
        // later, once registration has completed.
        deviceHandler.bindBluetoothService();

        // Gives the callback sender DeviceHandler's interface object.
        this.callbacks.SetDeviceHandlerInterface(deviceHandler.mDHInterface);

        // The Bluetooth discovery singleton is created and given the context here;
        // startDiscoverBluetooth later returns 23 if it is missing.
        BluetoothScanner = BluetoothDeviceScannerSingleton.getInstance(true);
        BluetoothScanner.init(mContext);

        mPartner = new PartnerVerification();

        int osVer = Build.VERSION.SDK_INT;

        /// Init USB part if service
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // USB support is set up only when the USB system service exists; otherwise usbHandler
        // stays null and the USB entry points skip their work.
        if ( (usbManager != null) ) {
            usbHandler = SioUSB.getInstance(mContext);
            usbHandler.init(gLogger);
        }

        // One receiver covers all five actions, so one unregister in deinit removes them all.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.garrobex.siousblib.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // On API 33 (TIRAMISU) and later the receiver is registered as not exported.
        if (osVer >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBTReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBTReceiver, filter);
        }
        // The receiver only reports later changes, so the current adapter state is read once here.
        mBT_STATE = UtilsSDM.getBluetoothState(mContext);
        m_strDeviceID = UtilsSDM.detectDeviceID(mContext);
        // Models with a built-in reader get this step from InitBuildInReader instead, after the
        // reader manager exists.
        if (!isCurrentDeviceHasBuiltInScanner())
        {
            if ( (!UtilsSDM.isBLEsupported(mContext) && (!deviceHandler.isInit()))) {
                deviceHandler.setInitFinished();
                android.os.Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(() -> {
                    gLogger.putt("DeviceHandler.postDelayed.run() onInitIsFinished. On device without BLE\n");
                    if (this.callbacks != null) {
                        this.callbacks.onInitIsFinished();
                    }
                }, 350);
            }
        }

        // Registration and genuine checks use this object; before init, checkRegistrationCode
        // returns 23.
        sioGenuine = new SioGenuine(gLogger, 1);
        /// Notification Part
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Preferences are loaded into the common params before the channels are built, because the
        // out-of-range channel reads the vibrate flag. savePreferences then writes back the values
        // as loaded, including bAutoReconnect, which loading resets to false.
        loadPreferences();
        UtilsSDM.createNotificationGroup(mContext);
        createSdmNotificationChannel_updateSoundOnOutOfRange();
        savePreferences();
        // Posts from this handler go to the looper of the thread running init.
        handler_reconnect = new  Handler();

        // An LLRP setup failure is logged and leaves sioLLRP null.
        try {
            sioLLRP = SioLLRP.getInstance(mContext);
        } catch (Exception e) {
            gLogger.putt("SDM.init.SioLLRP.Exception: %s\n", e.getMessage());
        }

        // Try to reconnect last devices after init SDM
        SdmCommonParams sdmCommonParams = devListSingl.getCommonParams();
        mAutoReconnectLastDevices = new AutoReconnectLastDevices(mContext);
        // Auto-reconnect of the last devices starts 4000 ms after init when the stored preference
        // asks for it.
        if ( sdmCommonParams != null && sdmCommonParams.bScanConnectLastDevice ) {
            connectLastDeviceTimer(true, 4000);
        }
        // One model, matched by name substring, gets the EM connector helper. If the companion
        // package is missing, the user is told by toast, log and a client dialog with -1 as its
        // time, and the helper is still created.
        if (Build.MODEL.contains("Nomad 5"))  {

            if( !UtilsSDM.isPackageInstalled("com.garrobex.serialdevicemanager.uartmsp",
                    mContext.getPackageManager()) ) {
                android.os.Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(() ->
                    ToastSdm.toastInfo(mContext,
                        "To connect devices via EM connector\nplease additionally install idc-em-service.apk.",
                        Toast.LENGTH_SHORT));

                gLogger.putt("SDM.init: %s\n",
                        "To connect devices via EM connector\nplease additionally install idc-em-service.apk.");
                if (this.callbacks!=null) {
                    this.callbacks.onShowDialog("To connect devices via EM connector\nplease additionally install idc-em-service.apk.", -1);
                }
            }
            // Created and initialised after the warning, so the EM checks in the receiver work on
            // this model from here on.
            mTrimbleEM = new TrimbleEM(mContext);
            mTrimbleEM.init();

        }

        // If bleHandler already registered with its service during construction, initialisation is
        // complete now rather than after a later callback.
        if (bleHandler.bRegistredInService) {
            deviceHandler.setInitFinished();
        }

        // Installs a VM policy built from a fresh builder, which replaces whatever VM policy was
        // active.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Adapter that forwards DEX download results to client callbacks.
        dexCallbac = new DexCallbacks();

        gLogger.putt("SDM.init.end\n");
        return 0;
    }

    /**
     * Runs only while DeviceHandler is initialised, so calling it before init or a second time
     * does nothing. Pending reconnect tasks are removed and each connected device is disconnected
     * before the components they depend on are shut down. The last step clears SdmSingleton.
     */
    @Override
    public void deinit() {
        gLogger.putt("SdmHandler.deinit\n");
        stopStatusUpdateTimer();
        DeviceHandler dh = getDeviceHandler();
        if ( (dh != null) && dh.isInit() ) {
            if (mTrimbleEM != null) {
                mTrimbleEM.deinit();
            }
            stopConnectLastDeviceTimer();
            // Removing posted runnables stops reconnects scheduled by startReconnectLastConnected
            // or the dialog from running after shutdown.
            if (ReconnectTaskList.size() > 0) {
                for (int i = 0; i < ReconnectTaskList.size(); i++) {
                    gLogger.putt("SdmHandler.removeCallbacks.ReconnectTaskList %d\n", i);
                    handler_reconnect.removeCallbacks(ReconnectTaskList.get(i));
                }
            }
            // BLE devices (type 2) are also disconnected directly through bleHandler, and then
            // every device is sent through DeviceHandler.
            SearchableList<SioDevice> connectedList = devListSingl.getConnectedList();
            for (int i = 0; i < connectedList.size(); i++) {
                SioDevice dev = connectedList.get(i);
                gLogger.putt("SdmHandler.deinit.Disconnect[%s]: %s \n", dev.getDeviceAddr(), dev.getDeviceName());
                // Type 2 is the default that detectDeviceType gives to most named devices.
                if (dev.getDeviceType() == 2) {
                    if (bleHandler != null) {
                        bleHandler.ConnectDisconnect(dev.getDeviceAddr(), 0, false);
                    }
                }
                dh.SendConnectDisconnectToBTservice(dev, 0);
                // State 0 is set locally right after the request, without waiting for a disconnect
                // report.
                dev.setDeviceState(0);
            }
            // Discovery, device list and handler are shut down only after the disconnect requests
            // have been issued through them.
            BluetoothScanner.deinit();
            devListSingl.deinit(mContext);
            dh.deinit();
            if (mBuiltInReader != null) {
                mBuiltInReader.releaseResource();
            }
            sioLLRP.deinit();
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is logged and shutdown continues.
            try {
                if (mBTReceiver != null) {
                    mContext.unregisterReceiver(mBTReceiver);
                }
            } catch (Exception e) {
                gLogger.putt("SdmHandler:could not release receiver: %s\n", e.toString());
            }
            bleHandler.deinit();
            if (usbHandler != null) {
                usbHandler.deinit();
            }
            if (mNotificationManager != null) {
                mNotificationManager.cancelAll();
                mNotificationManager = null;
            }
            if (dataFilterSingleton != null) {
                dataFilterSingleton.deinit();
            }
            // The device database is written to its external archive before the listeners,
            // callbacks and singleton are cleared.
            mDevDbEncrypt.updateExternalDbDevZip();
            if (scanReceiveListeners != null && scanReceiveListeners.size() > 0) {
                scanReceiveListeners.clear();
            }
            // After this no client callback is reached, so later events are not delivered.
            callbacks.clearCallbacks();
            UtilsSDM.resetDefaultExceptionHandler();
            SdmSingleton.clear();
        }
    }

    /**
     * Removes every client callback, including the scan adapter installed by
     * setOnScanReceiveListener.
     */
    @Override
    public void clearCallbacks() {
        gLogger.putt("SDM.clearCallbacks\n");
        callbacks.clearCallbacks();
    }

    /**
     * Fetches the filter singleton if it is missing, then reloads its filters from storage.
     */
    public void reopenDataFilter() {
        if ( dataFilterSingleton == null ) {
            gLogger.putt("reopenDataFilter. dataFilterSingleton==null. try to get instance \n");
            dataFilterSingleton = DataFilterSingleton.getInstance(mContext);
        }
        if ( dataFilterSingleton != null ){
            dataFilterSingleton.UpdateFilters();
        } else {
            gLogger.putt("reopenDataFilter. dataFilterSingleton is null \n");
        }
    }
    /**
     * Stored so init can attach it when the global logger is created there.
     */
    @Override
    public void setILogger(iLogger llogger) {
        ilogger = llogger;
        if (gLogger != null) {
            gLogger.setiLogger(llogger);
        }
    }

    /**
     * A null argument keeps the current logger.
     */
    @Override
    public void setLogger(Logger logger) {
        if (logger != null) {
            gLogger = logger;
        }
        gLogger.putt("SDM: setLogger\n");
    }

    /**
     * Static flag, so the setting applies to every SdmHandler instance.
     */
    @Override
    public void setShowSdmUI(boolean showUI) {
        isShowUI = showUI;
    }

    /**
     * Adds and removes client callbacks on the shared CallbacksSender.
     */
    @Override
    public void addSdmCallback(iSdmCallbacks cb) {
        gLogger.putt("SDM.addSdmCallback\n");
        callbacks.addCallback(cb);
    }

    @Override
    public void removeSdmCallback(iSdmCallbacks cb) {
        gLogger.putt("SDM.removeSdmCallback\n");
        callbacks.removeCallback(cb);
    }

    @Override
    public void removeScanReceiveListener(OnScanReceiveListener listener) {
        gLogger.putt("SDM.removeScanReceiveListener\n");
    }

//====================================================================================================================================
// iSdmHandlerCommon
//====================================================================================================================================

    @Override
    public boolean isCurrentDeviceHasBuiltInScanner() {

        // Decides by substring match of Build.MODEL against a fixed list; no hardware is probed.
        // Also creates the logger if absent, so it can run before init or setLogging.
        String modelName = Build.MODEL;
        boolean hasBuiltInScanner = modelName.contains("Juno_T41")
                                    || modelName.contains("XC1003")
                                    || modelName.contains("CipherLab RS30")
                                    || modelName.contains("H450")
                                    || modelName.contains("PDT-90P")
                                    || modelName.contains("TC75")
                                    || modelName.contains("XG3")
                                    || modelName.contains("SG7100")
                                    || modelName.contains("SG8108")
                                    || modelName.contains("XG200")
                                    || modelName.contains("ax6753_66_sh_n")
                                    || modelName.contains("C5100")
                                    || modelName.contains("AG3")
        ;

        // Needed because this method is also called from init paths before other logging setup.
        if (gLogger == null) {
            gLogger = LoggerSinglton.getInstance();
        }
        gLogger.putt("--- DEVICE HAS BUILTIN SCANNER %b---\n", hasBuiltInScanner);

        return hasBuiltInScanner;
    }

    /**
     * Returns the index of the first BlE_DEVICE_NAME_READ entry that is a prefix of the name, then
     * lets a few hard-coded prefixes override it; -1 when nothing matches. The overrides are
     * checked after the loop, so they win even when the table already matched.
     */
    public int BleNameToBleType(String bleName) {
        int bleType = -1;
        for (int i = 0; i < ConstantsSdm.BlE_DEVICE_NAME_READ.length; i++) {
            if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[i])) {
                bleType = i;
                break;
            }
        }
        // Only the first matching override applies, because the checks form one else-if chain.
        if (bleName.startsWith("OPN2006")) {
            bleType = 4;
        } else if (bleName.startsWith("1862ULE") || bleName.startsWith("idChamp-1862") || bleName.startsWith("idC-1862")) {
            bleType = 7;
        } else if (bleName.startsWith("WiEx") || bleName.startsWith("PosiTector")) {
            bleType = 19;
        } else if (bleName.startsWith("PX20")) {
            bleType = 41;
        }
        return bleType;
    }

    /**
     * Finds the list position of the first settings entry whose builtin_type equals the argument
     * and toggles scanning on the reader at that position: stop if an inventory is marked running,
     * otherwise start a trigger scan. Codes: 23 when the handler is not ready, 1 when the type is
     * not in the list, 21 when the position is not below the present reader count, else 0.
     */
    @Override
    public int sendScanCommandBuiltIn(int i_built_in_type) {
        int iRetCode;
        DeviceHandler dh = getDeviceHandler();
        if (dh != null && dh.isInit()) {
            // iterate through list of built in and try to find the required one
            int size = mBuiltInScannersList.size();
            int position = -1;
            for(int i = 0; i < size; i++) {
                BuiltInScannerSettings scannerSettings = mBuiltInScannersList.get(i);
                // The first match wins, so a second reader of the same type can't be selected
                // through this method.
                if ( i_built_in_type == scannerSettings.builtin_type ){
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                iRetCode = 0;
                // Guards the list position against the reader count, which may differ if readers
                // changed after the list was built.
                if (position < mBuiltInReader.CountBuildInReaderPresent()) {

                    gLogger.putt("SdmHandler.SendInventoryScanCommandBuiltIn1 [+++++ %d +++++]\n",position);
                    // This path never sets the running mark, so only a mark set elsewhere, such as
                    // by SendInventoryScanCommand, turns a call into a stop.
                    if (mBuiltInReader.getProcInvetory(position)) {

                        gLogger.putt("SdmHandler.SendInventoryScanCommandBuiltIn stopTriggerScan\n");
                        mBuiltInReader.setProcInvetory(position, false);
                        mBuiltInReader.stopTriggerScan(position);
                    } else {
                        gLogger.putt("SdmHandler.SendInventoryScanCommandBuiltIn startTriggerScan1[%d]\n", position);
                        mBuiltInReader.startTriggerScan(position);
                    }
                } else {
                    iRetCode = 21;
                }
            } else {
                iRetCode = 1;
            }
        } else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    /**
     * Filters only once DeviceHandler is initialised; -1 tells the filter the data did not come
     * from a built-in reader. Before that, or with no filter singleton, nothing counts as
     * filtered.
     */
    @Override
    public boolean isScanFiltered(String data) {
        DeviceHandler dh = getDeviceHandler();
        if (dh != null && dh.isInit()) {
            if ( dataFilterSingleton != null ) {
                return dataFilterSingleton.isScanDataFiltered(data, -1);
            }
        }
        return false;
    }

    /**
     * Same as the single-argument form with a reader number, and empty strings are never treated
     * as filtered.
     */
    public boolean isScanFiltered(String data, int built_into_reader)
    {
        DeviceHandler dh = getDeviceHandler();
        if (dh != null && dh.isInit() && data.length() > 0 ) {
            if ( dataFilterSingleton != null ) {
                return dataFilterSingleton.isScanDataFiltered(data, built_into_reader);
            }
        }
        return false;
    }

    /**
     * Checks only the filter table; empty data and an uninitialised handler give false.
     */
    @Override
    public boolean isScanFilteredByFilterTable(String data) {
        DeviceHandler dh = getDeviceHandler();
        if (dh != null && dh.isInit() && data.length() > 0 ) {
            if ( dataFilterSingleton != null ){
                return dataFilterSingleton.isDataFilteredByFilterTable( data );
            }
        }
        return false;
    }

    /**
     * Builds the notification through NotificationCustom with the app logo and posts it on the
     * main looper. A second main-looper post schedules a cancel 6000 ms later. Because the delay
     * Handler is created inside the main-thread runnable, it is bound to the main looper.
     */
    public void showToastNotification(String title, String text, String packageName) {
        gLogger.putt("SdmHandler:showToastNotification [Title: %s]\nContent: %s\n", title, text);
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_serialio_sdm);
        notification_message = new NotificationCustom().createNotification(title, text, packageName, icon, mContext);
        Handler mHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets callers from any thread show the notification.
        mHandler.post(() -> {
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFY_TOAST_ID, notification_message);
            }
        });

        // The cancel goes by NOTIFY_TOAST_ID, so it removes whatever toast notification holds that
        // ID 6000 ms later.
        mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(() -> {
                Handler pHandler = new Handler();
                pHandler.postDelayed(() -> {
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(NOTIFY_TOAST_ID);
                    }
                }, 6000);

            });
    }
    /**
     * With UI off, the text goes to clients as a 5000 ms dialog. Otherwise it shows a short toast
     * and a notification on strChannelID, vibrating {1000, 1000} for alarms or {0} otherwise, and
     * uses soundUri as the notification's own sound when it parses. The notification is posted and
     * cancelled by ID 6000 ms later, both on the main looper.
     */
    public void showAutoDismissNotification(String title, String text, boolean bVibrate, String soundUri, boolean bAlarm, String strChannelID) {
        gLogger.putt("SdmHandler:showAutoDismissNotification %s\n", text);
        // Returns before any notification work, so no cancel is scheduled in this case.
        if (!isShowUI) {
            callbacks.onShowDialog(text, 5000);
            return;
        }
        if (mNotificationManager != null) {
            long date = System.currentTimeMillis();
            Context ct = mContext.getApplicationContext();
            Uri playSound=null;
            // A null or empty soundUri, or one that fails to parse, leaves playSound null and no
            // sound is set on the notification itself.
            if (soundUri != null && !soundUri.isEmpty()) {
                try {
                    playSound = Uri.parse(soundUri);
                } catch (ParseException e) {
                    gLogger.putt("SdmHandler:showAutoDismissNotification ParseException %s\n", e);
                }
            }
            // The toast is shown in addition to the notification, not instead of it.
            ToastSdm.toastInfo(mContext, text, Toast.LENGTH_SHORT);


            NotificationChannel serviceChannel = null;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ct, strChannelID);
            builder.setSmallIcon(R.drawable.ic_device_manager)
                    .setTicker(text)
                    .setWhen(date)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(4);

            // Alarm mode gives a long on/off vibration pattern; otherwise a single zero entry.
            if (bAlarm) {

                builder.setVibrate(new long[]{1000, 1000});
            } else {
                builder.setVibrate(new long[]{0});
            }

            notification = builder.build();
            // The sound is assigned after build(), directly on the Notification object.
            if (playSound != null) {
                notification.sound = playSound;
            }

            // The channel is looked up only to log its configured sound next to the requested one;
            // nothing on the channel is changed.
            serviceChannel = mNotificationManager.getNotificationChannel(strChannelID);
            if (serviceChannel != null) {
                Uri _soundUri = serviceChannel.getSound();
                String soundUri_str = "";
                if (_soundUri!=null) {  soundUri_str = _soundUri.toString(); }
                if ( (playSound != null) && (soundUri_str != null) ) {
                    gLogger.putt("showAutoDismissNotification.soundUri = %s \n[uri: %s]\n", playSound, soundUri_str);
                }
            }

            // The notification field is shared, so a later call before this post runs would
            // replace what gets posted.
            android.os.Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(() -> {
                if (mNotificationManager != null) {
                    mNotificationManager.notify(NOTIFY_ID_, notification);
                }
            });
        }

        // Scheduled even when mNotificationManager was null and nothing was posted.
        android.os.Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(() -> {
            Handler pHandler = new Handler();
            pHandler.postDelayed(() -> {
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(NOTIFY_ID_);
                }
            }, 6000);

        });
    }

    /**
     * Does nothing when USB support was not set up in init.
     */
    @Override
    public void postListOfAttachedUSBDevices() {
      if ( usbHandler != null ) {
          usbHandler.postListOfAttachedUSBDevices();
      }
    }

    /**
     * Delegates to the four-argument isGenuine with skipCheck set to true.
     */
    @Override
    public boolean isGenuine(String addr, String name, int dev_type) {
        return isGenuine(addr, name, dev_type, true);
    }

    /**
     * Resolves the out-of-range sound. When the preference is empty it defaults to the app's raw
     * "disconnect" resource and stores that in both the preference and the common params. Three
     * SDM channels are then created with that one sound, and only the out-of-range channel takes
     * the vibrate setting.
     */
    void createSdmNotificationChannel_updateSoundOnOutOfRange() {
        gLogger.putt("SDM.updateSoundOnOutOfRange\n");
        Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/disconnect");
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        String strSoundUriOutOfRange = mSettings.getString(CommonSettingsFragmentSDM.alarmOutOfRangeSoundPref, "");
        // An empty stored value means no sound was chosen yet, so the default is written once and
        // kept for later runs.
        if (strSoundUriOutOfRange.isEmpty()) {
            saveParamToPref(CommonSettingsFragmentSDM.alarmOutOfRangeSoundPref, uri.toString() );
            devListSingl.getCommonParams().strSoundOnOutOfRange = uri.toString();
        } else {
            uri = Uri.parse(strSoundUriOutOfRange);
        }
        // Read from common params, so loadPreferences must have run first.
        boolean bAlarmOutOfVibrate = devListSingl.getCommonParams().bOutOfRangeAlarmVibrate;
        serviceChannel_out_of_range = UtilsSDM.createSdmNotificationChannel(mContext, "SDM_Channel_out_of_range", uri, bAlarmOutOfVibrate);
        serviceChannel_battery = UtilsSDM.createSdmNotificationChannel(mContext,"SDM_Channel_low_battery", uri,  false);
        serviceChannel_message = UtilsSDM.createSdmNotificationChannel(mContext,"SDM_Channel_messages", uri,  false);
        gLogger.putt("SDM.createSdmNotificationChannel(serviceChannel_out_of_range): %B\n", serviceChannel_out_of_range!=null );
        gLogger.putt("SDM.createSdmNotificationChannel(serviceChannel_battery): %B\n", serviceChannel_battery!=null );
        gLogger.putt("SDM.createSdmNotificationChannel(serviceChannel_message): %B\n", serviceChannel_message!=null );
    }
    /**
     * Writes one string preference synchronously with commit().
     */
    void saveParamToPref(String prefParam, String value) {
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(prefParam, value);
        gLogger.putt("SdmHandler.saveParamToPref[%s] = %s\n", prefParam, value);
        editor.commit();
    }

    /**
     * Writes the in-memory common params to default shared preferences with commit(), which blocks
     * until the write finishes.
     */
    public void savePreferences() {
        gLogger.putt("SdmHandler.savePreferences\n");
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        SharedPreferences.Editor editor = mSettings.edit();
        // Reads the same params object that loadPreferences fills, so a save right after a load
        // writes the loaded values back.
        SdmCommonParams sdmParams = devListSingl.getCommonParams();
        editor.putBoolean("pref_autoreconnect", sdmParams.bAutoReconnect);
        editor.putBoolean("pref_enable_batt", sdmParams.bSowBatt);
        editor.putBoolean("pref_vibrate_on_scan", sdmParams.bVibrateOnScan);
        editor.putBoolean("pref_alarm_out_of_range", sdmParams.bOutOfRangeAlarm);
        editor.putBoolean(CommonSettingsFragmentSDM.soundOnScanPref, sdmParams.bSound_on_scan);
        editor.putString(CommonSettingsFragmentSDM.soundFileOnScanPref, sdmParams.strSoundOnScan);
        editor.putBoolean(CommonSettingsFragmentSDM.soundOnScanPresentPref, sdmParams.bSound_on_scan_present);
        editor.putString(CommonSettingsFragmentSDM.soundFileOnScanPresentPref, sdmParams.strSoundOnScanPresent);

        editor.putString("pref_alarm_out_of_range_sound", sdmParams.strSoundOnOutOfRange);
        editor.putBoolean("pref_alarm_out_of_range_sound_enable", sdmParams.bSoundOnOutOfRange);
        editor.putBoolean("pref_alarm_out_of_range_vibrate", sdmParams.bOutOfRangeAlarmVibrate);
        editor.putBoolean("pref_launch_app_for_scan_data", sdmParams.bLaunchAppWithScanData);
        editor.putBoolean("pref_scan_and_connect_last_device", sdmParams.bScanConnectLastDevice);

        editor.commit();
    }
    /**
     * Reads common params from preferences into the object DeviceListSingleton holds, using
     * defaults for missing keys. Battery display, vibrate on scan and app launch default to true;
     * the other flags default to false.
     */
    public void loadPreferences() {

        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());


        SdmCommonParams mCommonParams = devListSingl.getCommonParams();
        mCommonParams.bSound_on_scan = mSettings.getBoolean("pref_sound_on_scan", false);

        // bAutoReconnect is set to false on each load instead of being read, and savePreferences
        // then stores that false.
        mCommonParams.bAutoReconnect  = false;

        mCommonParams.bSound_on_scan_present = mSettings.getBoolean(CommonSettingsFragmentSDM.soundOnScanPresentPref, false);
        mCommonParams.strSoundOnScanPresent = mSettings.getString(CommonSettingsFragmentSDM.soundFileOnScanPresentPref, "");

        // Defaults matter on first run, when no preference exists yet and these values are what
        // savePreferences writes.
        mCommonParams.bSowBatt = mSettings.getBoolean("pref_enable_batt", true);
        mCommonParams.bVibrateOnScan = mSettings.getBoolean("pref_vibrate_on_scan", true);

        mCommonParams.bOutOfRangeAlarm = mSettings.getBoolean("pref_alarm_out_of_range", false);
        mCommonParams.strSoundOnScan = mSettings.getString("pref_sound_file_on_scan_sdm", "");

        mCommonParams.bSoundOnOutOfRange = mSettings.getBoolean("pref_alarm_out_of_range_sound_enable", false);
        mCommonParams.strSoundOnOutOfRange = mSettings.getString("pref_alarm_out_of_range_sound", "");
        mCommonParams.bOutOfRangeAlarmVibrate = mSettings.getBoolean("pref_alarm_out_of_range_vibrate", false);
        mCommonParams.bLaunchAppWithScanData = mSettings.getBoolean("pref_launch_app_for_scan_data", true);
        mCommonParams.bScanConnectLastDevice = mSettings.getBoolean("pref_scan_and_connect_last_device", false);


        gLogger.putt("SdmHandler.loadPreferences: bSound_on_scan=%B\n", devListSingl.getCommonParams().bSound_on_scan);
    }

    /**
     * Stores the settings-password flag and phrase synchronously in default shared preferences.
     */
    @Override
    public void setSDMSettingsPassword(boolean bEnabled, String phrase) {
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("sdm_settings_password_enabled", bEnabled);
        editor.putString("sdm_settings_phrase", phrase);
        editor.commit();
    }

    /**
     * Returns a fixed string; it does not read package metadata.
     */
    @Override
    public String getSDMVersionInfo() {
        return "1.9.18";
    }

    /**
     * Does nothing until DeviceHandler is initialised.
     */
    @Override
    public void stopProcessConnection() {
        gLogger.putt("SdmHandler.CloseProgressConnect\n");
        if ( (deviceHandler == null) || (!deviceHandler.isInit()) ) {
            return;
        }
        deviceHandler.CloseProgressConnBT();
    }

    /**
     * Adapter and state queries go to UtilsSDM with the caller's context and don't depend on init.
     */
    @Override
    public BluetoothAdapter getBluetoothAdapter(Context context) {
        return UtilsSDM.getBluetoothAdapter(context);
    }

    boolean isHasPermission(String perm) {
        return UtilsSDM.isHasPermission(mContext, perm);
    }

    @Override
    public int getBluetoothState(Context context) {
        return UtilsSDM.getBluetoothState(context);
    }
    /**
     * 0 when the filter singleton does not exist.
     */
    @Override
    public int getFilterSize() {
        return (dataFilterSingleton != null) ?  dataFilterSingleton.getFilterSize() : 0;
    }

    /**
     * Starts the search for last devices after delay ms when bStart is true, and stops it
     * otherwise.
     */
    public void connectLastDeviceTimer(boolean bStart, int delay) {
        if (bStart) {
            startConnectLastDeviceTimer(delay);
        } else {
            stopConnectLastDeviceTimer();
        }
    }

    void startConnectLastDeviceTimer(int delay) {
        mAutoReconnectLastDevices.startSearchingLastDevices(delay);
    }

    void stopConnectLastDeviceTimer() {
        mAutoReconnectLastDevices.stopSearchingLastDevices();
    }

    /**
     * Checks the handler (23) and Bluetooth state (22) before building the reconnect list and
     * choosing how to reconnect.
     */
    @Override
    public int reconnectLastConnected(boolean bShowDialog, Context context) {
        gLogger.putt("SdmHandler:reconnectLastConnected. bShowDialog=%B\n", bShowDialog );

        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }

        // Uses the tracked state, not a fresh adapter query.
        if (mBT_STATE != 1) {
            return 22;
        }
        return startReconnectLastConnected(bShowDialog, context);
    }

    /**
     * Returns 26 when no device qualifies. With one device, or without a context for a dialog,
     * only the first device is connected right away. Otherwise the devices are connected one after
     * another 2300 ms apart, or offered in a dialog when bShowDialog is true.
     */
    int startReconnectLastConnected(boolean bShowDialog, Context context) {

        DeviceHandler dh = getDeviceHandler();
        if  ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }

        reconnectList = getListLastConnected();
        // The list holds only known devices whose state is 4 or 0, as getListLastConnected filters
        // them.
        if ( reconnectList.size() == 0) {
            return 26;
        }
        // A null context rules out the dialog; with several devices in that case, only the first
        // in the list is connected.
        if ( (reconnectList.size() == 1)  || (context == null)) {
            connect(reconnectList.get(0).getDeviceAddr(), reconnectList.get(0).getDeviceName());
        } else if ( !bShowDialog) {
            int iDelay = 0;
            for (int i = 0; i < reconnectList.size(); i++) {
                OneShotTask t = new OneShotTask(reconnectList.get(i).getDeviceAddr(), reconnectList.get(i).getDeviceName());
                ReconnectTaskList.add(t);
                // Each task is remembered so deinit can cancel those that have not run yet.
                handler_reconnect.postDelayed(t, iDelay*2300);
                iDelay++;
            }
        } else {
            // The dialog reads reconnectList when the user confirms, so the list built above is
            // used then.
            showReconnectLastConnectedDialog(context);
        }
        return 0;
    }
    /**
     * Lists each device as name and address. Devices that had a session in this run (connect
     * session time above 0) are pre-checked, or all of them when none had one; session times 0, 12
     * and 0 pre-check only the second. Confirming schedules the checked devices 2300 ms apart in
     * list order.
     */
    public void showReconnectLastConnectedDialog( Context context ) {
        if (deviceHandler != null) {
            int len_reconn = reconnectList.size();
            deviceItems = new String[len_reconn];
            CheckedItems = new boolean[len_reconn];
            int cnt_conn = 0;

            // The count decides whether the dialog pre-selects only recent devices or all of them.
            for (int i=0; i<deviceItems.length; i++) {
                if (reconnectList.get(i).getConnectSessionTime() > 0) {
                    cnt_conn++;
                }
            }

            // With no session data there is nothing to prefer, so every entry starts checked.
            if (cnt_conn == 0) {
                for (int i = 0; i < deviceItems.length; i++) {
                    deviceItems[i] = String.format("%s\n%s", reconnectList.get(i).getDeviceName(), reconnectList.get(i).getDeviceAddr());
                    CheckedItems[i] = true;
                }
            } else {
                for (int i=0; i<deviceItems.length; i++) {
                    SioDevice dev = reconnectList.get(i);
                    deviceItems[i] = String.format("%s\n%s", dev.getDeviceName(), dev.getDeviceAddr());
                    if (cnt_conn > 0 && dev.getConnectSessionTime()>0 || cnt_conn == 0) {
                        CheckedItems[i] = true;
                    } else {
                        CheckedItems[i] = false;
                    }
                }
            }

            // Writes into the same CheckedItems array passed to the dialog, so the confirm handler
            // sees the user's choices.
            DialogInterface.OnMultiChoiceClickListener datapressed = new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which,
                                    boolean isChecked) {
                    // store the changed value
                    CheckedItems[which] = isChecked;
                }
            };

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle("Reconnect last connected devices");
            // Delays count only checked devices: checking the first and third of three gives 0 ms
            // and 2300 ms.
            alertBuilder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int iDelay = 0;
                    // len_reconn was captured when the dialog was built, while reconnectList is
                    // read at click time, so the list must not shrink while the dialog is open.
                    for (int i=0; i<len_reconn; i++) {
                        if (CheckedItems[i]==true) {
                            OneShotTask t = new OneShotTask(reconnectList.get(i).getDeviceAddr(), reconnectList.get(i).getDeviceName());
                            ReconnectTaskList.add(t);
                            handler_reconnect.postDelayed(t, iDelay*2300);
                            iDelay++;
                        }
                    }
                }
            });
            // Cancel schedules nothing.
            alertBuilder.setNegativeButton(android.R.string.no, null);
            alertBuilder.setMultiChoiceItems(deviceItems, CheckedItems, datapressed);
            alertBuilder.create().show();
        }
    }

    /**
     * Runnable that connects one device through connect(address, name), which detects the type for
     * a device not yet in the list.
     */
    public class OneShotTask implements Runnable {
        String address;
        String name;
        OneShotTask(String addr, String name) {
            this.address = addr;
            this.name = name;
        }
        @Override
        public void run() {
            connect(address, name);
        }
    }

    /**
     * EM helper wrappers: without the helper, on other models, open returns false and writes are
     * dropped.
     */
    public boolean openTrimbleUsbEM(Handler mHandler, String productID, String instID, String devAddress) {
        if (mTrimbleEM != null ) {
            return mTrimbleEM.openTrimbleUsbEM(mHandler, productID, instID, devAddress);
        }
        return false;
    }

    /**
     * Writes are dropped when the helper does not exist.
     */
    public void writeTrimble(String addr, byte buf[]){
        if (mTrimbleEM != null){
            mTrimbleEM.writeTrimble(addr, buf);
        }
    }

    /**
     * false when the helper does not exist, so USB broadcasts are never skipped on other models.
     */
    public boolean isTrimbleDevice(String address) {
        if (mTrimbleEM != null) {
            return mTrimbleEM.isTrimbleDevice(address);
        }
        return false;
    }

    /**
     * Both getters return the ID detected in init; the "old" pair returns m_strDeviceIDold.
     */
    @Override
    public String getPhoneID() {
        return m_strDeviceID;
    }

    public String getDeviceID() {
        return m_strDeviceID;
    }


    /**
     * Empty unless set elsewhere, in which case getRegisterLevel's fallback query uses an empty
     * ID.
     */
    @Override
    public String getPhoneIDold() {
        return m_strDeviceIDold;
    }

    public String getDeviceIDold() {
        return m_strDeviceIDold;
    }

    /**
     * Both conversions are delegated to static RfidScanner helpers and need no init.
     */
    @Override
    public String hexToRFIDJournal2013(String strIn) {
        return RfidScanner.hexToRFIDJournal2013(strIn);
    }

    @Override
    public String hexToGenProb1(String hex) {
        return RfidScanner.hexToGenProb1(hex);
    }

// =======================================================================================================================================
//  Registration processing
// =======================================================================================================================================

    public void setRegKey( String strKey) {
        // The key is kept for getRegisterLevel; checkRegistrationCode sets it too.
        m_strRegKey = strKey;
    }

    public String getRegKey( ) {
        return m_strRegKey;
    }

    /**
     * Asks the genuine library for the level of the current device ID with the stored key and,
     * when that gives 0, of the older ID. Needs sioGenuine from init.
     */
    public int getRegisterLevel() {
        String strId = getDeviceID();
        String oldId = getDeviceIDold();
        String strKey = getRegKey();
        int iRegLevel = sioGenuine.getRegistrationLevel(strId, strKey);
        // A 0 from the current ID triggers the fallback; any other value is returned as is.
        if ( iRegLevel == 0 ) {
            iRegLevel = sioGenuine.getRegistrationLevel(oldId, strKey);
        }
        gLogger.putt("SdmHandler.getRegisterLevel[ID:%s][Key:%s]: %d\n", strId, oldId, iRegLevel );
        return iRegLevel;
    }
    /**
     * Stores the key (null becomes empty) so later getRegisterLevel calls use it, computes the
     * level with the same fallback, and lets licenseResultProcessing start a built-in reader when
     * the level is positive. Returns 23 before init creates the genuine object.
     */
    @Override
    public int checkRegistrationCode( String cert ) {
        if (sioGenuine == null) {
            return 23;
        }
        // Null is mapped to empty before it is stored, so getRegKey never returns null after this
        // call.
        if ( cert == null ) {
            cert = "";
        }
        // Stored before validation, so an invalid key also replaces the previous one.
        setRegKey(cert);
        int iRegLevel = sioGenuine.getRegistrationLevel(getDeviceID(), cert);
        gLogger.putt("SdmHandler.CheckRegistrationCode[ID:%s][Key:%s]: %d\n", getDeviceID(), "***", iRegLevel);
        if ( iRegLevel == 0 ) {
            iRegLevel = sioGenuine.getRegistrationLevel(getDeviceIDold(), cert);
            gLogger.putt("SdmHandler.CheckRegistrationCodeOld[ID:%s][Key:%s]: %d\n", getDeviceIDold(), "***", iRegLevel);
        }
        // Runs for any result; it acts only when the level is positive.
        licenseResultProcessing(iRegLevel);
        return iRegLevel;
    }

    /**
     * The four parts are forwarded to the genuine library; type 2 additionally writes fixed values
     * to the log.
     */
    @Override
    public void setMD5(int md5Type, int part1, int part2, int part3, int part4) {
        sioGenuine.setMD5(md5Type, part1, part2, part3, part4);
        if (md5Type == 2) {
            gLogger.putt("ABuildConfig.ALWAYS_GENUINE = %B\n", Boolean.TRUE);
            gLogger.putt("BuildConfig.COMPILATION_TYPE = %d\n", 1);
        }
    }

    /**
     * Creates the purchase manager on the first non-null list and updates it afterwards; null
     * returns 1 and leaves it unchanged.
     */
    @Override
    public int setPurchasesList(List<String> purchases) {
        int retCode;
        if (purchases != null) {
            if (iapManager == null) {
                iapManager = new IapManager(purchases);
            } else {
                iapManager.updatePurchasesList(purchases);
            }
            retCode = 0;
        } else {
            retCode = 1;
        }
        gLogger.putt("SdmHandler.setPurchasesList.RetCode: %s\n", SdmError.getErrorString(retCode));
        return retCode;
    }

// ====================================================================================================================================
//  BT PART
// ====================================================================================================================================

   public int connectDisconnect(String address, String name, int iConnect) {
       // Forwards with device type 0, which keeps a known device's type and triggers detection for
       // a new one.
       return connectDisconnect(address, name, iConnect, 0);
   }

    /**
     * Always a connect request with type detection.
     */
    public int connect(String address, String name) {
        gLogger.putt("SdmHandler.Connect:[%s - %s]\n", address, name);
        return connectDisconnect(address, name, 1);
    }

    /**
     * A type outside 1..5 is treated as unknown and detected when the device is new.
     */
    @Override
    public int connect(String address, String name, int deviceType) {
        gLogger.putt("SdmHandler.Connect:[%s - %s] type:%d\n", address, name, deviceType);
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        return connectDisconnect(address, name, 1, deviceType);
    }

    /**
     * Handled like connect(address, name, deviceType).
     */
    @Override
    public int connect(String addrStr, String devName, int deviceType, ScannerParams scannerParams) {
        gLogger.putt("SdmHandler.Connect:[%s - %s] type:%d\n", addrStr, devName, deviceType);
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        return connectDisconnect(addrStr, devName, 1, deviceType);
    }

    int detectDeviceType(String addr, String name) {
        int retVal = 2; // Default is BLE
        // MAC addresses contain colons, so this single test separates network addresses from
        // Bluetooth ones.
        if (!addr.contains(":")) {
            retVal = 5;
            gLogger.putt("SdmHandler.DetectDeviceType:[%s - %s] Type: LLRP\n", addr, name);
            return retVal;
        }
        // The first list is checked before the second, so a name matching both is typed 2.
        if (ScannerHandler.isDeviceSNF(name) ||  ScannerHandler.isDeviceSUH(name) || ScannerHandler.isDeviceRS3(name) || ScannerHandler.isDeviceDB9(name) || ScannerHandler.isDeviceEUA(name) ||
                ScannerHandler.isDeviceRS4(name) || ScannerHandler.isDeviceU1862(name) || ScannerHandler.isDeviceDISTO(name) || ScannerHandler.isDeviceDX1(name) || ScannerHandler.isDeviceNF2(name) || ScannerHandler.isDeviceNF4(name)
                || ScannerHandler.isDeviceEziWeighScale(name)) {
            retVal = 2;
            gLogger.putt("DetectDeviceType: BLE\n");
        } else if (ScannerHandler.isDeviceBlueSnap(name) ||
                   ScannerHandler.isDeviceUhf1128(name) ||
                   ScannerHandler.isDeviceScanfobUHF(name) || ScannerHandler.isDeviceScanfobHF(name) || ScannerHandler.isDeviceScanfob(name) ||
                   ScannerHandler.isDeviceScanfobQID(name) ||
                   ScannerHandler.isDeviceScanfob2Di(name) ||
                   ScannerHandler.isDeviceRestock(name) ||
                   ScannerHandler.isDeviceKDC200(name) ||
                   ScannerHandler.isDeviceVWand(name)
         ) {
            gLogger.putt("SdmHandler.DetectDeviceType: SPP\n");
            retVal = 1;
        } else {
            gLogger.putt("SdmHandler.DetectDeviceType: Default BLE\n");
        }
        gLogger.putt("SdmHandler.DetectDeviceType:[%s - %s] Type: %d\n", addr, name, retVal);
        return retVal;
    }

    /**
     * Main connect/disconnect path. On connect an unknown address becomes a new stored device, and
     * a known one may have its type corrected; the request then goes to DeviceHandler with
     * mContext. Codes: 23 handler not ready, 22 Bluetooth state not 1, 21 address still unknown,
     * else 0.
     */
    public int connectDisconnect(String address, String name, int iConnect, int device_type) {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        // Network devices are also refused while Bluetooth is off, since this check comes before
        // any type test.
        if (mBT_STATE != 1) {
            return 22;
        }
        boolean need_read_bleName = false;
        if (iConnect == 1) {

            // Do not add if device with same Mac already stored
            SioDevice dev = devListSingl.getDevice( address );
            // Only a connect creates records, so a disconnect for an unknown address ends with 21
            // below.
            if (dev == null) {
                // Types outside 1..5, including 0, are detected from address and name, e.g.
                // ("AA:BB:CC:DD:EE:FF", "X", 1, 0) goes through detectDeviceType.
                if(device_type<=0 || device_type>5) {
                    device_type = detectDeviceType(address, name);
                }
                // Type 2 devices are created with a flag to read their BLE name.
                if (device_type == 2) {
                    need_read_bleName = true;
                }
                gLogger.putt("SdmHandler. Added new device '%s' with MAC: %s [device_type:%d] need_read_bleName:%B\n", name, address, device_type, need_read_bleName);
                dev = new SioDevice(name, address, "", device_type, -1, need_read_bleName, -1);
                // Type 5 devices get their LLRP reader parameters filled in by sioLLRP before
                // being stored.
                if(device_type==5)
                {
                    sioLLRP.updateLlrpParams(dev.getLlrpReaderParams());
                }
                // New devices are marked active, stored, and their main values written before the
                // lookup below.
                dev.setActive(true);
                devListSingl.addDevice(dev);
                devListSingl.updateDeviceMainValue(dev);
            }
            else {
                // A non-zero type that differs from the stored one replaces it, so callers can
                // correct a wrong detection; type 0 keeps what is stored.
                if(device_type!=0 && dev.getDeviceType() != device_type) {
                    gLogger.putt("SdmHandler.updated device type in db:addr:%s  name:%s  type: %d->%d\n", address, name, dev.getDeviceType(), device_type);
                    dev.setDeviceType(device_type);
                    devListSingl.updateDeviceMainValue(dev);
                }
            }
        }
        // Looked up again so a device created above is the one passed on.
        SioDevice device = devListSingl.getDevice(address);
        if (device!=null) {
            dh.connectDisconnect(device, iConnect, mContext);
            return 0;
        }
        return 21;
    }

    /**
     * Variant for callers that already know the BLE details: a new device is created from the
     * given values without type detection, and it is stored without setActive or
     * updateDeviceMainValue.
     */
    public int connectDisconnect(String address, String name, int iConnect, int device_type, String bleName, int bleServiceType, boolean bUnusedOption, boolean need_read_bleName) {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        if (mBT_STATE != 1) {
            return 22;
        }
        // Only a connect for an unknown address creates a record; a known device is used as
        // stored.
        if (iConnect == 1 && devListSingl.getDevice(address) == null) {
            SioDevice dev = new SioDevice(name, address, "", device_type, bleServiceType, need_read_bleName, -1);
            dev.setBleName(bleName);
            if (device_type == 5) {
                sioLLRP.updateLlrpParams(dev.getLlrpReaderParams());
            }
            devListSingl.addDevice(dev);
        }
        SioDevice device = devListSingl.getDevice(address);
        dh.connectDisconnect(device, iConnect, mContext);
        return 0;
    }

    /**
     * Uses mContext for DeviceHandler.
     */
    public int connectDisconnect(int iConnect, SioDevice dev) {
        return connectDisconnect(iConnect,dev, mContext);
    }

    /**
     * Accepts a ready SioDevice. Its address must contain ':' or, for types 3 and 5, a '.'; any
     * other address leaves the result at 1 with no action, as does a null device. The result is
     * logged with its error text.
     */
    public int connectDisconnect(int iConnect, SioDevice dev, Context in_context) {
        DeviceHandler dh = getDeviceHandler();
        int retCode;
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        }
        else {
            retCode = 1;
            if (dev != null) {
                if (mBT_STATE == 1) {
                    String addrStr = dev.getDeviceAddr();
                    int device_type = dev.getDeviceType();
                    // A dotted address of type 1 or 2 does not pass, so network addressing is
                    // limited to types 3 and 5.
                    if (addrStr != null &&(
                            (addrStr.contains(":")) ||
                            ( (addrStr.contains(".")) && (device_type == 5 || device_type == 3) )
                    )) {
                        if (iConnect == 1) {
                            // Do not add if device with same Mac already stored
                            SioDevice temp_dev = devListSingl.getDevice(addrStr);
                            // The caller's object itself is stored when the address is unknown; a
                            // known address keeps its stored record in the list, while this object
                            // is what DeviceHandler receives.
                            if (temp_dev == null) {
                                devListSingl.addDevice( dev );
                            }
                        }
                        dh.connectDisconnect(dev, iConnect, in_context);
                        retCode = 0;
                    }
                } else {
                    retCode = 22;
                }
            }
        }
        gLogger.putt("SdmHandler.connectDisconnect[iConnect=%d]. Result:[%d] %s \n",iConnect, retCode, SdmError.getErrorString(retCode));
        return retCode;
    }

    /**
     * Connects as type 1, keeping the stored name of a known device and using "SPP device" for a
     * new one.
     */
    public int ConnectSPP(String address) {
        gLogger.putt("SdmHandler.ConnectSPP:[%s]\n", address);
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        SioDevice dev = devListSingl.getDevice( address );
        if (dev==null) {
            return connectDisconnect( address, "SPP device", 1, 1);
        }
        else {
            return connectDisconnect( address, dev.getDeviceName(), 1, 1);
        }
    }

    /**
     * Connects as type 5, keeping a known device's stored name over the one passed in.
     */
    public int ConnectLLRP(String address, String name) {
        gLogger.putt("SdmHandler.ConnectLLRP:[%s] %s\n", address, name);
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        SioDevice dev = devListSingl.getDevice( address );
        if (dev==null) {
            return connectDisconnect( address, name, 1, 5);
        }
        else {
            return connectDisconnect( address, dev.getDeviceName(), 1, 5);
        }
    }

    /**
     * Connects as type 2, using "BLE device" as the name of a new device.
     */
    @Override
    public int connectBLE(String addrStr) {
        gLogger.putt("SdmHandler.connectBLE:[%s]\n", addrStr);
        // The MAC is normalised and validated first; an empty result returns 1 before any state
        // check.
        String lAddress = UtilsSDM.prepareValidateBluetoothMac(addrStr);
        if (lAddress.length() == 0) {
            return 1;
        }
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        SioDevice dev = devListSingl.getDevice( lAddress );
        if (dev==null) {
            return connectDisconnect( lAddress, "BLE device", 1, 2);
        }
        else {
            return connectDisconnect( lAddress, dev.getDeviceName(), 1, 2);
        }
    }


    /**
     * Passes the stored name, or "" for an unknown address, which then ends with 21 in
     * connectDisconnect.
     */
    @Override
    public int disconnect(String address) {
        int retCode;
        gLogger.putt("SdmHandler.Disconnect:[%s]\n", address);
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        }
        else {
            SioDevice dev = devListSingl.getDevice(address);
            String devName = "";
            if ( dev != null) {
                devName = dev.getDeviceName();
            }
            retCode = connectDisconnect(address, devName, 0);
        }
        return retCode;
    }
    /**
     * Disconnects and sets user intent state 4 on the stored device. An unknown address returns 21
     * whatever the disconnect returned.
     */
    @Override
    public int disconnectLost(String address) {
        int retCode;
        gLogger.putt("SdmHandler.disconnectLost:[%s]\n", address);
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        }
        else {
            SioDevice dev = devListSingl.getDevice(address);
            String devName = "";
            if ( dev != null) {
                devName = dev.getDeviceName();
            }
            retCode = connectDisconnect(address, devName, 0);
            // The intent state is set after the disconnect request, not before.
            if (dev != null ) {
                dev.setUserIntentState(4);
            }
            else {
                retCode = 21;
            }
        }
        return retCode;
    }

    /**
     * permanent deletes the record; otherwise it is only marked inactive. Clients are told to
     * refresh either way, and 0 is returned in both cases.
     */
    @Override
    public int forgetDevice(final String address, boolean permanent) {
        if (permanent) {
            devListSingl.deleteDevice(address);
        }
        else {
            devListSingl.setActiveDevice(address, false);
        }
        CallbacksSender.getInstance().sendUpdateDeviceList(address);
        return 0;
    }

     /**
      * Disconnects, by address, each device in the connected list, with the count taken before the
      * loop.
      */
     @Override
    public void disconnectAll() {
        SearchableList<SioDevice> connectedList = devListSingl.getConnectedList();
        int nConnDev = 0;
        if (devListSingl != null) {
            nConnDev = connectedList.size();
        }
        gLogger.putt("SdmHandler.disconnectAll: %s \n", nConnDev);
        for (int i=0; i<nConnDev; i++) {
            disconnect(connectedList.get(i).getDeviceAddr());
        }
    }

    /**
     * Returns the first settings entry with the given builtin_type, or null when none matches or
     * the handler is not ready.
     */
    @Override
    public BuiltInScannerSettings getBuiltInSettings(int builtInType) {
        BuiltInScannerSettings requiredScannerSettings = null;
        boolean bret = false;
        DeviceHandler dh = getDeviceHandler();
        if ( (dh != null) && (dh.isInit()) ) {
            int size = mBuiltInScannersList.size();
            if (size > 0) {
               for (int i = 0; i < size; i++) {
                   BuiltInScannerSettings t = mBuiltInScannersList.get(i);
                   if (t.builtin_type == builtInType) {
                       requiredScannerSettings = t;
                       break;
                   }
               }
            }
            bret = requiredScannerSettings != null;
            gLogger.putt("SdmHandler.getBuiltInSettings[type:%d]: %B\n", builtInType, bret);
        }
        return requiredScannerSettings;
    }

    /**
     * Returns the list object held in this handler, not a copy, so callers see later updates.
     */
    @Override
    public SearchableList<BuiltInScannerSettings> getBuiltInScannersSettingsList() {
        return mBuiltInScannersList;
    }

    /**
     * Returns the stored serial number, or "" when the handler is not ready or the address is
     * unknown.
     */
    @Override
    public String getSN(String address) {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh != null) && dh.isInit()) {
            if ( devListSingl != null) {
                SioDevice dev = devListSingl.getDevice(address);
                return (dev != null) ? dev.getDeviceSN() : "";
            }
        }
        return "";
    }
    /**
     * Returns a new ScannerParams constructed from the stored one, or null when the handler is not
     * ready, the address is unknown or construction throws.
     */
    @Override
    public ScannerParams getScannerSettings(String address) {
        gLogger.putt("SdmHandler.getScannerSettings[%s]\n", address);
        DeviceHandler dh = getDeviceHandler();
        ScannerParams scannerSettings = null;
        if ( (dh != null) && (dh.isInit())) {
            SioDevice dev = devListSingl.getDevice(address);
            if (dev != null) {
                try {
                    // Exceptions from the constructor are swallowed into a null result.
                    scannerSettings = new ScannerParams(dev.getScannerParams());
                }
                catch( Exception ex) {
                    scannerSettings = null;
                }

            }
        }
        return scannerSettings;
    }

    /**
     * Compares the new params with the stored ones field by field, and when nothing differs
     * returns 0 without writing. Otherwise the new object is stored on the device, persisted
     * through DeviceListSingleton and, when the device state is 3, pushed to the scanner. A field
     * missing from this comparison would let a change to that field alone go unsaved.
     */
    @Override
    public int setScannerSettings(String address, ScannerParams scannerSettings) {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }

        SioDevice device = devListSingl.getDevice(address);
        if (device == null) {
            return 21;
        }
        ScannerParams oldScannerParams = device.getScannerParams();
        // String fields are compared with equals on the new object, so they must be non-null
        // there.
        if ( scannerSettings.tag_type.equals(oldScannerParams.tag_type)
                && scannerSettings.epc_posting_format.equals(oldScannerParams.epc_posting_format)
                && scannerSettings.pc_posting_format.equals(oldScannerParams.pc_posting_format)
                && scannerSettings.crc_posting_format.equals(oldScannerParams.crc_posting_format)
                && scannerSettings.tid_posting_format.equals(oldScannerParams.tid_posting_format)
                && scannerSettings.utidu_posting_format.equals(oldScannerParams.utidu_posting_format)
                && scannerSettings.userdata_posting_format.equals(oldScannerParams.userdata_posting_format)
                && scannerSettings.userdata_size.equals(oldScannerParams.userdata_size)
                && scannerSettings.rfid_delimiter.equals(oldScannerParams.rfid_delimiter)
                && scannerSettings.rfid_rssi_post == oldScannerParams.rfid_rssi_post
                && scannerSettings.rfid_constant_read == oldScannerParams.rfid_constant_read
                && scannerSettings.rfid_scanning_time == oldScannerParams.rfid_scanning_time
                && scannerSettings.rfid_interval_time == oldScannerParams.rfid_interval_time
                && scannerSettings.delay_ble_block == oldScannerParams.delay_ble_block
                && scannerSettings.rfid_reader_power == oldScannerParams.rfid_reader_power
                && scannerSettings.bBeep == oldScannerParams.bBeep
                && scannerSettings.show_batt == oldScannerParams.show_batt
                && scannerSettings.rfid_scanfob_nfc_mode.equals(oldScannerParams.rfid_scanfob_nfc_mode)
                && scannerSettings.iStartByte == oldScannerParams.iStartByte
                && scannerSettings.iActionByte == oldScannerParams.iActionByte
                && scannerSettings.batch_mode == oldScannerParams.batch_mode
                && scannerSettings.autoclear_batch == oldScannerParams.autoclear_batch
                && scannerSettings.setup_time == oldScannerParams.setup_time
                && scannerSettings.bAutoReconnect == oldScannerParams.bAutoReconnect
                && scannerSettings.stream_monitor_time == oldScannerParams.stream_monitor_time
                && scannerSettings.packet_by_timer == oldScannerParams.packet_by_timer
                && scannerSettings.RS4BLEMode == oldScannerParams.RS4BLEMode
                && scannerSettings.auto_off_time == oldScannerParams.auto_off_time
                && scannerSettings.fixed_number_digits == oldScannerParams.fixed_number_digits
                && scannerSettings.antennas == oldScannerParams.antennas
                && scannerSettings.antenna_post_type == oldScannerParams.antenna_post_type
                && scannerSettings.RS4PACSCredentialFormat.equals(oldScannerParams.RS4PACSCredentialFormat)
                && scannerSettings.write_id_format.equals(oldScannerParams.write_id_format)
                && scannerSettings.byteOrderPost.equals(oldScannerParams.byteOrderPost)
                && scannerSettings.bRawMode == oldScannerParams.bRawMode
                && scannerSettings.watch_dog_timer == oldScannerParams.watch_dog_timer
                && scannerSettings.bleServiceType == oldScannerParams.bleServiceType
                && scannerSettings.id_bit_count == oldScannerParams.id_bit_count
                && scannerSettings.nf4_fac_post == oldScannerParams.nf4_fac_post
                && scannerSettings.bGroup == oldScannerParams.bGroup
                && scannerSettings.scanner_working_mode == oldScannerParams.scanner_working_mode
                && scannerSettings.show_tech_info == oldScannerParams.show_tech_info
                && scannerSettings.keyboard_mode == oldScannerParams.keyboard_mode
                && scannerSettings.nf4_search_tag_delay == oldScannerParams.nf4_search_tag_delay
        )
        {
            gLogger.putt("SdmHandler.savePreferencesToDeviceDB. SETTINGS NOT CHANGED\n");
            return 0;
        } else {
            gLogger.putt("SdmHandler.savePreferencesToDeviceDB.  SETTINGS WAS CHANGED\n");
        }

        // The caller's object is stored, not a copy of it.
        device.setScannerParams(scannerSettings);

        gLogger.putt("Before update scanner params4\n");
        // Persisted before the scanner is reconfigured, so DeviceHandler reads the new values.
        devListSingl.UpdateScannerParameters(address, scannerSettings);

        // Devices in other states only get the stored params.
        if ( device.getDeviceState() == 3) {
            deviceHandler.setScannerSettings(address);
        }
        return 0;
    }

    /**
     * Returns a new object filled from the device list's common scan params, or null before
     * deviceHandler exists.
     */
    @Override
    public ScannerCommonParams getScannerCommonSettings() {
        if (deviceHandler != null) {

            ScannerCommonParams scannerCommonParams = new ScannerCommonParams();

            scannerCommonParams.bVibrateOnScan = devListSingl.getCommonScanParams().bVibrateOnScan;
            scannerCommonParams.bSowBatt = devListSingl.getCommonScanParams().bSowBatt;
            scannerCommonParams.bAutoReconnect = devListSingl.getCommonScanParams().bAutoReconnect;
            scannerCommonParams.strSoundOnScan = devListSingl.getCommonScanParams().strSoundOnScan;
            scannerCommonParams.bSound_on_scan = devListSingl.getCommonScanParams().bSound_on_scan;

            gLogger.putt("SdmHandler.getScannerCommonSettings. VibrateOnScan=%B SowBatt=%B AutoReconnect=%B bSound_on_scan=%B strSoundOnScan=%s\n",
                    scannerCommonParams.bVibrateOnScan,
                    scannerCommonParams.bSowBatt,
                    scannerCommonParams.bAutoReconnect,
                    scannerCommonParams.bSound_on_scan,
                    scannerCommonParams.strSoundOnScan);
            return scannerCommonParams;
        } else {
            return null;
        }
    }


    /**
     * When sound on scan is on without a file, a default is chosen: a device-specific sound on one
     * model, otherwise "newscan". If the file isn't in the alarms location yet, it is saved there
     * from the raw resource and looked up again; if that still fails, the path stays empty. The
     * params are then stored and all common preferences saved.
     */
    @Override
    public int setScannerCommonSettings(ScannerCommonParams scannerCommonSettings) {
        gLogger.putt("SdmHandler.setScannerCommonSettings. VibrateOnScan=%B SowBatt=%B AutoReconnect=%B strSoundOnScan=%s bSound_on_scan=%B bScanConnectLastDevice=%B\n",
                scannerCommonSettings.bVibrateOnScan,
                scannerCommonSettings.bSowBatt,
                scannerCommonSettings.bAutoReconnect,
                scannerCommonSettings.strSoundOnScan,
                scannerCommonSettings.bSound_on_scan,
                scannerCommonSettings.bScanConnectLastDevice
                );
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        // A chosen file is kept as given; only a missing one is replaced.
        if( scannerCommonSettings.bSound_on_scan ) {
            if( (scannerCommonSettings.strSoundOnScan==null) ||(scannerCommonSettings.strSoundOnScan.length()==0) ) {
                Uri scan_uri = null;
                if (mContext != null) {
                    // Each branch tries the lookup first and copies the raw resource only when it
                    // is not found, so the copy happens once.
                    if (Build.MODEL.contains("PDT-90P")) { // this device has its own scan sound
                        scan_uri = UtilsSDM.pathAlarmsFileToUri(mContext, "A9UHF");
                        if (scan_uri == null) {
                            // After saving, the lookup is repeated to get the URI of the copied
                            // file.
                            UtilsSDM.saveas(mContext, R.raw.a9uhf, "A9UHF");
                            scan_uri = UtilsSDM.pathAlarmsFileToUri(mContext, "A9UHF");
                        }
                    } else {
                        scan_uri = UtilsSDM.pathAlarmsFileToUri(mContext, "newscan");
                        if (scan_uri == null) {
                            UtilsSDM.saveas(mContext, R.raw.newscan, "newscan");
                            scan_uri = UtilsSDM.pathAlarmsFileToUri(mContext, "newscan");
                        }
                    }
                }
                if (scan_uri != null)
                {
                    scannerCommonSettings.strSoundOnScan = scan_uri.toString();
                }
            }
        }
        // Stored before savePreferences, which writes from the device list's common params.
        devListSingl.setCommonScanParams(scannerCommonSettings);
        savePreferences();
        return 0;
    }


    /**
     * Codes: 23 when the handler is not ready, 21 for an unknown address, 4 when the device state
     * is not 3, else 0 after DeviceHandler applies it. The Bluetooth state is not checked.
     */
    @Override
    public int setIgnoreScanningMode(String addr, boolean bIgnore) {
        gLogger.putt("SdmHandler.setIgnoreScanningMode[%s]: %B\n", addr, bIgnore);
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }

        SioDevice lDevice = devListSingl.getDevice(addr);
        if (lDevice != null) {
            // The state is checked only for known devices, so an unknown address gives 21 rather
            // than 4.
            if( lDevice.getDeviceState() != 3) {
                gLogger.putt("SdmHandler.setIgnoreScanningMode device is not connected. quit\n");
                return 4;
            }
            deviceHandler.setIsIgnoreScanMode(addr, bIgnore);
        } else {
            gLogger.putt("SdmHandler. Device %s not found in list\n", addr);
            return 21;
        }
        return 0;
    }

    /**
     * Same checks as setIgnoreScanningMode.
     */
    @Override
    public int setRawMode(String addr, boolean bRawMode) {
        gLogger.putt("SdmHandler.setRawMode[%s]: %B\n", addr, bRawMode);
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }

        SioDevice lDevice = devListSingl.getDevice(addr);
        if (lDevice != null) {
            if( lDevice.getDeviceState() != 3) {
                gLogger.putt("SdmHandler.Remote device is not connected. quit\n");
                return 4;
            }
            // Raw mode is stored in the device list first, and DeviceHandler then reconfigures the
            // scanner from it.
            devListSingl.setRawMode(addr, bRawMode);
            deviceHandler.setRawModeScanner(addr);
        } else {
            gLogger.putt("SdmHandler. Device %s not found in list\n", addr);
            return 21;
        }
        return 0;
    }
    /**
     * An unknown address returns 4 here, unlike the 21 used by the two methods above; otherwise
     * DeviceHandler's result is returned and logged.
     */
    public int setKeyboardMode(String addr, int keyboard_mode) {
        int retCode;
        DeviceHandler dh = getDeviceHandler();
        if ( (dh != null) && dh.isInit() ) {
            SioDevice lDevice = devListSingl.getDevice(addr);
            if (lDevice != null) {
                retCode = deviceHandler.setKeyboardMode(addr, keyboard_mode);
            } else {
                retCode = 4;
            }
        } else { retCode = 23; }
        gLogger.putt("SdmHandler.setKeyboardMode.RetCode: %s\n", SdmError.getErrorString(retCode));
        return retCode;
    }
    /**
     * Only the handler check is done here; address and state checks are left to DeviceHandler.
     */
    @Override
    public int sendConstReadMode(String addrStr, boolean bEnable) {
        gLogger.putt("SdmHandler.sendConstReadMode. address=%s, .bEnable=%B\n",addrStr, bEnable);
        DeviceHandler dh = getDeviceHandler();
        if ((dh == null) || (!dh.isInit())) {
            return 23;
        }

        return deviceHandler.sendConstReadMode(addrStr, bEnable);

    }


    /**
     * Forwards the built-in type as given; DeviceHandler selects the reader.
     */
    @Override
    public int sendConstReadModeBuiltIn(int iBuiltInType, boolean bEnable) {
        gLogger.putt("SdmHandler.sendConstReadModeBuiltIn. BuiltInType=%d, .bEnable=%B\n", iBuiltInType, bEnable);
        DeviceHandler dh = getDeviceHandler();
        if ((dh == null) || (!dh.isInit())) {
            return 23;
        }
        return deviceHandler.sendConstReadModeBuiltIn(iBuiltInType, bEnable);
    }

    /**
     * false before init; otherwise DeviceHandler answers for the address.
     */
    @Override
    public boolean isScannerSupportSoftTrigger(String address) {
        DeviceHandler dh = getDeviceHandler();
        if ((dh != null) && dh.isInit()) {
            return deviceHandler.isScannerSupportTrigger(address);
        }
        return false;
    }

    /**
     * Requires a ready handler, Bluetooth state 1, a known device and finished setup (27 until
     * then); the result comes from DeviceHandler.
     */
    @Override
    public int sendScanCommand(String addr) {
        DeviceHandler dh = getDeviceHandler();
        int retCode;
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(addr);
            if (lDevice == null) {
                retCode = 4;
            }
            else {
                // Setup is tracked per device; a freshly connected device may not have finished it
                // yet.
                if( lDevice.getSetupDone()) {
                    retCode = dh.doSendScanCommand(addr);
                } else {
                    retCode = 27;
                }
            }
        }
        gLogger.putt("SdmHandler.sendScanCommand.RetCode: %s\n", SdmError.getErrorString(retCode));
        return retCode;
    }

    /**
     * Stops trigger scanning through the reader manager's no-argument stop; returns 1 when no
     * reader is present.
     */
    @Override
    public int sendStopScanCommandBuiltIn(int builtin_reader_type) {
        gLogger.putt("SdmHandler.sendStopScanCommand\n");
        int retCode = 0;
        if (mBuiltInReader != null && mBuiltInReader.CountBuildInReaderPresent() > 0) {
            gLogger.putt("SdmHandler.sendStopScanCommand [+++++ %d +++++]\n",builtin_reader_type);
            mBuiltInReader.stopTriggerScan();
        } else { retCode = 1; }
        return retCode;
    }

    /**
     * Gating order shared by the tag writes: 23, then 22, then 4 for an unknown device or a state
     * other than 3, then 25 when DeviceAbilityChecker rejects the device name. 0 is returned once
     * DeviceHandler has been asked to write.
     */
    @Override
    public int writeEPC(String address, String newEPC) {
        DeviceHandler dh = getDeviceHandler();
        int retCode;
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(address);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else {
                // Support is decided from the device name alone.
                boolean supported = DeviceAbilityChecker.isWriteEpcSupported(lDevice.getDeviceName());
                if (!supported) {
                    retCode = 25;
                } else {
                    dh.writeEPC(address, newEPC);
                    retCode = 0;
                }
            }
        }
        return retCode;
    }

    /**
     * Same checks without the name test; 4 covers both unknown devices and devices not in state 3.
     */
    @Override
    public int stopWriteEPC(String address) {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        if (mBT_STATE != 1) {
            return 22;
        }
        SioDevice lDevice = devListSingl.getDevice(address);
        if (lDevice != null && lDevice.getDeviceState() == 3) {
            dh.stopWriteEPC(address);
            return 0;
        }
        return 4;
    }

    /**
     * Writes at memory address 1 with no ROM code. Unlike the four-argument form it does not check
     * that setup has finished.
     */
    @Override
    public int writeUserData(String address, String newData) {
        DeviceHandler dh = getDeviceHandler();
        int retCode;
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(address);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else {
                boolean supported = DeviceAbilityChecker.isWriteUserDataSupported(lDevice.getDeviceName());
                if (!supported) {
                    retCode = 25;
                } else {
                    dh.writeUserData(address, 1, null, newData);
                    retCode = 0;
                }
            }
        }
        return retCode;
    }

    /**
     * Returns 0 or 25 directly, so only the earlier failures and 27 reach the log line.
     */
    @Override
    public int writeUserData(String address, int nMemAddr, String strRomCode, String newData) {
        DeviceHandler dh = getDeviceHandler();
        int retCode;
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(address);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else {
                // The name check comes before the setup check, so an unsupported device gets 25
                // even during setup.
                if (!DeviceAbilityChecker.isWriteUserDataSupported(lDevice.getDeviceName())) {
                    return 25;
                }
                if (lDevice.getSetupDone()) {
                    dh.writeUserData(address, nMemAddr, strRomCode, newData);
                    return 0;
                }
                retCode = 27;
            }
        }
        gLogger.putt("writeTag.RetCode: %s\n", SdmError.getErrorString(retCode));
        return retCode;
    }

    /**
     * Same gating as writeEPC, with an AFI-specific name check.
     */
    @Override
    public int writeAFI(String address, byte afi) {
        DeviceHandler dh = getDeviceHandler();
        int retCode;
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(address);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else {
                boolean supported = DeviceAbilityChecker.isWriteAfiSupported(lDevice.getDeviceName());
                if (!supported) {
                    retCode = 25;
                } else {
                    dh.writeAFI(address, afi);
                    retCode = 0;
                }
            }
        }
        return retCode;
    }

    /**
     * On built-in models the buffer first goes to the built-in path with selector -1, then to the
     * Bluetooth device. A Bluetooth-side failure is reported as 0 when the built-in send was made:
     * an empty addr gives 22, then 0. Without an initialised handler neither send happens and 23
     * is returned.
     */
    @Override
    public int sendCommand(String addr, byte buffer[]) {
        DeviceHandler dh = getDeviceHandler();
        int retCode;
        int retCodeBuiltIn = 0;

        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
         } else {
            // The model check is repeated on each call, which also writes a log line each time.
            if (isCurrentDeviceHasBuiltInScanner()) {
                dh.sendCommandBuiltIn(-1 , buffer );
                retCodeBuiltIn = 1;
            }

            // A null or empty address is reported as 22, the same as Bluetooth being off.
            if (mBT_STATE != 1 || addr == null || addr.length() == 0) {
              retCode = 22;
            } else {
                SioDevice lDevice = devListSingl.getDevice(addr);
                if (lDevice == null) {
                    retCode = 4;
                } else if( lDevice.getSetupDone()) {
                    retCode = dh.doSendCommand(addr, buffer);
                } else {
                    retCode = 27;
                }
            }
        }
        gLogger.putt("SdmHandler.sendCommand.RetCode: %s\n", SdmError.getErrorString(retCode));
        // the command was already passed to the built-in reader
        if ((retCodeBuiltIn != 0) && (retCode != 0) ) {
            retCode = 0;
            gLogger.putt("SdmHandler.sendCommand.RetCode: %s\n", SdmError.getErrorString(retCode));
        }
        return retCode;
    }

    /**
     * ndefReadAfterWrite is passed to DeviceHandler with no ROM code.
     */
    @Override
    public int writeNDEF(String address, byte[] buffer, int ndefReadAfterWrite) {
        DeviceHandler dh = getDeviceHandler();
        int retCode;
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(address);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else {
                boolean supported = DeviceAbilityChecker.isWriteNdefSupported(lDevice.getDeviceName());
                if (!supported) {
                    retCode = 25;
                } else {
                    dh.writeNDEF(address, ndefReadAfterWrite, null, buffer);
                    retCode = 0;
                }
            }
        }
        return retCode;
    }

     /**
      * Same checks as writeNDEF; the read check is requested with the fixed value 1.
      */
     @Override
     public int writeNDEFWithReadCheck(String address, byte[] buffer) {
        DeviceHandler dh = getDeviceHandler();
        int retCode;
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(address);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else {
                boolean supported = DeviceAbilityChecker.isWriteNdefSupported(lDevice.getDeviceName());
                if (!supported) {
                    retCode = 25;
                } else {
                    dh.writeNDEFWithReadCheck(address,1, null, buffer);
                    retCode = 0;
                }
            }
        }
        return retCode;
    }

    /**
     * Both filter edits do nothing before init or without a filter singleton.
     */
    @Override
    public void clearDataInDataFilterEngine() {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh != null) && dh.isInit() ) {
            if( dataFilterSingleton != null ) {
                dataFilterSingleton.clearDataFilter();
            }
        }
    }
    /**
     * Removes one value from the filter so it can be posted again.
     */
    @Override
    public void removeScanFromDataFilterEngine(String scanData) {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh != null) && dh.isInit() ) {
            if( dataFilterSingleton != null ) {
                dataFilterSingleton.removeData(scanData);
            }
        }
    }

    /**
     * Answers from the filter singleton without the handler check; false when it does not exist.
     */
    @Override
    public final boolean isDataFilterEngineSetToNeverPostDuplicates() {
       if( dataFilterSingleton != null ) {
           return dataFilterSingleton.isNeverPostDupDBActive();
       } else {
           return false;
       }
    }

    /**
     * Needs a ready handler, Bluetooth state 1 and a device in state 3. One scanner family,
     * matched by name, returns 1 without sending.
     */
    @Override
    public int sendSetTime(String addr) {
        gLogger.putt("SdmHandler.sendSetTime\n");
        int retCode;
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(addr);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else {
                // Returning here skips DeviceHandler entirely for that family.
                if ( ScannerHandler.isDeviceScanfobUHF(lDevice.getDeviceName()) ) {
                    return 1;
                }
                retCode = dh.sendSetTime(addr);
            }
        }
        return retCode;
    }

    /**
     * Only devices whose name passes the ITAG check accept the command; others get a toast and 1.
     * Other codes: 4 unknown device or state not 3, 22 Bluetooth off, 23 handler not ready.
     */
    public int sendITagCmd(String address, int cmd, int tries) {
        int retCode;
        if ((deviceHandler != null) && deviceHandler.isInit()) {
            if (mBT_STATE == 1) {
                SioDevice device = devListSingl.getDevice(address);
                if (device != null && device.getDeviceState() == 3) {
                    if (ScannerHandler.isDeviceITAG(device.getDeviceName())) {
                        return deviceHandler.sendITagCmd(address, cmd, tries);
                    } else {
                        showToast(String.format("Device %s does not support sendITagCmd", device.getDeviceName()), device.getDeviceAddr());
                        return 1;
                    }
                } else {
                    retCode = 4;
                }
            } else {
                retCode = 22;
            }
        } else {
            retCode = 23;
        }
        return retCode;
    }

    /**
     * Only devices passing the RTS name check accept the command; others get a toast and 1. setRTS
     * passes 1 for true and 2 for false, and setRTSpulse passes 3 with the interval.
     */
    public int setRTSline(String address, int iRTS, int iPulse) {
        int retCode;
        if ((deviceHandler != null) && deviceHandler.isInit()) {
            if (mBT_STATE == 1) {
                SioDevice device = devListSingl.getDevice(address);
                if (device != null && device.getDeviceState() == 3) {
                    if (ScannerHandler.isDeviceBlueSnapRTS(device.getDeviceName())) {
                        return deviceHandler.setRTSline(address, iRTS, iPulse);
                    } else {
                        showToast(String.format("Device %s does not support RTSline commands", device.getDeviceName()), device.getDeviceAddr());
                        return 1;
                    }
                } else {
                    retCode = 4;
                }
            } else {
                retCode = 22;
            }
        } else {
            retCode = 23;
        }
        return retCode;
    }

    /**
     * Maps the flag to a line value: true gives 1, false gives 2, with no pulse interval.
     */
    @Override
    public int setRTS(String address, boolean bRTS) {
        gLogger.putt("SdmHandler.setRTS\n");
        int iRTS = 1;
        if (bRTS == false) {
            iRTS = 2;
        }
        return setRTSline(address, iRTS, 0);
    }

    /**
     * Value 3 with intervalMs as the pulse length.
     */
    @Override
    public int setRTSpulse(String address, int intervalMs) {
        gLogger.putt("SdmHandler.setRTS\n");
        int iRTS = 3;
        return setRTSline(address, iRTS, intervalMs);
    }

    /**
     * toggleSoftInput switches state, so calling it while the keyboard is already shown can hide
     * it.
     */
    public void showSoftKeybord() {
        InputMethodManager imm = (InputMethodManager)mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    /**
     * Also a toggle, limited by HIDE_IMPLICIT_ONLY to keyboards not shown explicitly.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    /**
     * Restarts a running scan by stopping it first. It needs bleHandler and scan permissions, but
     * not Bluetooth state 1.
     */
    @Override
    public boolean startDiscoverBLE() {
        boolean bOk = false;
        if (bleHandler != null && CheckPermissionsBluetooth.hasBluetoothScanPermissions(mContext)) {
            if (bleHandler.mBLEHandler_scan.isScanning()){
                gLogger.putt("SdmHandler.startDiscoverBLE : Need to stopBLEScan before start\n");
                bleHandler.mBLEHandler_scan.stopBLEScan();
            }
            bOk = bleHandler.mBLEHandler_scan.startBLEScan();
        } else {
            gLogger.putt("SdmHandler.startDiscoverBLE : bleHandler == NULL !!!\n");
        }
        return bOk;
    }

    /**
     * With a scan period a running scan is not restarted, and the result stays false. Also needs
     * Bluetooth state 1.
     */
    @Override
    public boolean startDiscoverBLE(long lScanPeriod) {
        boolean bOk = false;
        if ( bleHandler != null && CheckPermissionsBluetooth.hasBluetoothScanPermissions(mContext) ){
            if (mBT_STATE == 1) {
                if ( !bleHandler.mBLEHandler_scan.isScanning() ) {
                    bOk = bleHandler.mBLEHandler_scan.startBLEScan(lScanPeriod);
                }
            }
        } else {
            gLogger.putt("SdmHandler.startDiscoverBLE : bleHandler == NULL !!!\n");
        }
        return bOk;
    }

    /**
     * Sets the result-limiting filter on the scanner before delegating to the timed start.
     */
    @Override
    public boolean startDiscoverBLE(boolean limitScanResult, long lScanPeriod) {
        bleHandler.mBLEHandler_scan.seScanFilter(limitScanResult);

        return startDiscoverBLE(lScanPeriod);
    }

    /**
     * A null callback is logged and ignored, leaving any earlier one in place.
     */
    @Override
    public void setCallbacksDiscoverBLE(iSdmCallbacksDiscoverBle callbacksfn) {
        if (bleHandler == null) {
            gLogger.putt("SdmHandler.setCallbacksDiscover : bleHandler == NULL !!!\n");
        } else {
            if (callbacksfn == null) {
                gLogger.putt("SdmHandler.setCallbacksDiscover : callbacksfn == NULL !!!\n");
            } else {
                bleHandler.setCallbacksDiscover(callbacksfn);
            }
        }
    }

    /**
     * Same rule for USB discovery callbacks; does nothing when USB support was not set up.
     */
    @Override
    public void setCallbacksDiscoverUSB(iSDMCallbackDiscoverUSB callbacksfnUSB) {
        if (callbacksfnUSB == null) {
            gLogger.putt("setCallbacksDiscover : iSDMCallbackDiscoverUSB == NULL !!!\n");
        } else {
            if (usbHandler != null) {
                usbHandler.setCallbacksDiscover(callbacksfnUSB);
            } else {
                gLogger.putt("setCallbacksDiscover : usbHandler == NULL !!!\n");
            }
        }
    }

    /**
     * true only when a running scan was stopped while Bluetooth state is 1.
     */
    @Override
    public boolean stopDiscoverBLE() {
        boolean bOk = false;

        if (bleHandler == null) {
            gLogger.putt("SdmHandler.stopDiscoverBLE : bleHandler == NULL !!!\n");
        } else {
            if (mBT_STATE == 1) {
                if ( bleHandler.mBLEHandler_scan.isScanning() ) {
                    bOk = bleHandler.mBLEHandler_scan.stopBLEScan();
                }
            }
        }
        return bOk;
    }

    /**
     * false before init, and also when the BLE scanner object is missing.
     */
    @Override
    public boolean isScanningBLE() {
        if ((deviceHandler == null) || !deviceHandler.isInit()) {
            return false;
        }
        if (bleHandler != null) {
            LIBHandlerAPIscanner bleScanner = bleHandler.mBLEHandler_scan;
            if (bleScanner != null) {
                return bleScanner.isScanning();
            }
        }
        gLogger.putt("SdmHandler.isScanningBLE : NullPointer!!!\n");
        return false;
    }

    /**
     * Reports the Bluetooth discovery singleton's state once the handler is initialised.
     */
    @Override
    public boolean isScanningBluetooth() {
        DeviceHandler dh = getDeviceHandler();
        if ((dh != null) && dh.isInit()) {
            if (BluetoothScanner != null) {
                return BluetoothScanner.isScanning();
            }
        }
        return false;
    }

/* ============================================================
 * BLUETOOTH
 * ============================================================ */
    @Override
    public int startDiscoverBluetooth(Context context, iSdmCallbackDiscoverBluetooth callbacksfn) {
        // Type 0 discovery.
        return startDiscoverBluetooth(context,  0, callbacksfn);
    }

    /**
     * Codes: 23 before deviceHandler exists or without the discovery singleton, 32 when location
     * is off on API 29 or 30, 35 without scan permissions. Otherwise it's the result of
     * startDiscovering, or 1 when setCallback does not return 0.
     */
    @Override
    public int startDiscoverBluetooth(Context context, int type, iSdmCallbackDiscoverBluetooth callbacksfn) {
        int iRetCode;
        if (deviceHandler != null) {
            iRetCode = 1;
            // Location services are checked on every API level, but only API 29 and 30 turn a
            // disabled location into an error.
            if( !UtilsSDM.checkisLocationEnabled(context, isShowUI) )
            {
                if( Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30 )
                {
                    iRetCode = 32;
                }
            }
            if (iRetCode == 32) {
                gLogger.putt("SdmHandler:startDiscoverBluetooth location is disabled\n");
            }
            else if (!CheckPermissionsBluetooth.hasBluetoothScanPermissions(context)) {
                iRetCode = 35;
            }
            else if (BluetoothScanner != null) {
                // Discovery starts only after the callback is accepted.
                if (BluetoothScanner.setCallback(context, callbacksfn) == 0) {
                    iRetCode = BluetoothScanner.startDiscovering(type);
                }
            }
            else {
                iRetCode = 23;
            }
        } else {
            iRetCode = 23;
        }
        gLogger.putt("SdmHandler:startDiscoverBluetooth device_type=%d Result: %s\n", type, SdmError.getErrorString(iRetCode) );
        return iRetCode;
    }

    /**
     * Skipped when the scan permissions are missing.
     */
    @Override
    public void stopDiscoverBluetooth() {
        if (BluetoothScanner != null && CheckPermissionsBluetooth.hasBluetoothScanPermissions(mContext))
            BluetoothScanner.stopDiscovering();
    }

    /**
     * True when either name check matches or the built-in type is 18.
     */
    public boolean isDevicesIncreasedAuthentication(String deviceName, int builtInType) {
        boolean bAuthentication = false;
        bAuthentication |= ScannerHandler.isDevicePosiTector(deviceName);
        bAuthentication |= ScannerHandler.isDeviceEziWeighScale(deviceName);
        bAuthentication |= (builtInType == 18);

        gLogger.putt("SdmHandler.isDevicesIncreasedAuthentication [res=%B]: name:%s, built-In:%d\n",bAuthentication, deviceName, builtInType);
        return bAuthentication;

    }

    /**
     * Refreshes the registration level for devices in the increased-authentication group; the
     * level is computed again for the log line.
     */
    public boolean isAuthenticationPostingBan(String deviceName, int builtInType) {
        boolean bAuthentication = false;
        if (isDevicesIncreasedAuthentication(deviceName, builtInType)) {
            getRegisterLevel();
        }
        gLogger.putt("SdmHandler.isIncreasedAuthenticationPostingBan[ret: %B].  name:%s, built-In:%d, bAlwaysGenuine=%B iCompilationType=%d iRegLevel=%d\n"
                        , bAuthentication, deviceName, builtInType, Boolean.TRUE, 1, getRegisterLevel());
        return bAuthentication;
    }

    /**
     * A positive registration level on a built-in model initialises reader 0 if it is not ready
     * yet, unless isAuthenticationPostingBan forbids it for that reader's name and type.
     */
    private void licenseResultProcessing(int bAuthRes) {
        gLogger.putt("SdmHandler.licenseResultProcessing[KeyCOde: %d]\n",bAuthRes);

        // The model check runs first, so non-built-in models skip the reader queries.
        if ( (bAuthRes > 0) && isCurrentDeviceHasBuiltInScanner() ) {
            if(mBuiltInReader != null && mBuiltInReader.CountBuildInReaderPresent() > 0) {
                int iBuiltInReader = mBuiltInReader.getBuiltInReaderType();
                String builtInName = getBuildInReaderManager().getStringRepresentation(iBuiltInReader);
                boolean isBuiltInReady = mBuiltInReader.isBuiltInReady(0);
                gLogger.putt("SdmHandler.licenseResultProcessing: iBuiltInReader:%d  Name:%s  isReady=%B\n",iBuiltInReader, builtInName, isBuiltInReady);

                if( (!isBuiltInReady) && !isAuthenticationPostingBan(builtInName, iBuiltInReader) ) {
                    mBuiltInReader.initReader(0);
                }
            }
        }
    }

    /**
     * Only devices with a BLE object go to bleHandler; others return 1. Unlike writeHidMode it
     * does not require state 3.
     */
    @Override
    public int readHidMode(String addr, iHidModeCallback bsCallbacks)
    {
        int retCode;
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else {
            if (mBT_STATE != 1 || addr == null || addr.length() == 0) {
                retCode = 22;
            } else {
                SioDevice lDevice = devListSingl.getDevice(addr);
                if (lDevice == null) {
                    retCode = 4;
                } else {
                    retCode = 1;
                    if ( lDevice.getBleDevice() != null ) {
                        retCode = bleHandler.readHidMode(addr, bsCallbacks);
                    }
                }
            }
        }
        gLogger.putt("SdmHandler.readHidMode.RetCode: %s\n", SdmError.getErrorString(retCode));
        return retCode;
    }

    /**
     * Requires a device in state 3 with a BLE object; mode and permanence are passed to bleHandler
     * with the callback.
     */
    @Override
    public int writeHidMode(String addr, int mode, boolean permanent, iHidModeCallback bsCallbacks)
    {
        int retCode;
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else {
            if (mBT_STATE != 1 || addr == null || addr.length() == 0) {
                retCode = 22;
            } else {
                SioDevice lDevice = devListSingl.getDevice(addr);
                if (lDevice == null || lDevice.getDeviceState() != 3) {
                    retCode = 4;
                } else {
                    retCode = 1;
                    if ( lDevice.getBleDevice() != null ) {
                        retCode = bleHandler.writeHidMode(addr, mode, permanent, bsCallbacks);
                    }
                }
            }
        }
        gLogger.putt("SdmHandler.writeHidMode.RetCode: %s\n", SdmError.getErrorString(retCode));
        return retCode;
    }

    /**
     * Can run before init: it sets mContext and the logging paths itself. An empty Path means
     * sdm_log.txt in FOLDER_PATH, which is filled from makeFolderPath when empty. Disabling closes
     * an existing logger. Returns the global logger, which stays null if logging was never enabled
     * and no logger was set.
     */
    @Override
    public Logger setLogging(Context p_mContext, boolean bEnableLogging, String Path ) {

        this.mContext = p_mContext;
        ConstantsSdm.bLogging = bEnableLogging;
        ConstantsSdm.LOG_FULLPATH = Path;

        if ( ConstantsSdm.bLogging) {
            // A given Path is used as is, and only its parent folder is created.
            if ( Path == null || Path.length() == 0) {
                if (ConstantsSdm.FOLDER_PATH.length() == 0) {
                    ConstantsSdm.FOLDER_PATH = makeFolderPath(mContext);
                }
                ConstantsSdm.LOG_FULLPATH = ConstantsSdm.FOLDER_PATH + "/sdm_log.txt";
            }
            this.file = new File(ConstantsSdm.LOG_FULLPATH);
            // Rebuilt from the absolute path so getParent also works when a relative path was
            // given.
            this.file = new File(file.getAbsolutePath());
            this.dir = file.getParent();
            if (this.dir != null) {
                UtilsSDM.createFolder(this.dir);
            }
            activateLogging();
        }
        else {
            if (gLogger != null) {
                gLogger.close();
            }
        }
        return gLogger;
    }


    /**
     * Replaces any running status timer, shows the message at once and then schedules the task.
     * Its first run shows the message again and posts stopStatusUpdateTimer to the main looper, so
     * repeats end once that stop has run.
     */
    public void startStatusUpdateTimer(String strTitle, String strContent, int initial_delay, int periodic_time) {
       gLogger.putt("sSdmHandler:startStatusUpdateTimer (%d)\n", initial_delay);
       stopStatusUpdateTimer();
       taskStatusUpdate = new TimerTask() {
                @Override
                public void run() {
                    gLogger.putt("startStatusUpdateTimer - timout\n");
                    updateStatusNotificationFilter(strTitle, strContent);
                    // The stop is posted, not called, because the task runs on the Timer thread.
                    android.os.Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(() -> {
                        stopStatusUpdateTimer();
                    });
                }
            };
        // A new Timer thread per start; stopStatusUpdateTimer cancels it.
        timerStatusUpdate = new Timer();
        if (taskStatusUpdate != null) {
            timerStatusUpdate.scheduleAtFixedRate(taskStatusUpdate, initial_delay, periodic_time);
            // This first update runs on the caller's thread, before the timer's initial delay.
            updateStatusNotificationFilter(strTitle, strContent); // first fire the update immediately
        }
    }

    /**
     * Cancels both the task and the Timer thread and clears the fields; a second call finds null
     * and does nothing.
     */
    void stopStatusUpdateTimer() {
        if (taskStatusUpdate != null) {
            gLogger.putt("SdmHandler:stopStatusUpdateTimer\n");
            taskStatusUpdate.cancel();
            if (timerStatusUpdate != null) {
                timerStatusUpdate.cancel();
            }
            taskStatusUpdate=null;
            timerStatusUpdate=null;
        }
    }

    /**
     * null before init.
     */
    public DeviceHandler getDeviceHandler() {
        return deviceHandler;
    }

    /**
     * Sets the wait flag in the common params, then asks DeviceHandler to wait for incoming
     * connections.
     */
    @Override
    public int startWaitConnection() {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh != null) && dh.isInit()) {
            gLogger.putt("SdmHandler.startWaitConnection\n");
                devListSingl.getCommonParams().bWaitForConnection = true;
                dh.waitForConnection( true );
                return 0;
            }
        return 23;
    }

    @Override
    public int cancelDexDownloading(String addr) {
      int retCode = 36;
      gLogger.putt("cancelDexDownloading[%s].RetCode: %s\n", addr, SdmError.getErrorString(retCode));
      return retCode;
    }

    @Override
    public int dexDownload(String addr) {
       int retCode = 36;
       gLogger.putt("dexDownload[%s].RetCode: %s\n", addr, SdmError.getErrorString(retCode));
       return retCode;
    }

    /**
     * With skipCheck the answer is true at once. Otherwise devices needing increased
     * authentication are genuine unless posting is banned, any positive registration level makes
     * every other device genuine, and remaining devices go to the genuine library using their
     * stored name or BLE name. Unknown devices and an uninitialised handler give false.
     */
    @Override
    public boolean isGenuine(String address, String name, int device_type, boolean skipCheck) {
        // The handler is not checked on this path.
        if (skipCheck) {
            return true;
        }
        boolean isGenuine = false;
        DeviceHandler dh = getDeviceHandler();
        if ( (dh != null) && dh.isInit()) {
            int regLevel = getRegisterLevel();
            int builtInType = -1;
            if (isCurrentDeviceHasBuiltInScanner()) {
                if(mBuiltInReader != null && mBuiltInReader.CountBuildInReaderPresent() > 0) {
                    builtInType = mBuiltInReader.getBuiltInReaderType();
                }
            }
            String genuinename = name;
            // builtInType stays -1 unless this is a built-in model with a reader present.
            if (isDevicesIncreasedAuthentication(name, builtInType)) {
                isGenuine = !isAuthenticationPostingBan(name, builtInType);
            } else {
                if (regLevel > 0) {
                    isGenuine = true;
                } else {
                    SioDevice pSioDev = devListSingl.getDevice(address);
                    if (pSioDev != null) {
                        String token = "";
                        // For one scanner family the device's secure token is passed to the
                        // genuine check; it is masked in the log.
                        if (ScannerHandler.isDeviceKDC200(name)) {
                            token = pSioDev.getSecureToken();
                            gLogger.putt("KDC200 token: %s\n", "***");
                        }
                        int nDevType = pSioDev.getDeviceType();
                        genuinename = pSioDev.getDeviceName();
                        int scanner_custom_model = ScannerHandler.detectScannerType(genuinename, true, pSioDev.getBleServiceType());
                        // For BLE devices (type 2) the BLE name, when known, replaces the device
                        // name, except for scanner models 21 and 41.
                        if (nDevType == 2) {
                            if( (scanner_custom_model != 21) && (scanner_custom_model != 41 ) ) {
                                if(pSioDev.getBleName().length()>0) {
                                    genuinename =  pSioDev.getBleName();
                                }
                            }
                        }
                        isGenuine = sioGenuine.isGenuine(address, genuinename, device_type, token);
                        gLogger.putt("SdmHandler.isGenuine:genuinename: %s\nGenuineLib: %B" , genuinename, isGenuine);
                    }
                }
            }
            gLogger.putt("SdmHandler.isGenuine: name=%s [genuinename=%s], addr=%s DevType=%d RESULT=%B\n", name, genuinename, address, device_type, isGenuine);
            return isGenuine;
        }
        return false;
    }

    /**
     * 29 when UI is disabled, 30 without a context, else 0 after starting the activity.
     */
    @Override
    public int showDeviceManager() {
        gLogger.putt("SdmHandler.showDeviceManager\n");
        if (!isShowUI) {
            return 29;
        }

        if (mContext != null) {
            Intent nDevMngrInten = new Intent(mContext, DeviceManagerActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context;
            // SINGLE_TOP reuses one already on top.
            nDevMngrInten.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(nDevMngrInten);
            return 0;
        }
        return 30;
    }

    /**
     * Passes the discovery type and custom scanner name as extras; same 29 and 30 results.
     */
    @Override
    public int showDiscoverListActivity(int type, String custom_scanner_name) {
        gLogger.putt("SdmHandler.showDeviceManager\n");
        if (!isShowUI) {
            return 29;
        }
        if (mContext != null) {
            Intent nDevListInten = new Intent(mContext, DeviceListActivity.class);
            nDevListInten.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            nDevListInten.putExtra(DeviceListActivity.EXTRA_DISCOVER_TYPE, type);
            nDevListInten.putExtra(DeviceListActivity.EXTRA_CUSTOM_SCANNER_NAME, custom_scanner_name);
            mContext.startActivity(nDevListInten);
            return 0;
        }
        return 30;
    }

    /**
     * Opens settings for the device given by the "address" extra.
     */
    @Override
    public int showScannerSettings(String address) {
        if (!isShowUI) {
            return 29;
        }
        if (mContext != null) {
            Intent nDevSettingInten = new Intent(mContext, DeviceSettingsActivity.class);
            nDevSettingInten.putExtra("address", address);
            nDevSettingInten.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(nDevSettingInten);
            return 0;
        }
        return 30;
    }

    /**
     * Sends a text command ending in a carriage return through sendCommand, so the built-in path
     * and its 0 override also apply; the pin is masked in the log.
     */
    @Override
    public int sioConnSetBtPin(String deviceMac, String pin) {
        int retCode = sendCommand(deviceMac, String.format("set sy pin %s\r", pin).getBytes());
        gLogger.putt("sioConnSetBtPin[%s]: %s  res:%d", deviceMac, "***", retCode);
        return retCode;
    }

    /**
     * Read commands are fixed strings; replies arrive through the normal data callbacks, not in
     * the return value.
     */
    @Override
    public int sioConnGetBtPin(String deviceMac) {
        int retCode = sendCommand(deviceMac, "get sy pin\r".getBytes());
        gLogger.putt("sioConnGetBtPin[%s] res:%d", deviceMac, retCode);
        return retCode;
    }

    /**
     * Reads the active-time value with a fixed command.
     */
    @Override
    public int sioConnGetSystemActiveTime(String deviceMac) {
        int retCode = sendCommand(deviceMac, "get sy a t\r".getBytes());
        gLogger.putt("sioConnGetSystemActiveTime[%s] res:%d", deviceMac, retCode);
        return retCode;
    }

    /**
     * The value is formatted as a decimal integer.
     */
    @Override
    public int sioConnSetSystemActiveTime(String deviceMac, int value) {
        int retCode = sendCommand(deviceMac, String.format("set sy a t %d\r", value).getBytes());
        gLogger.putt("sioConnSetSystemActiveTime[%s]: %d  res:%d", deviceMac, value, retCode);
        return retCode;
    }

    /**
     * Reads the discovery name.
     */
    @Override
    public int sioConnGetSystemDiscoveryName(String deviceMac) {
        int retCode = sendCommand(deviceMac, "get sy d n\r".getBytes());
        gLogger.putt("sioConnGetSystemDiscoveryName[%s] res:%d", deviceMac, retCode);
        return retCode;
    }

    /**
     * Reads the user storage value.
     */
    @Override
    public int sioConnGetUserStorageValue(String deviceMac) {
        int retCode = sendCommand(deviceMac, "get us v\r".getBytes());
        gLogger.putt("sioConnGetUserStorageValue[%s] res:%d", deviceMac, retCode);
        return retCode;
    }

    /**
     * Reads the system version.
     */
    @Override
    public int sioConnGetSystemVersion(String deviceMac) {
        int retCode = sendCommand(deviceMac, "get sy v\r".getBytes());
        gLogger.putt("sioConnGetSystemVersion[%s] res:%d", deviceMac, retCode);
        return retCode;
    }

    /**
     * The session key is masked in the log.
     */
    @Override
    public int sioConnSendSessionKey(String deviceMac, String sessionKey) {
        int retCode = sendCommand(deviceMac, String.format("ck %s\r", sessionKey).getBytes());
        gLogger.putt("sioConnSendSessionKey[%s]: %s  res:%d", deviceMac, "***", retCode);
        return retCode;
    }

    /**
     * Command mode is switched with setCmdMode: 1 to start and 0 to end.
     */
    @Override
    public int sioConnStartCommandMode(String deviceMac) {
        int retCode = setCmdMode(deviceMac, 1);
        gLogger.putt("sioConnStartCommandMode[%s] res:%d", deviceMac, retCode);
        return retCode;
    }

    /**
     * Passes 0 to setCmdMode.
     */
    @Override
    public int sioConnEndCommandMode(String deviceMac) {
        int retCode = setCmdMode(deviceMac, 0);
        gLogger.putt("sioConnStartCommandMode[%s] res:%d", deviceMac, retCode);
        return retCode;
    }

    /**
     * Requires a device in state 3 with finished setup. For BLE devices the mode is recorded with
     * setExternalCmdMode and written with writeMode, whose result is returned; other devices give
     * 1.
     */
    @Override
    public int setCmdMode(String addr, int ioption) {
        int retCode;
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1 || addr == null || addr.length() == 0) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(addr);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else if (lDevice.getSetupDone()) {
                // 1 is what non-BLE devices get, since only LeDevice supports the mode write.
                retCode = 1;
                LeDevice bledev = lDevice.getBleDevice();
                if (bledev != null) {
                    bledev.setExternalCmdMode(ioption);
                    retCode = bledev.writeMode(ioption);
                }
             } else {
                 retCode = 27;
             }
        }
        gLogger.putt("SdmHandler.setMode.RetCode: %s\n", SdmError.getErrorString(retCode));
        return retCode;
    }

    /**
     * Same checks as setCmdMode, with 27 until setup is done.
     */
    @Override
    public int setConstantRead(String addr, boolean on_off) {
        int retCode;
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(addr);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else {
                if (lDevice.getSetupDone()) {
                    // The device's stored beep setting is passed along so the beep follows its
                    // settings.
                    boolean beepOnMode = lDevice.getScannerParams().bBeep;
                    dh.setConstantRead(addr, on_off, beepOnMode);
                    retCode = 0;
                } else {
                    retCode = 27;
                }
            }
        }
        gLogger.putt("setConstantRead.RetCode: %s\n", SdmError.getErrorString(retCode));
        return retCode;
    }

    /**
     * Accepts 5..20 inclusive for BLE devices: 5 and 20 give 0, while 4 or 21 give 1. Devices
     * without a BLE object, and unknown addresses, return 21. No state or Bluetooth check is made.
     */
    @Override
    public int setMaxBleBlock(String addr, int maxBleBlock) {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        SioDevice lDevice = devListSingl.getDevice(addr);
        if (lDevice != null) {
            LeDevice bledev = lDevice.getBleDevice();
            if (bledev != null) {
                // Values outside the range are rejected and the current block size is kept.
                if (maxBleBlock >= 5 && maxBleBlock <= 20) {
                    bledev.setMaxBleBlock(maxBleBlock);
                    return 0;
                }
                return 1;
            }
        }
        return 21;
    }

    /**
     * Looks the device up by its USB-derived address; unknown devices report 0.
     */
    int getUsbDeviceState(UsbDevice usbDev) {
        String addr = SioUSBUtils.getUSBDeviceAddress(usbDev);
        String name = SioUSBUtils.getUSBDeviceName(usbDev);
        SioDevice dev = devListSingl.getDevice(addr);
        int deviceState;
        if (dev != null) {
            deviceState = dev.getDeviceState();
            gLogger.putt("SDM.getUsbDeviceState: Addr: %s Name: %s State: %s\n", addr, name, SioDevice.getStateString(deviceState));
        } else {
            deviceState = 0;
        }
        return deviceState;
    }

    /**
     * Reconnects a known device unless its state is 2 or 3; unknown devices are ignored.
     */
    public void tryReconnectUsbDevice(UsbDevice usbDev) {
        String addr = SioUSBUtils.getUSBDeviceAddress(usbDev);
        String name = SioUSBUtils.getUSBDeviceName(usbDev);
        SioDevice dev = devListSingl.getDevice(addr);
        if (dev != null) {
            gLogger.putt("SDM.tryReconnectUsbDevice:%s state:%s\n", name, SioDevice.getStateString(dev.getDeviceState()));
            // Skipping states 2 and 3 avoids a second connect request for a device already in
            // either state.
            if (dev.getDeviceState() != 2 && dev.getDeviceState() != 3) {
                connectDisconnect(1, dev);
            }
        }
    }

    /**
     * For a stored device, refreshes the serial number when permission is held, which is assumed
     * below API 29. When the USB name differs from the stored BLE name field, it saves the new
     * name and tells clients to refresh.
     */
    public void updateUsbAdress(UsbDevice usbDev) {
        String addr = SioUSBUtils.getUSBDeviceAddress(usbDev);
        String name = SioUSBUtils.getUSBDeviceName(usbDev);
        SioDevice dev = devListSingl.getDevice(addr);
        if (dev!=null) {
            boolean bPermission;
            // From API 29 reading a USB serial number without permission throws SecurityException,
            // so permission is checked first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                bPermission = usbManager != null && usbManager.hasPermission(usbDev);
            } else {
                bPermission = true;
            }

            if (bPermission) {
                dev.setDeviceSN(usbDev.getSerialNumber());
            }
            String oldName = dev.getBleName();
            // Clients are notified only on an actual name change, so repeated attach events for
            // the same device stay quiet.
            if (oldName.equals(name) == false) {
                gLogger.putt("updateUsbAdress.Update device UsbName[%s]:\nold:%s\nnew:%s \n", addr, oldName, name);
                dev.setBleName(name);
                CallbacksSender.getInstance().sendUpdateDeviceList(addr);
            }
        }
        gLogger.putt("SDM.updateUsbAdress\n");
    }

    /**
     * Builds a new list on each call; the getters below hand out the lists DeviceListSingleton
     * returns.
     */
    @Override
    public SearchableList<SioDevice> getActiveDeviceList() {
        if ( devListSingl != null) {
            SearchableList<SioDevice> activeList = new SearchableList<SioDevice>();
            devListSingl.FillActiveList(activeList);
            return activeList;
        }
        return null;
    }

    /**
     * null only when the device list does not exist.
     */
    @Override
    public final SearchableList<SioDevice>  getKnownDeviceList() {
        if ( devListSingl != null) {
            return devListSingl.getDeviceList();
        } else return null;
    }
    @Override
    public final SearchableList<SioDevice> getConnectedDeviceList() {
        if ( devListSingl != null) {
            return devListSingl.getConnectedList();
        } else return null;
    }
    /**
     * Addresses saved as last connected; read by getListLastConnected.
     */
    public final SearchableList<String> getLastConnectedAddresses(){
        if ( devListSingl != null) {
            return devListSingl.getAddressesLastConnectedList();
        } else return null;
    }

    @Override
    public final SearchableList<SioDevice> getLastConnectedDeviceInCurSession(){
        if ( devListSingl != null) {
            return devListSingl.getLastConnectedInCurrentSession();
        } else return null;
    }
    /**
     * Starts from the stored last-connected addresses, appends addresses seen in the current
     * session that are not among them yet, and keeps only known devices in state 4 or 0. Returns
     * an empty list when the stored list is null or ends up empty.
     */
    @Override
    public SearchableList<SioDevice> getListLastConnected() {
        SearchableList<SioDevice> lastList = new SearchableList<SioDevice>();
        mLastConnectedAdresses = getLastConnectedAddresses();

        if ( mLastConnectedAdresses != null ) {
            gLogger.putt("SdmHandler:getListLastReconnect:%d \n", mLastConnectedAdresses.size());
            for(int i = 0; i < mLastConnectedAdresses.size(); i++) {
                gLogger.putt("%s \n", mLastConnectedAdresses.get(i));
            }

            // Current-session devices are added after the stored ones, so reconnect order puts
            // stored addresses first.
            SearchableList<SioDevice> list_from_current_session = getLastConnectedDeviceInCurSession();
            gLogger.putt("SdmHandler:getLastConnectedAddressesInCurSession:%d \n", list_from_current_session.size());
            for( int i = 0; i < list_from_current_session.size(); i++) {
                String addr_cur_session = list_from_current_session.get(i).getDeviceAddr();

                // A null result from get(addr) is taken to mean the address is not in the list
                // yet.
                if ( mLastConnectedAdresses.get(addr_cur_session) == null) {
                    mLastConnectedAdresses.add(addr_cur_session);
                    addr_cur_session += " is from cur session";
                }
                gLogger.putt("%s\n", addr_cur_session);
            }

            if (mLastConnectedAdresses.size() == 0) {
                return lastList;
            }

            for (int i = 0; i < mLastConnectedAdresses.size(); i++) {
                String addr = mLastConnectedAdresses.get(i);
                SioDevice dev = devListSingl.getDevice(addr);
                if (dev != null) {
                    int cur_state = dev.getDeviceState();
                    // Devices in any other state are left out.
                    if (cur_state == 4 || cur_state == 0) {
                        lastList.add(dev);
                    }
                }
            }
        }
        return lastList;
    }

    /**
     * Same gating as the four-argument writeUserData; nLen and nMemAddr are passed to
     * DeviceHandler in the order it expects.
     */
    @Override
    public int readUserData(String addr, int nLen, int nMemAddr, String strRomCode) {
        int retCode;
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            retCode = 23;
        } else if (mBT_STATE != 1) {
            retCode = 22;
        } else {
            SioDevice lDevice = devListSingl.getDevice(addr);
            if (lDevice == null || lDevice.getDeviceState() != 3) {
                retCode = 4;
            } else {
                if (!DeviceAbilityChecker.isReadUserDataSupported(lDevice.getDeviceName())) {
                    return 25;
                }
                if (lDevice.getSetupDone()) {
                    dh.readUserData(addr, nMemAddr, nLen, strRomCode);
                    return 0;
                }
                retCode = 27;
            }
        }
        gLogger.putt("readUserData.RetCode: %s\n", SdmError.getErrorString(retCode));
        return retCode;
    }

    /**
     * Resends the stored scanner settings; only a known address is required, not state 3.
     */
    @Override
    public int reconfigScanner(String addr) {
        DeviceHandler dh = getDeviceHandler();
        if ( (dh == null) || (!dh.isInit()) ) {
            return 23;
        }
        if (mBT_STATE != 1) {
            return 22;
        }
        SioDevice lDevice = devListSingl.getDevice(addr);
        if (lDevice == null) {
            return 4;
        }
        deviceHandler.setScannerSettings(addr);
        return 0;
    }

    /**
     * Delegates to UtilsSDM.getIsRooted.
     */
    @Override
    public boolean isRooted() {
        return UtilsSDM.getIsRooted();
    }

    /**
     * Updates the start bit and bit count of each PACS format whose bit format equals pacCount.
     * Codes: 31 for a null context or zero pacCount or length, 1 when start_pos is outside 0..30,
     * length is outside 1..30 or nothing matches, else 0. With pacCount 26, start 1 and length 16,
     * each matching format is updated; start 31 gives 1.
     */
    @Override
    public int setNF4PacProfile(Context context, int pacCount, int start_pos, int length) {
        gLogger.putt("SdmHandler.setNF4PacProfile.pacBitFormat: %d, startBit %d, bitCount %d\n", pacCount, start_pos, length);

        DeviceHandler dh = getDeviceHandler();
        if ((dh != null) && dh.isInit()) {
            int retCode;
            // Zero values are reported as 31 before the range checks run.
            if (context != null && pacCount != 0 && length != 0) {
                retCode = 1;
                // Negative start positions are rejected, and length must be at least 1.
                if (start_pos >= 0 && start_pos <= 30 && length >= 1 && length <= 30) {

                    PACSProfileEngine pacsProfileEngine = PACSProfileEngine.getInstance(context);
                    pacsProfileEngine.loadProfile();
                    ArrayList<BaseFormat> pacFormatArrayList = pacsProfileEngine.m_profile.getFormats();
                    if (pacFormatArrayList != null && pacFormatArrayList.size() > 0) {
                        for (BaseFormat format : pacFormatArrayList) {
                            if (format.getPacBitFormat() == pacCount) {
                                format.setBitCount(length);
                                format.setStartBit(start_pos);
                                // Saved after each match, so the profile file is written once per
                                // matching format.
                                pacsProfileEngine.saveProfile();
                                retCode = 0;
                            }
                        }
                    }

                }
            } else {
                retCode = 31;
            }

            gLogger.putt("SdmHandler.setNF4PacProfile.RetCode: %s\n", SdmError.getErrorString(retCode));
            return retCode;
        }
        return 23;
    }

    /**
     * Rewrites the whole credential-type profile: each format is set to 0, then to 1 if its type
     * is in tagTypes. Formats A and B with tagTypes [A] end as A=1 and B=0. A null or empty list
     * gives 31, and a profile without formats gives 1.
     */
    @Override
    public int setNF4TagTypes(Context context, List<String> tagTypes) {
        DeviceHandler dh = getDeviceHandler();
        if ((dh != null) && dh.isInit()) {
            int retCode;

            if (context != null && tagTypes != null && tagTypes.size() != 0) {
                Nf4CredTypeProfileEngine nf4CredentialsTypeProfileEngine = Nf4CredTypeProfileEngine.getInstance(context);
                nf4CredentialsTypeProfileEngine.loadProfile();
                ArrayList<Nf4CredTypeBaseFormat> typeFormatArrayList = nf4CredentialsTypeProfileEngine.profile.getFormats();
                retCode = 1;

                if (typeFormatArrayList != null && typeFormatArrayList.size() > 0) {
                    for (Nf4CredTypeBaseFormat format : typeFormatArrayList) {
                        // Reset first so types missing from tagTypes are switched off.
                        format.setValue(0);
                        for (String tagType : tagTypes) {
                            if (format.getType().equals(tagType)) {
                                format.setValue(1);
                            }
                        }
                    }
                    nf4CredentialsTypeProfileEngine.saveProfile();
                    retCode = 0;
                }
            } else {
                retCode = 31;
            }

            gLogger.putt("SdmHandler.setNF4TagTypes.RetCode: %s\n", SdmError.getErrorString(retCode));
            return retCode;
        }
        return 23;
    }

    /**
     * Passed as the DEX download callback; each result is forwarded unchanged to client callbacks.
     */
    public class DexCallbacks implements DEXDB9AuditDownloadHandler.DexCallback {
        @Override
        public void onDexDownloading(String addr, DexStatus status, String ota_addr, byte[] receivedBytes)  {
            callbacks.onDexDataResult(addr, status, ota_addr, receivedBytes);
        }
	}

}
