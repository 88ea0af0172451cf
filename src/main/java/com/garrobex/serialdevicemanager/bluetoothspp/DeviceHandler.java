/*
 * Connects the app to a bound BluetoothService. Outgoing requests are built as Messages whose
 * Bundle holds an "address" key, and they are passed to mBTServiceBinder.IncomingProc only while
 * bBounded is true. Service events come back through mDHInterface.BtCmdProcData, which looks the
 * device up in DeviceListSingleton and branches on msg.what. Scan data then goes through
 * parseDataFromDevice, internalDataProcessing and the scanModification filters before
 * CallbacksSender posts it. Connection states go through ParseBluetoothState and
 * ProcessConnectionState, which drive the MakeProgress dialogs, the retry timer, the per-device
 * timers and a switch between BLE and classic connection types. Call bindBluetoothService before
 * any request, and deinit to tear down. Retry counters, strCurrentAddrReconnect and the progress
 * texts are single fields shared by all devices, while the timers are stored on each device
 * through SioDeviceAccessorSpp.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.scanners.utils.NDEFMessageParser;
import com.garrobex.serialdevicemanager.SettingsFragment;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.BlueSnapSetup;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DexDownloader;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.NF4FACWizardActivity;
import com.garrobex.serialdevicemanager.settings.NF4PacWizardActivity;
import com.garrobex.serialdevicemanager.utilssio.DisableUserDataPostDialogActivity;
import com.garrobex.serialdevicemanager.utilssio.LimitedSizeQueue;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogActivityToStartSearchTagByOkTapSDM;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogSwitchToKeyboardMode;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogWithOpenSettingsActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garrobex.scanners.Constants;
import com.garrobex.serialdevicemanager.BuildInReaderSettingsFragment;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.DataConverter;
import java.lang.reflect.Method;
import java.util.Set;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import java.util.Calendar;
import java.util.List;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import java.util.AbstractList;
import com.garrobex.sioutils.RS4ContactlessConfig;
import java.util.AbstractCollection;

/**
 * Drives the connection progress dialogs, retry and auto-reconnect timers, bond events and
 * Bluetooth-type switching for the devices in DeviceListSingleton.
 * Drives the per-device timers (setup timeout, stream monitor, auto reconnect, first command) and
 * forwards write and command requests to the Bluetooth service as Messages carrying a Bundle.
 */
public class DeviceHandler {

    /**
     * Used for preferences, local broadcasts, binding and starting activities. Activities are
     * started through startActivityInUi, which adds FLAG_ACTIVITY_NEW_TASK, so this context does
     * not have to be an Activity.
     */
    Context context;
    final int CMD_DISCONNECT = 0;

    final int CMD_CONNECT = 1;

    final int CMD_UPDATE = 3;

    final int CMD_DISMISS = 4;

    final int CMD_BLUESNAP_SETUP = 5;

    /**
     * Shared CallbacksSender singleton. Every result, progress change and toast leaves this class
     * through it.
     */
    CallbacksSender callbacks;
    BlueSnapSetup mBSSetup;
    DeviceListSingleton devListSingl;
    SioDeviceAccessorSpp deviceAccessorSpp;
    /**
     * Counts FN presses from a scanner so that they alternate between hiding and showing the soft
     * keyboard. It is reset to 0 whenever connection status 3 arrives, so the first FN press after
     * a connect makes it 1, which is odd and hides the keyboard.
     */
    int keyboardShowCounter = 0;

    /**
     * Recent stacked-toast texts (message 14), so that several can be shown in one toast. It is
     * built with a limit of 4 and is emptied whenever a device reports connected state 3.
     */
    private final LimitedSizeQueue<String> toastQueue = new LimitedSizeQueue<>(4);


    /**
     * This gates every request sent to mBTServiceBinder.IncomingProc. Requests made while it is
     * false are not queued.
     * This is a boxed Boolean. The if (bBounded) checks unbox it, so it must be assigned before
     * any command method runs, or those checks throw NullPointerException.
     */
    Boolean bBounded = false;
    /**
     * Service object taken from the binder in onServiceConnected and cleared in
     * onServiceDisconnected. SendConnectDisconnectToBTservice, checkGenuine, setGenuineToScanner
     * and settingsOpened call it without checking bBounded, so the service must already be bound
     * when they run.
     */
    BluetoothService mBTServiceBinder;

    /**
     * Time in milliseconds of the last "Scanning is ignored when Writing Tag" toast.
     * internalDataProcessing compares against it so the toast appears at most once per window of
     * more than 4 whole seconds.
     */
    long m_lastignoretime = 0;
    /**
     * BLE connect and disconnect handler. doConnectDisconnect skips it when it is null, but
     * setAutoReConnect and setDelayBleBlock call it directly.
     */
    BleHandler bleHandler;

    /**
     * One retry timer shared by all devices. startReconecTimer replaces it and stopReconecTimer
     * cancels it, so at most one retry is pending at a time, for the address held in
     * strCurrentAddrReconnect.
     */
    TimerTask taskReconect = null;
    Timer timerReconnect = null;
    /**
     * This counter is incremented by each reconnect attempt, and goes back to 0 when a progress
     * times out, when the retries are given up and when the device connects.
     */
    int CountAttemptConnection = 0;
    /**
     * Five-minute timer started with the Bluetooth-stack warning. While timerBadStack is non-null,
     * TryToReconnectAfterFail does not show that warning again.
     */
    TimerTask taskBadStack = null;
    Timer timerBadStack = null;
    /**
     * This counter is cleared by the bad-stack timer, 5 minutes after that timer is started, and
     * also when the warning starts that timer, at a Bluetooth-type switch and when the device connects.
     */
    int CoutAttemmptToCheckBTstck = 0;
    /**
     * Address last passed through connectDisconnect or the retry timer. The progress timeout
     * reports a failure for this address, and ProcessConnectionState retries failures only for
     * this address. Auto-reconnect ticks leave it unchanged.
     */
    String strCurrentAddrReconnect = "";
    /**
     * Address of the last MakeProgress call. It is written inside the posted block on the main
     * thread, and CloseProgressConnBT hides the progress for this address.
     */
    String ProgressConnBTAddress = "";
    SdmHandler sdmHandler;
    /**
     * Set by setInitFinished and read by isInit. Nothing in this class clears it.
     */
    boolean bInitFinished = false;
    /**
     * Popup created by doShowScannerSetupHelp(device, true) and dismissed when that method is
     * called with false.
     */
    PopupWindow m_ConfigurePopup = null;
    /**
     * Gates the non-genuine warnings shown after connect, after setup and after a setup with no
     * response. It starts true and this class only reads it.
     */
    boolean bShowWarning = true;
    /**
     * Set from the ability_to_receive_scan_event broadcast. While it is true,
     * internalDataProcessing rebroadcasts each scan as scan_data_event instead of posting it, and
     * parseDataFromDevice logs it.
     */
    boolean isMonitorEPCOpened = false;
    /**
     * Set from the clone_id broadcast. While it is true, scans are rebroadcast with only their
     * text and are not posted.
     */
    boolean isCloneIdOpen;
    boolean bSound_on_scan = false;
    /**
     * Set true on connect (state 3) and by CloseProgressConnBT. It is cleared by every other state
     * at the end of ProcessConnectionState and when TryToReconnectAfterFail gives up. While it is
     * true, the next failure skips the retry timer.
     */
    boolean bWasConnected;
    /**
     * Text of the stacked toast. Because it is a field, the posted lambda reads the value it holds
     * when the lambda runs, which can already be a later message's text if two arrive before the
     * main thread gets to the first.
     */
    String msgResult = "";
    /**
     * One saved user-data posting format shared by all devices. disableUserDataPost fills it, and
     * enableUserDataPost restores it but does not clear it.
     */
    String lastUserDataFormat;
    /**
     * Index into the attached-device type list that setBlueSnapType reads.
     * doShowBLEAttachedToBlueSnapDeviceChoice sets it to 0 just before calling that method.
     */
    int select_type_attached_bluesnap = 0;
    /**
     * Title and message of the last progress dialog, shared by all devices. The dismiss state (4)
     * and the text-update state (3) of MakeProgress send them again through ProgressMessage.
     */
    String TitleProgress = "";
    String MessageProgress = "";
    /**
     * Scan text that is treated as a heartbeat, not as data. loadPreferences reads it with default
     * "", so it is non-null once the constructor has run.
     */
    String HeartbeatTag;
    /**
     * Set by deinit. From then on BtCmdProcData drops every message except 100.
     */
    boolean bProcDeinit;
    /**
     * Handles the four local broadcast actions registered in the constructor. Each intent has one
     * action, so only one of the independent if blocks matches.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ability_to_receive_scan_event".equals(action)) {
                isMonitorEPCOpened = intent.getBooleanExtra("is_can_receive", false);
                int mode = intent.getIntExtra("mode", 0);
                String devAddr = intent.getStringExtra("address");
                SdmHandler.gLogger.putt("DeviceHandler.mMessageReceiver MonitorEPCActivity opened = %b Mode=%d\n", isMonitorEPCOpened, mode);
                // Only closing the monitor in mode 1 reloads preferences, which refreshes
                // HeartbeatTag and bSound_on_scan. The device lookup that follows only feeds a log
                // line.
                if ((!isMonitorEPCOpened) && (mode == 1)) {
                    loadPreferences();
                    SioDevice dev = devListSingl.getDevice(devAddr);
                    if (dev != null) {
                        SdmHandler.gLogger.putt("DeviceHandler.mMessageReceiver MonitorEPCActivity:[%s] %s\n", devAddr, HeartbeatTag);
                    }
                }
            }
            // Cloning suspends user-data posting on that device and ending it restores the saved
            // format. With no address extra neither happens, but isCloneIdOpen is still updated.
            if ("clone_id_ability_to_receive_scan_event".equals(action)) {
                isCloneIdOpen = intent.getBooleanExtra("is_clone_ndef_receive", false);
                String devAddr = intent.getStringExtra("address");
                if (devAddr != null) {
                    if (isCloneIdOpen) {
                        disableUserDataPost(devAddr);
                    }
                    else {
                        enableUserDataPost(devAddr);
                    }
                }
            }
            // Missing extras default to -1. ProcessKeyEvent only logs the result of the trigger
            // check.
            if ("accessibility_service_event".equals(action)) {
                int key_code = intent.getIntExtra("key_code", -1);
                int key_action = intent.getIntExtra("key_action", -1);
                ProcessKeyEvent(key_code, key_action);
            }
            // cmode defaults to 0 when absent and is sent unchanged as arg2 of message 1145.
            if ("write_epc_cmode_cmd".equals(action)) {
                String devAddr = intent.getStringExtra("address");
                int cmode = intent.getIntExtra("cmode", 0);
                sendConstantReadLocal(devAddr, cmode);
            }
        }
    };

    /**
     * Must run on a thread that has a Looper, because both Handlers are created with new
     * Handler(), which binds them to the current thread. It caches the singletons, registers
     * mMessageReceiver with LocalBroadcastManager (undone in deinit) and loads the heartbeat and
     * sound preferences. The service is not bound until bindBluetoothService is called.
     */
    public DeviceHandler(Context ctx, BleHandler handler) {
        context = ctx;
        bleHandler = handler;
        bProcDeinit = false;
        callbacks = CallbacksSender.getInstance();
        devListSingl = DeviceListSingleton.getInstance();
        mBSSetup = SdmSingleton.getInstance().getBSSutupClass();
        deviceAccessorSpp = SioDeviceAccessorSpp.getDevice();
        sdmHandler = SdmSingleton.getInstance();
        handlerStartCofig = new Handler();
        mHandlerCloseProgress = new Handler();

        IntentFilter filter = new IntentFilter("ability_to_receive_scan_event");
        filter.addAction("accessibility_service_event");
        filter.addAction("write_epc_cmode_cmd");
        filter.addAction("clone_id_ability_to_receive_scan_event");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(mMessageReceiver, filter);
        loadPreferences();
    }

    /**
     * Callback object installed in the service by onServiceConnected. The service calls
     * BtCmdProcData with a Message whose Bundle carries "address", and calls BtCmdProcDataObj for
     * payloads that are objects.
     */
    public BtServiceCmdHandlerInterface mDHInterface = new BtServiceCmdHandlerInterface() {

        // Handles one service message by its msg.what code. Message 100 is accepted even after
        // deinit; every other code is dropped once bProcDeinit is set. Toasts, dialogs and
        // SettingsFragment calls are posted to the main Looper. Values used inside those lambdas
        // are copied into final locals first, because Java lambdas only capture effectively final
        // variables.
        @Override
        public void BtCmdProcData(Message msg) {
            SioDevice dev;
            String strDevAddr;
            int scannerType;
            boolean bBLE;
            LeDevice ledev;

            Bundle data = msg.getData();
            strDevAddr = data.getString("address");
            dev = devListSingl.getDevice(strDevAddr);
            // 100 is the same code onServiceConnected sends to the service. Here it is only
            // logged.
            if (msg.what == 100) { // MSG_REGISTER_CLIENT
                SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_REGISTER_CLIENT\n");
                return;
            }
            // After deinit, status and data messages are ignored too, so no timer, dialog or
            // callback starts during teardown.
            if (bProcDeinit) {
                SdmHandler.gLogger.putt("=============== DeviceHandler.HandleMessage: bProcDeinit! (msg.what:%d) ==============\n", msg.what);
                return;
            }
            // built-in data, wait connection and LLRP status may arrive for devices not in the list yet
            if (
                    (dev == null) &&
                            msg.what != 312 &&
                            msg.what != 133 &&
                            msg.what != 11113

            ) {
                // For any other code, an unknown address stops here. ParseBluetoothState with an
                // unlisted device only calls MakeProgress(addr, 4), which dismisses a progress
                // dialog left open for it.
                SdmHandler.gLogger.putt("!!!!!DeviceHandler. Device %s not found in list !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n", strDevAddr);
                ParseBluetoothState(strDevAddr, 0);
                return;
            }
            switch (msg.what) {
                // Firmware text is reported and also stored as reader info, so a later message 12
                // with arg2 1 can replace it.
                case 111: // MSG_GET_FW_RESP
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_FW_RESP\n");
                    String scannerFw = data.getString("string");
                    SdmHandler.gLogger.putt("scanner FW: %s\n", scannerFw);
                    callbacks.ResponseFW(strDevAddr, scannerFw);
                    SdmHandler.gLogger.putt("setReaderInfo: %s\n", scannerFw);
                    dev.setReaderInfo(scannerFw);
                    break;
                case 119: // MSG_GET_TOKEN_RESP
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_TOKEN_RESP\n");
                    String scannerToken = data.getString("string");
                    SdmHandler.gLogger.putt("scanner token: %s\n", scannerToken);
                    deviceAccessorSpp.setSecureToken(dev, scannerToken);
                    break;
                case 109: // MSG_GET_SN_RESP
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_SN_RESP\n");
                    String scannerSN = data.getString("string");
                    SdmHandler.gLogger.putt("scanner SN: %s\n", scannerSN);
                    devListSingl.setSN(strDevAddr, scannerSN);
                    callbacks.ResponseSN(strDevAddr, scannerSN);
                    callbacks.sendUpdateDeviceList(strDevAddr);
                    break;
                case 133: // MSG_WAIT_CONNECTION
                    Object[] args3 = new Object[4];
                    args3[0] = strDevAddr;
                    String name = data.getString("string");
                    args3[1] = name;
                    args3[2] = msg.arg1;
                    args3[3] = BluetoothThread.getStateName(msg.arg1);
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_WAIT_CONNECTION:\nAddress:%s Name:%s state:%d [%s]\n", args3);
                    // Only state 3 registers the incoming device: it is added, or its main values
                    // updated if already listed. This must happen before ParseBluetoothState,
                    // which ignores addresses not in the list. Other states are only logged.
                    if (msg.arg1 == 3) {
                        SioDevice spdev = new SioDevice(name,  strDevAddr, "", 1, -1, false, -1);

                        if (devListSingl.getDevice(strDevAddr) != null) {
                            devListSingl.updateDeviceMainValue(spdev);
                        } else {
                            devListSingl.addDevice(spdev);
                        }
                        ParseBluetoothState(strDevAddr, msg.arg1);
                        callbacks.onConnectionStatus(strDevAddr, msg.arg1);
                    }
                    break;
                // dev is non-null here, because 207 is not one of the codes allowed for unknown
                // devices. The working mode is set on the device's ScannerParams object and then
                // saved through UpdateScannerParameters.
                case 207: // MSG_SCANNER_MODE
                    Object[] args4 = new Object[2];
                    args4[0] = strDevAddr;
                    String scannerMode = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_SCANNER_MODE: %s\n", scannerMode);
                    ScannerParams pars = dev.getScannerParams();
                    pars.scanner_working_mode = scannerMode;
                    args4[1] = scannerMode;
                    SdmHandler.gLogger.putt("DeviceHandler.UpdateScannerParameters[%s]: scanner_working_mode=%s\n", args4);
                    devListSingl.UpdateScannerParameters(strDevAddr, pars);
                    break;
                case 134: // MSG_FBTA
                    SdmHandler.gLogger.putt("Handler.HandleMessage: MSG_FBTA\n");
                    break;
                // arg1 carries the result and the optional "message" extra falls back to "".
                // finalCheckMessage exists because the lambda cannot capture the reassigned
                // checkMessage.
                case 130: { // MSG_WRITE_USERDATA_RESP_WITH_READ_CHECK
                    int checkResult = msg.arg1;
                    String checkMessage = data.getString("message");
                    if (checkMessage == null) {
                        checkMessage = "";
                    }
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP_WITH_READ_CHECK: %d (%s)\n", checkResult, checkMessage);
                    String finalCheckMessage = checkMessage;
                    new Handler(Looper.getMainLooper()).post(() -> SettingsFragment.showWriteResult(strDevAddr, msg.what, checkResult, finalCheckMessage));
                    callbacks.onWriteUserDataWithReadCheckResponse(strDevAddr, checkResult);
                }
                break;
                // Same handling as 130 for the plain write response: arg1 is the result, the
                // message defaults to "", and the result goes both to SettingsFragment and to the
                // callback.
                case 129: { // MSG_WRITE_USERDATA_RESP
                    int udResult = msg.arg1;
                    String udMessage = data.getString("message");
                    if (udMessage == null) {
                        udMessage = "";
                    }
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP: %d (%s)\n", udResult, udMessage);
                    String finalUdMessage = udMessage;
                    new Handler(Looper.getMainLooper()).post(() -> SettingsFragment.showWriteResult(strDevAddr, msg.what, udResult, finalUdMessage));
                    callbacks.onWriteUserDataResponce(strDevAddr, udResult);
                }
                break;
                case 175: // MSG_WRITE_UD_PROGRESS_START
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_UD_PROGRESS_START\n");
                    break;
                case 176: // MSG_WRITE_UD_PROGRESS_STOP
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_UD_PROGRESS_STOP\n");
                    break;
                // Clearing the tag id and the scanner-option flag ends the tag-write state that
                // internalDataProcessing checks first, so scans are posted normally again.
                case 159: // MESSAGE_CLEAR_TAG_ID
                    SdmHandler.gLogger.putt("Handler.HandleMessage: MESSAGE_CLEAR_TAG_ID\n");
                    deviceAccessorSpp.setTagID(dev, null);
                    deviceAccessorSpp.setScannerOptionOpened(dev, false);
                    break;
                case 158: // MESSAGE_WRITE_EPC_RETURN
                    SdmHandler.gLogger.putt("Handler.HandleMessage: MESSAGE_WRITE_EPC_RETURN\n");
                    break;
                // Setup finished. The setup timer is cancelled before it can call stopSetup and
                // disconnect, and progress type 3 opened by setScannerSettings is closed.
                case 156: // MSG_SCANNER_SETUP_DONE
                    SdmHandler.gLogger.putt("Handler.HandleMessage: MSG_SCANNER_SETUP_DONE: %s\n", dev.getDeviceName());
                    stopSetupTimer(dev.getDeviceAddr());
                    deviceAccessorSpp.setSetupDone(dev);
                    callbacks.onScannerSetupDone(dev.getDeviceAddr(), dev.getDeviceName());
                    callbacks.HideProgress(strDevAddr, 3);
                    callbacks.ProgressMessage(strDevAddr, 3, 2, "", "");
                    bBLE = dev.getDeviceType() == 2;
                    final int detectedType = ScannerHandler.detectScannerType(dev.getDeviceName(), bBLE, dev.getBleServiceType());
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // The setup-done toast appears for every detected type except 0. For type
                        // 1 the genuine warning is shown as well; showGenuineWarning checks that
                        // type only when the device reports setup done.
                        if (detectedType != 0 ||
                                detectedType == 30 ||
                                detectedType == 15 ||
                                detectedType == 28 ||
                                detectedType == 9 ||
                                detectedType == 100 ||
                                detectedType == 29) {
                            String mess = String.format("Scanner %s setup done.", dev.getDeviceName());
                            ToastSdm.toastInfo(context, "", mess, Toast.LENGTH_SHORT);
                        }
                        if (bShowWarning && detectedType == 1) {
                            showGenuineWarning(dev);
                        }
                    });
                    break;
                // Reads the BLE characteristic named by the "string" extra. Nothing happens if the
                // device has no LeDevice.
                case 205: // MESSAGE_READ_CHARACTERISTIC
                    String key = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_READ_CHARACTERISTIC: %s\n", key);
                    ledev = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(strDevAddr));
                    if (ledev != null) {
                        int res = ledev.readCharacteristic(strDevAddr, key);
                        SdmHandler.gLogger.putt("DeviceHandler.readCharacteristic. Result: %d\n", res);
                    }
                    break;
                // arg1 goes into the second argument of writeData, the same slot doSendCommand
                // fills with bytesCount.
                case 143: // MESSAGE_SEND_BLE_DATA
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_BLE_DATA\n");
                    byte[] data_to_send = data.getByteArray("data");
                    ledev = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(strDevAddr));
                    if (ledev != null) {
                        ledev.writeData(data_to_send, msg.arg1);
                    }
                    break;
                case 184: // MESSAGE_SEND_TRIMBLE_DATA
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_TRIMBLE_DATA\n");
                    byte[] trimble_data_to_send = data.getByteArray("data");
                    sdmHandler.writeTrimble(strDevAddr, trimble_data_to_send);
                    break;
                // The level arrives in arg2; the "string" extra is only logged. onBatteryLevel
                // decides whether the level is stored and whether a low-battery notice fires.
                case 125: // MSG_GET_BAT_LVL_RESP
                    Object[] msgarg = new Object[2];
                    msgarg[0] = data.getString("string");
                    int batteryLevel = msg.arg2;
                    boolean show_batt = dev.getScannerParams().show_batt;
                    msgarg[1] = show_batt;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_BAT_LVL_RESP: %s (show_batt=%B)\n", msgarg);
                    onBatteryLevel(strDevAddr, batteryLevel);
                    break;
                // The type is detected with the BLE flag forced to true, whatever the real device
                // type. Type 24 gets the result as a write_epc_result broadcast; every other type
                // gets it through SettingsFragment on the main thread.
                case 127: // MSG_WRITE_EPC_RESP
                    int writeResult = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_EPC_RESP: %d\n", writeResult);
                    callbacks.onWriteEpcResponce(strDevAddr, writeResult);
                    int type = ScannerHandler.detectScannerType(dev.getDeviceName(), true, dev.getBleServiceType());
                    if (type == 24) {
                        Intent resultIntent = new Intent("write_epc_result");
                        resultIntent.putExtra("device_address", strDevAddr);
                        resultIntent.putExtra("writeresult", writeResult);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                    } else {
                        String messageToSettingsFragment = data.getString("message");
                        if (messageToSettingsFragment == null) {
                            messageToSettingsFragment = "";
                        }
                        String finalMessageToSettingsFragment = messageToSettingsFragment;
                        new Handler(Looper.getMainLooper()).post(() -> SettingsFragment.showWriteResult(strDevAddr, msg.what, writeResult, finalMessageToSettingsFragment));
                    }
                    break;
                // Bytes are forwarded only to a connected device (state 3), and arg1 becomes
                // bytesCount in doSendCommand.
                case 103: // MSG_SEND_DATA
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_SEND_DATA\n");
                    if (!(dev.getDeviceState() == 3)) {
                        SdmHandler.gLogger.putt("Scanner %s not connected. command ignored\n", strDevAddr);
                    } else {
                        byte[] bytes = data.getByteArray("string");
                        doSendCommand(strDevAddr, bytes, msg.arg1);
                    }
                    break;
                case 41: // MESSAGE_BATCH
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_BATCH\n");
                    break;
                // Scan-data codes. 312 and 412 mark built-in reader data, and 412 also carries an
                // "epc" extra used for the filter-table check. 312 may arrive for an unlisted
                // address, but parseDataFromDevice then returns at once.
                case 112:
                case 115:
                case 312:
                case 412:
                    parseDataFromDevice(msg);
                    break;
                case 123: // MESSAGE_BAD_DATA_FORMAT
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_BAD_DATA_FORMAT\n");
                    callbacks.onError(strDevAddr, 28, SdmError.getErrorString(28));
                    break;
                // Reported mode mapping before it is passed on: 1 becomes 0, 3 becomes 1, and any
                // other value becomes -1.
                case 211: // MESSAGE_TRUCONNECT_MODE
                    int tmode = msg.arg1;
                    int tru_mode = -1;
                    if (tmode == 1) tru_mode = 0;
                    else if (tmode == 3) tru_mode = 1;

                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_TRUCONNECT_MODE: %d -> %d\n", tmode, tru_mode);
                    callbacks.sendTruconnectMode(strDevAddr, tru_mode);
                    break;
                // Codes 180 and 181 require the device to have an LeDevice, since the result of
                // getBleDevice is used without a null check.
                case 180: // MESSAGE_SET_TRUCONNECT_MODE
                    int set_mode = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MESSAGE_SET_TRUCONNECT_MODE: tru_mode:%d\n", set_mode);
                    ledev = deviceAccessorSpp.getBleDevice(dev);
                    ledev.writeMode(set_mode);
                    break;
                case 181: // MESSAGE_GET_TRUCONNECT_MODE
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MESSAGE_GET_TRUCONNECT_MODE\n");
                    ledev = deviceAccessorSpp.getBleDevice(dev);
                    ledev.readMode();
                    break;
                // The dialog activity is started on the main thread with the text under
                // "dialog_message".
                case 161: // confirmation dialog
                    String dmessage1 = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:conformation message: %s\n", dmessage1);
                    Intent mesIntent = new Intent(context, MessageDialogActivitySDM.class);
                    mesIntent.putExtra("dialog_message", dmessage1);
                    startActivityInUi(context, mesIntent);
                    break;
                // Opens progress type 1 with an empty title; message 117 closes the same type.
                case 116: // MSG_PROGRESS_START
                    String mess = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_PROGRESS_START: %s\n", mess);
                    callbacks.ShowProgress(strDevAddr, 1, "", mess);
                    break;
                case 117: // MSG_PROGRESS_STOP
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_PROGRESS_STOP\n");
                    callbacks.HideProgress(strDevAddr, 1);
                    break;
                // 162 goes through sdmHandler.disconnect, while 1162 uses
                // sdmHandler.disconnectLost.
                case 162: {
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:disconnect from device\n");
                    sdmHandler.disconnect(strDevAddr);
                }
                break;
                case 1162: {
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:disconnect from device and autoreconnect next\n");
                    sdmHandler.disconnectLost(strDevAddr);
                }
                break;
                // The hash is stored as the BLE name even when it is null, but only a non-null
                // hash is pushed to the service and the UI.
                case 118: // MSG_DEVICE_HASH
                    String hash = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:SioCommands.MSG_DEVICE_HASH: %s\n", hash);
                    devListSingl.updateBleName(strDevAddr, hash);
                    if (hash != null) {
                        setBleName(strDevAddr, hash);
                        callbacks.sendUpdateBleName(strDevAddr, hash);
                    }
                    break;
                case 171: // MESSAGE_SEND_LOG
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_LOG\n");
                    callbacks.onSendLogMessage();
                    break;
                // The scanner never answered the setup. Failure is reported and progress type 3
                // closed as in stopSetup, but without disconnecting. showGenuineWarning applies
                // its own setup-done condition for type 1.
                case 170: // MESSAGE_SDM_SCANNER_NO_RESPONSE
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SDM_SCANNER_NO_RESPONSE: %s\n", strDevAddr);
                    callbacks.onScannerSetupFailed(dev.getDeviceAddr(), dev.getDeviceName());
                    callbacks.HideProgress(strDevAddr, 3);
                    callbacks.ProgressMessage(strDevAddr, 3, 2, "", "");
                    bBLE = dev.getDeviceType() == 2;
                    scannerType = ScannerHandler.detectScannerType(dev.getDeviceName(), bBLE, dev.getBleServiceType());
                    if (bShowWarning && scannerType == 1) {
                        showGenuineWarning(dev);
                    }
                    break;
                // The constant-read result goes back to whoever sent write_epc_cmode_cmd, as a
                // write_epc_cmode_cmd_response broadcast with the address and result.
                case 203: // MESSAGE_SDM_CMODE_RESPONSE
                    int cmodeResult = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SDM_CMODE_RESPONSE: %d\n", cmodeResult);
                    Intent resultIntent = new Intent("write_epc_cmode_cmd_response");
                    resultIntent.putExtra("device_address", strDevAddr);
                    resultIntent.putExtra("cmode_result", cmodeResult);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                    break;
                // The setup timer is cancelled first, so it cannot fail the setup and disconnect
                // while the keyboard-mode dialog is open.
                case 215: // MESSAGE_SDM_DIALOG_MESSAGE_KEYBOARD_MODE
                    String mes = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.MESSAGE_SDM_DIALOG_MESSAGE_KEYBOARD_MODE :message: %s\n", mes);
                    Intent messageIntent = new Intent(context, MessageDialogSwitchToKeyboardMode.class);
                    messageIntent.putExtra("dialog_message", mes);
                    messageIntent.putExtra("address", strDevAddr);
                    stopSetupTimer(strDevAddr);
                    callbacks.HideProgress(strDevAddr, 3);
                    CallbacksSender.getInstance().ProgressMessage(strDevAddr, 3, 2, "", "");
                    startActivityInUi(context, messageIntent);
                    break;
                // shortMess must be non-null, because contains is called on it. Besides the toast,
                // the setup-done text dismisses the connection progress and disconnects the
                // device.
                case 13: { // short toast
                    String shortMess = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:short toast message: %s\n", shortMess);
                    final String deviceMask = dev != null ? String.format("Device: %s", dev.getDeviceName()) : "";
                    new Handler(Looper.getMainLooper()).post(() -> ToastSdm.toastInfo(context.getApplicationContext(), deviceMask, shortMess, Toast.LENGTH_SHORT));
                    if (shortMess.contains("BlueSnap setup done")) {
                        MakeProgress(strDevAddr, 4, "");
                        sdmHandler.disconnect(strDevAddr);
                    }
                }
                break;
                // mess1 must be non-null. The setup-done text here only dismisses the progress;
                // unlike message 13 it does not disconnect.
                case 12: { // toast
                    final String mess1 = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:toast message: %s\n", mess1);
                    if (mess1.contains("BlueSnap setup done")) {
                        MakeProgress(strDevAddr, 4, "");
                    }
                    // With arg2 1, reader info is taken from "Model:" onward, e.g. "Reader Model:
                    // X" gives "Model: X". Otherwise the whole text is stored when the other
                    // marker appears. A marker at index 0 is not used, because both tests require
                    // an index above 0. With arg2 2 the whole text is stored and the
                    // genuine-disconnect path replaces the toast.
                    if (msg.arg2 == 1) {
                        int finds = mess1.indexOf("Model:");
                        int find_nf4 = mess1.indexOf("TWN4");
                        if (finds > 0) {
                            String modelInfo = mess1.substring(finds);
                            SdmHandler.gLogger.putt("setReaderInfo: %s\n", modelInfo);
                            dev.setReaderInfo(modelInfo);
                        }
                        else if (find_nf4 > 0) {
                            SdmHandler.gLogger.putt("setReaderInfoNF4: %s\n", mess1);
                            dev.setReaderInfo(mess1);
                        }
                    }
                    else if (msg.arg2 == 2) {
                        SdmHandler.gLogger.putt("setReaderInfo(PosiTector): %s\n", mess1);
                        dev.setReaderInfo(mess1);
                        showGenuineDisconnectDialog(dev.getDeviceAddr(), dev.getDeviceName(), mess1);
                        return;
                    }
                    final String deviceMaskString = dev != null ? String.format("Device: %s", dev.getDeviceName()) : "";
                    new Handler(Looper.getMainLooper()).post(() -> ToastSdm.toastInfo(context.getApplicationContext(), deviceMaskString, mess1, Toast.LENGTH_SHORT));
                }
                break;
                // Stacked toast. Each text is queued with a trailing newline and all queued texts
                // are shown together in one toast.
                case 14: // MESSAGE_STACK_TOAST
                    final String mess1 = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_STACK_TOAST %s\n", mess1);
                    toastQueue.add(mess1 + "\n");
                    String[] st;
                    // With five or more queued, st gets "..." at index 0 followed by the first
                    // five entries. Otherwise it is a plain copy of the queue.
                    if (toastQueue.size() >= 5) {
                        String[] tmps = toastQueue.toArray(new String[toastQueue.size()]);
                        st = new String[5 + 1];

                        st[0] = "...";
                        System.arraycopy(tmps, 0, st, 1, 5);
                    } else {
                        st = toastQueue.toArray(new String[toastQueue.size()]);
                    }

                    msgResult = "";

                    // Joins in reverse array order: a queue holding "a\n" then "b\n" gives
                    // "b\na\n". In the long form "..." sits at index 0, so it is printed last.
                    for (int k = st.length; k > 0; k--)
                        msgResult += st[k - 1];

                    String deviceMaskString = dev != null ? String.format("Device: %s", dev.getDeviceName()) : "";
                    new Handler(Looper.getMainLooper()).post(() -> ToastSdm.toastInfo(context.getApplicationContext(), deviceMaskString, msgResult, Toast.LENGTH_SHORT));
                    if (mess1.contains("BlueSnap setup done")) {
                        MakeProgress(strDevAddr, 4, "");
                    }
                    break;
                // arg1 is passed on as the tag-arrived value; the UI update runs on the main
                // thread.
                case 166: // MSG_TAG_ARRIVED
                    final int avalid = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_TAG_ARRIVED: %d\n", avalid);
                    new Handler(Looper.getMainLooper()).post(() -> SettingsFragment.showTagArrived(strDevAddr, msg.what, avalid));
                    break;
                // This dialog receives the address under "Address", while the other dialogs here
                // use "address".
                case 206: // MESSAGE_SDM_DIALOG_MESSAGE_WITH_OPEN_SETTINGS
                    String dmessage2 = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SDM_DIALOG_MESSAGE_WITH_OPEN_SETTINGS: %s\n", dmessage2);
                    Intent mesIntent2 = new Intent(context, MessageDialogWithOpenSettingsActivitySDM.class);
                    mesIntent2.putExtra("dialog_message", dmessage2);
                    mesIntent2.putExtra("Address", strDevAddr);
                    startActivityInUi(context, mesIntent2);
                    break;
                case 204: // MESSAGE_SDM_DIALOG_MESSAGE_TO_START_SEARCH_TAP_OK
                    String searchmessage = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.MESSAGE_SDM_DIALOG_MESSAGE_TO_START_SEARCH_TAP_OK :conformation message: %s\n", searchmessage);
                    Intent messageIntent1 = new Intent(context, MessageDialogActivityToStartSearchTagByOkTapSDM.class);
                    messageIntent1.putExtra("dialog_message", searchmessage);
                    messageIntent1.putExtra("address", strDevAddr);
                    startActivityInUi(context, messageIntent1);
                    break;
                case 169: // disable user data post dialog
                    String dmessage4 = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:disable User Data post: %s\n", dmessage4);
                    Intent mesIntent4 = new Intent(context, DisableUserDataPostDialogActivity.class);
                    mesIntent4.putExtra("dialog_message", dmessage4);
                    mesIntent4.putExtra("address", strDevAddr);
                    startActivityInUi(context, mesIntent4);
                    break;
                // Runs only when the dialog is active and UI is shown. The dialog activity is
                // started again with is_finish. The SINGLE_TOP flag from startActivityInUi lets an
                // instance already on top of the task receive that intent instead of a new
                // instance being created.
                case 167: // close confirmation dialog
                    if (MessageDialogActivitySDM.isActive && SdmHandler.isShowUI) {
                        SdmHandler.gLogger.putt("DeviceHandler.HandleMessage: close conformation dialog\n");
                        Intent mesdlg = new Intent(context, MessageDialogActivitySDM.class);
                        mesdlg.putExtra("is_finish", true);
                        startActivityInUi(context, mesdlg);
                        Log.d("RS4", "MessageDialogActivitySDM MESSAGE_SDM_CLOSE_DIALOG_MESSAGE finish\n");
                    }
                    break;
                case 150: // MSG_LOCK_TAG_RESP
                    int lock_tag_result = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_LOCK_TAG_RESP: %d\n", lock_tag_result);
                    new Handler(Looper.getMainLooper()).post(() -> SettingsFragment.showLockTagResult(lock_tag_result));
                    break;
                // Start and action bytes are saved only when one of them differs from the stored
                // values, so repeated identical reports do not rewrite the parameters.
                case 154: { // start/action byte of the scanner
                    int start_byte = data.getInt("start_byte");
                    int action_byte = data.getInt("action_byte");
                    ScannerParams scannerPars = dev.getScannerParams();
                    if ((scannerPars.iStartByte != start_byte) || (scannerPars.iActionByte != action_byte)) {
                        scannerPars.iStartByte = start_byte;
                        scannerPars.iActionByte = action_byte;
                        SdmHandler.gLogger.putt("DeviceHandler.UpdateScannerParameters[%s]: start_byte=%d action_byte=%d\n", strDevAddr, start_byte, action_byte);
                        devListSingl.UpdateScannerParameters(strDevAddr, scannerPars);
                    }
                }
                break;
                case 174: // MSG_READ_USERDATA_RESP
                    int read_state = msg.arg1;
                    String udata = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_READ_USERDATA_RESP: %d\n", read_state);
                    callbacks.onReadUserDataResponce(strDevAddr, read_state, udata);
                    break;
                // The AFI write result goes out twice: to the callback and as a write_afi_result
                // broadcast carrying the address and result.
                case 210: // MSG_WRITE_AFI_RESP
                    int write_state = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_AFI_RESP: %d\n", write_state);
                    callbacks.onWriteAfiResponce(strDevAddr, write_state);
                    Intent resAfiIntent = new Intent("write_afi_result");
                    resAfiIntent.putExtra("device_address", strDevAddr);
                    resAfiIntent.putExtra("writeresult", write_state);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(resAfiIntent);
                    break;
                // Plays the tag-present sound only when it is enabled and the file name is
                // non-empty. strSoundOnScanPresent must be non-null for the first length check.
                case 172: // MESSAGE_TAG_PRESENT_EVENT
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_TAG_PRESENT_EVENT\n");
                    if (devListSingl.getCommonParams().bSound_on_scan_present &&
                            devListSingl.getCommonParams().strSoundOnScanPresent.length() > 0) {
                        String fileName = devListSingl.getCommonParams().strSoundOnScanPresent;
                        if (fileName != null && fileName.length() > 0) {
                            UtilsSDM.doPlaysound(context, fileName, false);
                        }
                    }
                    break;
                // A repeated state is logged as such but is still processed fully again.
                case 113: // MSG_CONNECTION_STATUS
                    int state = msg.arg1;
                    Object[] mess2 = new Object[2];
                    mess2[0] = state;
                    mess2[1] = BluetoothThread.getStateName(state);
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: state:%d [%s]\n", mess2);
                    if (dev != null) {
                        if (dev.getDeviceState() == state) {
                            SdmHandler.gLogger.putt("--- DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: The same state. !!!--------------------\n");
                        }
                        ParseBluetoothState(strDevAddr, state);
                        callbacks.onConnectionStatus(strDevAddr, state);
                        // On connect the FN keyboard counter restarts and the stacked-toast queue
                        // is emptied.
                        if (state == 3) {
                            keyboardShowCounter = 0;
                            clearMSGStackIfDeviceConnected();
                        }
                        // States 4 and 0 raise the out-of-range notification, with its sound and
                        // vibration preferences, when bOutOfRangeAlarm is on.
                        if ((state == 4 || state == 0) &&
                                devListSingl.getCommonParams().bOutOfRangeAlarm) {
                            String messG = "Device " + dev.getDeviceName() + " is out of range";
                            sdmHandler.showAutoDismissNotification("Device manager",
                                    messG,
                                    devListSingl.getCommonParams().bSoundOnOutOfRange,
                                    devListSingl.getCommonParams().strSoundOnOutOfRange,
                                    devListSingl.getCommonParams().bOutOfRangeAlarmVibrate,
                                    "SDM_Channel_out_of_range");
                        }
                    }
                    break;
                // LLRP status, which may arrive for an unlisted address. Only states 3 and 5 are
                // handled; other states do nothing.
                case 11113: { // MSG_CONNECTION_STATUS_LLRP
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_CONNECTION_STATUS_LLRP. State: %d\n", msg.arg1);
                    switch (msg.arg1) {
                        case 3:
                            // State 3 creates the device from SioLLRP's last alias, loading the
                            // LLRP parameters first, or marks the listed one active. It then
                            // applies thresholds and saves parameters. The device must be in the
                            // list before ParseBluetoothState, which ignores unknown addresses.
                            SioDevice lllrpDev = devListSingl.getDevice(strDevAddr);
                            if (dev == null) {
                                lllrpDev = new SioDevice(SioLLRP.getInstance().lastLllrpAlias, strDevAddr, "", 5, -1, false, -1);
                                SioLLRP.getInstance().loadLlrpParams();
                                deviceAccessorSpp.setActive(lllrpDev, true);
                                devListSingl.addDevice(lllrpDev);
                            } else {
                                deviceAccessorSpp.setActive(lllrpDev, true);
                                devListSingl.updateDeviceMainValue(lllrpDev);
                            }

                            SioLLRP.getInstance().setThresholds(strDevAddr);
                            SioLLRP.getInstance().saveLlrpParams();
                            ParseBluetoothState(strDevAddr, msg.arg1);
                            callbacks.onConnectionStatus(strDevAddr, msg.arg1);
                            callbacks.onScannerSetupStart(lllrpDev.getDeviceAddr(), lllrpDev.getDeviceName());
                            break;
                        // State 5 shows progress type 3, titled "Configuration" or "Config
                        // <name>", with the service's message or "".
                        case 5: {
                            String messConn = data.getString("message");
                            if (messConn == null) messConn = "";
                            String dname = "Configuration";
                            if (dev != null)
                                dname = String.format("Config %s", dev.getDeviceName());
                            callbacks.ShowProgress(strDevAddr, 3, dname, messConn);
                            callbacks.ProgressMessage(strDevAddr, 3, 0, dname, messConn);
                        }
                        break;
                    }
                }
                break;
                // Raw PAC data is rebroadcast as raw_pac_data_event only while a wizard is
                // visible. For the first wizard this happens even when the string is null; for the
                // second only a non-null string is sent.
                case 183: // MSG_NF4_RAW_PAC
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_NF4_RAW_PAC\n");
                    Object[] argss = new Object[1];
                    String result2 = data.getString("string");
                    String rawPacHexString = result2;
                    argss[0] = result2;
                    SdmHandler.gLogger.putt("rawPacHexString : %s\n", argss);
                    if (NF4PacWizardActivity.isVisible() || (NF4FACWizardActivity.isVisible() && rawPacHexString != null)) {
                        SdmHandler.gLogger.putt("Scanning is ignored when raw pac\n");
                        Intent resultIntents = new Intent("raw_pac_data_event");
                        resultIntents.putExtra("raw_pac", rawPacHexString);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntents);
                    }
                    break;
                // Passes the pushed variable name and value to the callback unchanged, keyed by
                // device address.
                case 201: { // MgapPushVariable

                    String mgap_name = data.getString("mgap_name");
                    String mgap_value = data.getString("mgap_value");

                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MgapPushVariable: [%s] mgap_name=%s mgap_value=%s\n", strDevAddr,mgap_name,mgap_value);
                    callbacks.MgapPushVariable(strDevAddr, mgap_name, mgap_value);
                    break;
                }
                default:
                    break;

            }

        }

        // weigh scales (scanner type 39) may be set to drop "unstable" readings
        private boolean checkUnstableWeighScalesScanner(String sdata, ScannerHandler scanner, SioDevice dev) {
            // Drops a reading only when all of these hold: scanner type 39, a registration level
            // of at least 2 from checkRegistrationCode, the device's batch_mode parameter set
            // (used here as the ignore-unstable switch), and text containing "unstable". In every
            // other case it returns false and the reading continues.
            int type = scanner.getScannerType();
            if (type == 39) {
                String regKey = sdmHandler.getRegKey();
                int iReg = sdmHandler.checkRegistrationCode(regKey);
                boolean bIgnoreUnstable = dev.getScannerParams().batch_mode;
                SdmHandler.gLogger.putt("DeviceHandler.checkUnstableWeighScalesScanner: ScannerType=%d, bIgnoreUnstable=%B iReg=%d, sData:%s\n",
                        type, bIgnoreUnstable, iReg, sdata);
                if (iReg >= 2 && bIgnoreUnstable && sdata != null && sdata.contains("unstable")) {
                    return true;
                }
            }
            return false;
        }

        private void parseDataFromDevice(Message msg) {
            // Turns one data message into a scan event. The stages run in order and any of them
            // can end processing: unknown device, DEX download, iTag button handling, scanner mode
            // and state checks, genuine checks, internalDataProcessing, then raw, filtered or
            // formatted posting. Built-in data (312, 412) skips the scanner checks, the scan
            // counter and the genuine nag.
            Bundle data = msg.getData();
            String strDevAddr = data.getString("address");
            SioDevice dev = devListSingl.getDevice(strDevAddr);
            int iAnt = msg.arg2;
            int rssi = data.getInt("rssi");
            byte[] raw_data = data.getByteArray("data");
            String sdata = "";
            boolean isBuiltInData = (msg.what == 312) || (msg.what == 412);
            SdmHandler.gLogger.putt("parseDataFromDevice:msg=%d isBuiltInData=%B Ant=%d isMonitorEPCOpened=%B isCloneIdOpen=%B\n",
                    msg.what, isBuiltInData,iAnt, isMonitorEPCOpened, isCloneIdOpen);
            if (dev == null) {
                SdmHandler.gLogger.putt("parseDataFromDevice: device=null. return\n");
                return;
            }
            // Data from a device isDeviceDEX accepts goes only to the active downloader. With no
            // downloader it falls through to normal scan handling.
            if (ScannerHandler.isDeviceDEX(dev.getDeviceName())) {
                SdmHandler.gLogger.putt("parseDataFromDevice[%s]: DEX data: %d bytes \n", strDevAddr, raw_data == null ? 0 : raw_data.length);
                DexDownloader downloader = sdmHandler.dexDownloader;
                if (downloader != null) {
                    downloader.deviceResponse(strDevAddr, raw_data);
                    return;
                }
            }
            // A missing payload becomes one zero byte, which isPrintable rejects, so it reaches
            // clients as bytes, not text. sdata stays "".
            if (raw_data == null) {
                SdmHandler.gLogger.putt("parseDataFromDevice: no data!!!\n");
                raw_data = new byte[]{0};

            } else {
                // isITagDevice may replace the payload with the device name or a timestamp. It
                // returns null when the button press only triggered another scanner, which ends
                // processing here.
                raw_data = isITagDevice(dev, raw_data);
                if (raw_data == null) {
                    SdmHandler.gLogger.putt("parseDataFromDevice: return. ITag action!!!\n");
                    return;
                }
                // Decodes with the platform default charset; the catch keeps sdata as "" if
                // decoding throws.
                try {
                    sdata = new String(raw_data);
                } catch (Exception ignored) {
                }
            }

            String genuinename = "";
            if(!isBuiltInData) {
                // needPostScan only feeds the log. HeartbeatTag is non-null here because the
                // constructor calls loadPreferences.
                boolean needPostScan = (sdata.length() == 0 || !HeartbeatTag.equals(sdata)) && (!isMonitorEPCOpened) && (!isCloneIdOpen);
                SdmHandler.gLogger.putt("bNeedPostScan(stream_monitor_time=%d):%B  [HeartbeatTag=%s]\n",
                        dev.getScannerParams().stream_monitor_time, needPostScan,HeartbeatTag);

                // With no heartbeat tag configured, any scan stops the stream monitor. With a tag,
                // only the heartbeat itself stops it, and internalDataProcessing then starts a
                // fresh one, so the monitor fires only after a full interval with no heartbeat.
                if (HeartbeatTag == null || HeartbeatTag.isEmpty() || ((HeartbeatTag.equals(sdata)) && (sdata.length() > 0))) {
                    stopStreamMonitorTimer(strDevAddr);
                }
                // The scanner object is fetched only while bound. Without it the mode,
                // configuration and unstable-reading checks are skipped.
                ScannerHandler currentScanner = null;
                if (bBounded) {
                    currentScanner = mBTServiceBinder.getScanner(strDevAddr);
                }
                if (currentScanner != null) {
                    // Data from a scanner in mode 3, or one that is not yet configured, is dropped
                    // before any counting or posting.
                    if (currentScanner.getMode() == 3) {
                        SdmHandler.gLogger.putt("+++ parseDataFromDevice. Scanner in MODE_CONFIG. return +++\n");
                        return;
                    }
                    if (!currentScanner.isConfigured()) {
                        SdmHandler.gLogger.putt("+++ parseDataFromDevice. Scanner isn't Configured. return +++\n");
                        return;
                    }
                    if (checkUnstableWeighScalesScanner(sdata, currentScanner, dev)) {
                        SdmHandler.gLogger.putt("+++ parseDataFromDevice. checkUnstableWeighScalesScanner ('unstable'). return +++\n");
                        return;
                    }
                }

                // Scans arriving while the device is in state 5 are dropped.
                if (dev.getDeviceState() == 5) {
                    SdmHandler.gLogger.putt("+++ parseDataFromDevice. Scanner in STATE_DISCONNECTING. return +++\n");
                    return;
                }
                // The scan counter is raised before the genuine checks, so checkGenuine and the
                // isCurGenuine log treat scans 3, 6, 9 and so on as every third scan.
                deviceAccessorSpp.setScans(dev, dev.getScans() + 1);
                genuinename = dev.getDeviceName();
                // For BLE devices (type 2) with a known BLE name, that name is what the genuine
                // checks look at.
                if ((dev.getDeviceType() == 2) && ( dev.getBleName().length() > 0))
                    genuinename = dev.getBleName();
            }

            SdmHandler.gLogger.putt("parseDataFromDevice.genuinename: %s [ble name:%s, device name: %s]\n", genuinename,dev.getBleName(),dev.getDeviceName());

            int buildInTypeId = -1;
            // Built-in data is named from its reader type in arg1 only when the phone has a
            // built-in scanner. Otherwise buildInTypeId stays -1 and genuinename stays "".
            if(isBuiltInData && sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
                buildInTypeId = msg.arg1;
                genuinename = BuiltInReader.builtInTypeToName(context, buildInTypeId);
            }

            String genu;
            // When posting is banned, the disconnect path runs and genu becomes "". Built-in data
            // passes "" as the address, so no toast is shown for it. If there is a built-in type,
            // the reader also releases its resource.
            if (sdmHandler.isAuthenticationPostingBan(genuinename,buildInTypeId)) {
                genu = showGenuineDisconnectDialog(isBuiltInData ? "" : strDevAddr, genuinename,"");
                if (buildInTypeId >= 0) {
                    BuiltInReaderManager buildInReaderManager;
                    buildInReaderManager = sdmHandler.getBuildInReaderManager();
                    if (buildInReaderManager != null) buildInReaderManager.releaseResource();
                }
            }
            else
            if (!isBuiltInData) {
                genu = checkGenuine(strDevAddr, genuinename,dev);
            } else {
                genu = "";
            }
            // Only the next log line uses this. A non-genuine device logs "Unlicensed SDM" on
            // every scan count divisible by 3.
            boolean iscurgenuine = true;
            if (!dev.getGenuine()) {
                iscurgenuine = dev.getScans() % 3 != 0;
            }
            SdmHandler.gLogger.putt("parseDataFromDevice.isCurGenuine: %B\n",iscurgenuine);

            // Printability is judged on the possibly iTag-replaced bytes, not on sdata.
            boolean printable = isPrintable(raw_data);
            // internalDataProcessing returns false when it consumed the scan (tag write, monitor,
            // clone, FN key or heartbeat). In that case nothing is posted and onReceiveData is not
            // called.
            if (internalDataProcessing(strDevAddr, dev, sdata, buildInTypeId)) {
                // Raw mode posts the unmodified bytes with the nag text and skips filters,
                // clipping and the scan sound.
                if (dev.getRawMode()) {
                    callbacks.onReceiveRawData(strDevAddr, raw_data, iAnt, rssi, genu);
                } else {
                    SdmHandler.gLogger.putt("parseDataFromDevice.Data: %s\n", iscurgenuine ? sdata : "Unlicensed SDM");
                    // For 412 the filter-table check uses the "epc" extra, while the duplicate
                    // filter and the notices use sdata.
                    String scanresdata =  msg.what == 412 ? data.getString("epc") : sdata;
                    // Filtered scans stop here, before the sound and before onReceiveData. The
                    // notice and status text appear only when pref_disable_filter_notice is stored
                    // as false, which is not its default.
                    if (sdmHandler.isScanFiltered(sdata, iAnt)) {
                        SdmHandler.gLogger.putt("parseDataFromDevice. SCAN DATA FILTERED !!!!\n");
                        if (!isFilterNoticeDisabled()) {
                            callbacks.onScanFiltered(strDevAddr,sdata);
                            sdmHandler.startStatusUpdateTimer("Device Manager", getFilterMsg(sdata), 1000000, 1000000);
                        }
                        return;
                    }
                    if (sdmHandler.isScanFilteredByFilterTable(scanresdata)) {
                        SdmHandler.gLogger.putt("parseDataFromDevice. SCAN DATA FILTERED BY FILTER TABLE !!!!\n");
                        if (!isFilterNoticeDisabled()) {
                            callbacks.onScanFiltered(strDevAddr,sdata);
                            sdmHandler.startStatusUpdateTimer("Device Manager", "Data " + sdata + " was filtered by Filter table", 1000000, 1000000);
                        }
                        return;
                    }
                    // Text path: scanModification formats sdata. For non-built-in data a non-empty
                    // nag text then replaces the scan entirely.
                    if (printable) {
                        String sdata_modified = scanModification(sdata, msg, dev, isBuiltInData);
                        if(!isBuiltInData && (genu.length() > 0)) sdata_modified = genu;
                        callbacks.onReceiveData(strDevAddr, 1,buildInTypeId,iAnt, rssi, sdata_modified);

                    } else {

                        // Non-printable data is only clipped with the byte version of doClip. The
                        // FAC filter, name prefix, padding and antenna tag do not apply to it.
                        byte[] bytearray = scanModification(raw_data);
                        callbacks.onReceiveBytes(strDevAddr, bytearray,iAnt,rssi,genu);
                    }
                    // arg1 reaches playSoundOnScan, which compares it with built-in reader type 6.
                    playSoundOnScan(msg.arg1);
                }
                // This overload runs for every scan that internalDataProcessing accepted and no
                // filter dropped, raw or not.
                callbacks.onReceiveData(strDevAddr);
            }
        }


        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity. SINGLE_TOP reuses an instance already at the top of its task. The start is
        // posted to the main Looper.
        private void startActivityInUi(Context context, Intent mesIntent) {
            mesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            new Handler(Looper.getMainLooper()).post(() -> {
                context.startActivity(mesIntent);
            });
        }

        // 177 must carry an NdefMessage, because the cast fails for any other object. 168 passes
        // the object on as data type 4. Other codes are only logged.
        @Override
        public void BtCmdProcDataObj(String address, int what, Object obj) {
            SdmHandler.gLogger.putt("Handler.BtCmdProcDataObj [%s]: cmd:%d\n", address, what);
            switch (what) {
                case 177: processNDEF(address, (NdefMessage) obj); break;
                case 168: {
                    callbacks.onReceiveData(address, 4, 0,0,0, obj);
                    break;
                }
            }
        }

        // Handles every record of an NDEF message. When enabled, it may open something from
        // URI-like records. Each record's text is then sent to the service's clients as message
        // 115, which comes back through BtCmdProcData as ordinary scan data.
        public void processNDEF(String strDevAddr, NdefMessage ndef) {
            if (ndef == null) {
                return;
            }
            NdefRecord[] arrRecords = ndef.getRecords();
            if ((arrRecords == null) || (arrRecords.length == 0)) {
                return;
            }
            SdmHandler.gLogger.putt("DeviceHandler.processNDEF. records: %d \n", arrRecords.length);
            for (NdefRecord record : arrRecords) {
                // Newlines are removed so that a multi-line record is posted as one line.
                String sdata = NDEFMessageParser.getRecordData(record).replace("\n", "");

                byte[] recordType = record.getType();
                // Launching happens only when bLaunchAppWithScanData is set, and only for URI,
                // absolute-URI or external-type records.
                if (devListSingl.getCommonParams().bLaunchAppWithScanData && (record.getType() != null)) {
                    try {
                        if (Arrays.equals(recordType, NdefRecord.RTD_URI) || (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI) || (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE)) {

                            // The text is first tried as a package name. Only when no app has that
                            // package is it treated as a vCard, or otherwise as a URI to view
                            // through a chooser.
                            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(sdata);
                            Intent intent = null;
                            if (launchIntent != null) {
                                SdmHandler.gLogger.putt("DeviceHandler. launch intent by package\n");
                                context.startActivity(launchIntent);
                            } else if (sdata.startsWith("BEGIN:VCARD") && sdata.endsWith("END:VCARD")) {
                                SdmHandler.gLogger.putt("DeviceHandler. launch intent by vCard\n");
                                intent = new Intent(Intent.ACTION_VIEW);
                                // Set the data URI as a vCard file
                                intent.setDataAndType(Uri.parse(sdata), "text/vcard");
                            } else {
                                Uri webpage = Uri.parse(sdata);
                                intent = new Intent(Intent.ACTION_VIEW, webpage);
                            }
                            // resolveActivity returns null when no installed activity can handle
                            // the intent, and the chooser is then skipped instead of startActivity
                            // failing.
                            if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Intent chooser = Intent.createChooser(intent, "Open With");
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(chooser);
                            }
                        }
                    } catch (NullPointerException e) {
                        SdmHandler.gLogger.putt("DeviceHandler.parse URI %s\n", e);
                    } catch (Exception e) {
                        SdmHandler.gLogger.putt("DeviceHandler.parse URI Exception %s\n", e);
                    }
                }
                // The UTF-8 bytes go out under "data", with their length in arg1 and -1 in arg2.
                // In parseDataFromDevice that -1 becomes the antenna index, so antennaPost leaves
                // the text untagged.
                Bundle data = new Bundle();
                byte[] payload = sdata.getBytes(StandardCharsets.UTF_8);
                data.putByteArray("data", payload);
                if (mBTServiceBinder != null) {
                    int length = payload != null ? payload.length : 0;
                    mBTServiceBinder.sendDataToClients(115, strDevAddr, length, -1, "", data);
                }
            }
        }

    };

    /**
     * Purchase key chosen by showPurchaseScannerDialog. It is a field so that the Purchase
     * button's lambda reads it when pressed.
     */
    String sPurchase = "";

    /**
     * bBounded becomes true only in onServiceConnected, so every request made before this callback
     * is dropped by the senders' bBounded checks.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a binder returned by BluetoothService in this process, as
            // with this local bind.
            mBTServiceBinder = ((BluetoothService.BTServiceBinder) service).getService();
            if (mBTServiceBinder != null) {
                bBounded = true;
                mBTServiceBinder.SetDeviceHandlerInterface(mDHInterface);
                mBTServiceBinder.SetContext(context);
                // After installing the callback and the context, the service is sent message 100
                // with no Bundle.
                Message msg = Message.obtain(null, 100);
                mBTServiceBinder.IncomingProc(msg);
                SdmHandler.gLogger.putt("DeviceHandler. onBTServiceConnected\n");
            } else {
                SdmHandler.gLogger.putt("DeviceHandler. BTServiceBinder == null !!!\n");
            }
        }

        // Clearing both fields makes every sender that checks bBounded drop its requests until the
        // service is bound again.
        public void onServiceDisconnected(ComponentName className) {
            SdmHandler.gLogger.putt("DeviceHandler. onServiceDisconnected\n");
            mBTServiceBinder = null;
            bBounded = false;
        }
    };

    /**
     * Delays the BLE configuration after bonding; SetBoundState posts runnableStartCofig on it.
     */
    Handler handlerStartCofig;
    /**
     * Runs runnableCloseProgress after the progress timeout. MakeProgress and ParseTruBleName
     * remove any pending callback before posting, so only the latest timeout is active.
     */
    private final Handler mHandlerCloseProgress;
    /**
     * On timeout this fakes status message 113 with arg1 1 for strCurrentAddrReconnect, which can
     * differ from the address shown in the dialog. BtCmdProcData then calls
     * ParseBluetoothState(addr, 1), whose ProcessConnectionState hides the dialog and counts a
     * failed attempt. A device with an auto-reconnect timer returns early instead.
     */
    Runnable runnableCloseProgress = new Runnable() {
        @Override
        public void run() {
            SdmHandler.gLogger.putt("**** DeviceHandler.runnableCloseProgress.dismiss ConnectProgress dialog ***\n");
            Bundle data = new Bundle();
            data.putString("address", strCurrentAddrReconnect);
            Message msg = Message.obtain(null, 113, 1, -1);
            msg.setData(data);

            // Runs on the Looper of the thread that built this DeviceHandler, where
            // mHandlerCloseProgress was created.
            mDHInterface.BtCmdProcData(msg);
        }
    };
    /**
     * BLE device waiting for configuration after bonding. SetBoundState sets it and
     * runnableStartCofig resets it to null after use, so one bond runs the configuration once.
     */
    LeDevice leDevConf = null;
    /**
     * Runs ConfigBLEdevice 700 ms after BOND_BONDED. A second bond event before then replaces the
     * pending run.
     */
    Runnable runnableStartCofig = new Runnable() {
        @Override
        public void run() {
            SdmHandler.gLogger.putt("BOND_BONDED. ConfigBLEdevice.postDelayed.run()\n");
            if (leDevConf != null) {
                leDevConf.ConfigBLEdevice();
                leDevConf = null;
            } else
                SdmHandler.gLogger.putt("BOND_BONDED. ConfigBLEdevice.postDelayed.run()  leDevConf = null;\n");
        }
    };


    /**
     * Applies a connection state to a listed device. It stores the state, runs
     * ProcessConnectionState for progress and retries, sets the battery level to -1 for any state
     * other than 3, then does work specific to each state. For an unknown address it only
     * dismisses the progress dialog.
     */
    private void ParseBluetoothState(String deviceAddr, int state) {
        SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: [%s] state=%d\n", deviceAddr, state);

        SioDevice device = devListSingl.getDevice(deviceAddr);
        if (device != null) {

            // The state is stored first, so every check below and in ProcessConnectionState sees
            // the new value.
            devListSingl.setConnectionState(deviceAddr, state);

            int deviceTyp = device.getDeviceType();
            Object timerState = deviceAccessorSpp.getTimerAutoReconnect(device);

            // While an auto-reconnect timer exists, non-connected states stop here. Its periodic
            // attempts therefore do not start retries, hide progress or reset the battery.
            if(timerState != null && (state != 3)) {
                // Disconected now, wait auto reconnect procedure
                SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
                return;
            }

            ProcessConnectionState(deviceAddr, state);

            if(state != 3) // reset battery
                deviceAccessorSpp.setBattLevel(device, -1);

            switch (state) {
                case 0: // disconnected
                    // Stream-monitor state 4 is set by the monitor timer just before it
                    // disconnects a silent device, so that disconnect is followed by a reconnect
                    // 2300 ms later. new Handler() here needs a Looper on the calling thread.
                    if(deviceAccessorSpp.getStreamMonitorState(device)==4) {
                        String devName = device.getDeviceName();
                        new Handler().postDelayed(() -> {
                            SdmHandler.gLogger.putt("DeviceHandler. Connect afrer 2300 ms");
                            sdmHandler.connect(deviceAddr, devName);
                        }, 2300);
                    }

                    break;

                case 3: {    // connected

                    // A connected device with no name gets the adapter's name, only for device
                    // types 1, 2 and 11.
                    if (device.getDeviceName() == null || device.getDeviceName().length() == 0) {

                        if (deviceTyp == 1 || deviceTyp == 2 || deviceTyp == 11) {

                            BluetoothAdapter mBluetoothAdtr = UtilsSDM.getBluetoothAdapter(context);
                            if (mBluetoothAdtr != null) {
                                BluetoothDevice rDevice = mBluetoothAdtr.getRemoteDevice(deviceAddr);
                                if (rDevice != null) {
                                    String devName = rDevice.getName();
                                    devListSingl.updateName(deviceAddr, devName);
                                }
                            }
                        }
                    }

                    // Refreshes the adapter-reported Bluetooth type now that the device is
                    // connected.
                    UpdateBluetoothDeviceType(device);

                    // Types 1 and 4 get their first configuration command after 1000 ms, or 50 ms
                    // for addresses that sdmHandler routes to its separate write path (the same
                    // check doSendCommand uses). Other types are not started here.
                    if(deviceTyp == 1 || deviceTyp == 4) {
                        final int time = sdmHandler.isTrimbleDevice(deviceAddr)? 50: 1000;
                        startFirstCommand(deviceAddr, time, false);
                    }

                    // The device is connected, so any auto-reconnect timer for a type 1 or 4
                    // device stops.
                    stopAutoReconnectTimer(deviceAddr);

                    // Scanner type 37 skips the genuine warning. Every other type gets it when
                    // bShowWarning is set.
                    int scannerType = ScannerHandler.detectScannerType(device.getDeviceName(), deviceTyp==1, device.getBleServiceType());
                    if (scannerType==37) {
                        SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
                    } else if (bShowWarning) {
                        showGenuineWarning( device);
                    }

                    // A device that reconnects after a stream-monitor disconnect (state 4) is set
                    // to 1 and the UI is told.
                    if (HeartbeatTag != null && HeartbeatTag.length() > 0) {
                        if (deviceAccessorSpp.getStreamMonitorState(device) == 4) {
                            deviceAccessorSpp.setStreamMonitorState(device, 1);
                            CallbacksSender.getInstance().onDataStreamMonitorState(deviceAddr, 1);
                        }
                    }
                }
                break;

                // A connect failure starts the 6-second auto-reconnect loop for types 1 and 4 when
                // the preference is on and no loop is stored yet.
                case 4: // connect failed
                    if ((device.getDeviceType() == 1 || device.getDeviceType() == 4) && devListSingl.getCommonParams().bAutoReconnect) {
                        Object timer = deviceAccessorSpp.getTimerAutoReconnect(device);
                        if(timer == null)
                            StartAutoReconnectSPPandUSB(deviceAddr);
                    }
                    break;
            }

            SdmHandler.gLogger.putt("DeviceManagerActivity.sendConnectionState [%d] %s)\n", state, deviceAddr);
        } else {
            // The device is no longer listed, so only the progress dialog for its address is
            // dismissed.
            SdmHandler.gLogger.putt("DeviceHandler.CMD_DISMISS if device already removed [%s])\n", deviceAddr);
            MakeProgress(deviceAddr , 4, "");
        }
    }

    /**
     * Disconnects at once, then shows a toast and a dialog with the two texts.
     */
    private void disconnectAfterGenuineCheck(String address, String toastMessage, String dialogMessage) {
        SdmHandler.gLogger.putt("DeviceHandler.showGenuineDisconnectDialog.disconnect (500ms)\n");
        sdmHandler.disconnect(address);
        showToast(toastMessage,address);
        showDialog(dialogMessage);
    }

    /**
     * Always returns "", so callers that post its result add no nag text. The registration level
     * is only logged. The toast is shown only for a non-empty address, so built-in callers passing
     * "" get none.
     */
    private String showGenuineDisconnectDialog(String devAddr, String toMsg, String toastMessage) {
        String regKey = sdmHandler.getRegKey();
        int level = sdmHandler.checkRegistrationCode(regKey);
        sdmHandler.getRegisterLevel();
        boolean isAppRegistered = true;

        SdmHandler.gLogger.putt(String.format("isAppRegistered: %B [type: %d]\n",isAppRegistered, level));

        if (devAddr.length() > 0) {
            showToast(toastMessage, devAddr);
        }

        return "";
    }

    /**
     * removeBond is hidden API and is reached by reflection. true means only that the call
     * returned without throwing. Any exception, including a refused lookup, gives false.
     */
    private boolean unpairDevice(BluetoothDevice device) {
        SdmHandler.gLogger.putt("BT unpairDevice %s\n", device.getAddress());
        try {
            // removeBond is not public API, call it via reflection
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            SdmHandler.gLogger.putt("BT unpairDevice %s exception %s\n", device.getAddress(), e.toString());
            return false;
        }
        return true;
    }

    /**
     * Reached from connectDisconnectLocal for disconnects of scanner types 21, 22 or 41 while
     * rfid_constant_read is on.
     */
    private void askDisablCMode(SioDevice device, Context context) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(DeviceManagerActivity.instance);
        // The dialog cannot be dismissed without a choice. OK turns cMode off and disconnects 200
        // ms later. Cancel disconnects at once and leaves cMode on. The dialog is built on
        // DeviceManagerActivity.instance, not on the context parameter.
        dialog.setCancelable(false);
        dialog.setTitle("Constant Read Mode");
        dialog.setMessage(String.format("%s\nhas cMode ON.\nSet cMode OFF and disconnect?",
                device.getDeviceName()));
        dialog.setPositiveButton(android.R.string.ok,
                (dlg, which) -> {
                    SdmHandler.gLogger.putt("DeviceHandler. askDisablCMode. Selected: OK\n");
                    setConstantRead(device.getDeviceAddr(), false, false);
                    Handler handler = new Handler();

                    // Dialog click listeners run on the UI thread, so this new Handler() posts the
                    // delayed disconnect to the main Looper.
                    handler.postDelayed(() -> {
                        SdmHandler.gLogger.putt("DeviceHandler. postDelayed 200ms\n");
                        doConnectDisconnect(device, 0);
                    }, 200);
                });
        dialog.setNegativeButton(android.R.string.cancel,
                (dlg, which) -> {
                    SdmHandler.gLogger.putt("DeviceHandler. askDisablCMode. Selected: CANCEL\n");
                    doConnectDisconnect(device, 0);
                });

        AlertDialog alert = dialog.create();
        alert.show();


    }

    /**
     * Tells the settings fragment which EPC was scanned, then writes
     * BuildInReaderSettingsFragment.tagData through the built-in reader, with the EPC converted by
     * DataConverter.hexStringToByteArray.
     */
    private void writeEPCToBuiltIn(int method, String epc) {
        SdmHandler.gLogger.putt("DeviceHandler.Write EPC to tag = %s\n", epc);
        SdmHandler.gLogger.putHex(BuildInReaderSettingsFragment.tagData);
        BuildInReaderSettingsFragment.sendTagDetected(epc);

        BuiltInReaderManager builtInReaderMgr = sdmHandler.getBuildInReaderManager();
        if(builtInReaderMgr == null) return;
        // Nothing is written without pending tagData; the EPC notice above has still been sent.
        if (BuildInReaderSettingsFragment.tagData != null) {
            byte[] epcByte = DataConverter.hexStringToByteArray(epc);
            SdmHandler.gLogger.putt("DeviceHandler.tagEPC:\n");
            SdmHandler.gLogger.putHex(epcByte);

            builtInReaderMgr.writeTagData(method, epcByte, BuildInReaderSettingsFragment.tagData);
        }
    }

    /**
     * Resets the selection to 0 and applies it straight away. With selection 0, setBlueSnapType
     * does not rename the device and only starts the first-command timer, using connect as its
     * initial delay.
     */
    private void doShowBLEAttachedToBlueSnapDeviceChoice(String bsName, String[] bsProfiles, SioDevice device, int connect) {
        SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice has %d records\n", bsProfiles.length);
        select_type_attached_bluesnap = 0;
        setBlueSnapType( device, bsProfiles, connect);
    }

    /**
     * on opens a popup at the bottom that shows the scan-barcodes setup text. off dismisses a
     * showing popup and toasts a model-specific success text, with a default text for unmatched or
     * null names.
     */
    private void doShowScannerSetupHelp(SioDevice device, boolean on) {
        SdmHandler.gLogger.putt("doShowScannerSetupHelp\n");
        if(on) {
            m_ConfigurePopup = new PopupWindow();
            LinearLayout layout = new LinearLayout(context);
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            layout.setOrientation(LinearLayout.VERTICAL);
            tv.setText(context.getResources().getString(R.string.please_scan_3_barcode_sdm));
            tv.setGravity(Gravity.CENTER_HORIZONTAL);

            layout.addView(tv, params);
            m_ConfigurePopup.setContentView(layout);
            m_ConfigurePopup.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
            m_ConfigurePopup.update(0, 10, 300, 80);
        } else {
            // Nothing is dismissed or toasted if the popup was never created or is already hidden.
            if(m_ConfigurePopup != null && m_ConfigurePopup.isShowing()) {
                m_ConfigurePopup.dismiss();
                String devName = device.getDeviceName();

                if(devName != null) {

                    if(ScannerHandler.isDeviceScanfob2002i(devName)) {
                        showToast(context.getResources().getString(R.string.scanfob_2002_setup_correctly_sdm), device.getDeviceAddr());
                    } else if(ScannerHandler.isDeviceScanfob2Di(devName)) {
                        showToast(context.getResources().getString(R.string.scanfob_3002_setup_correctly_sdm), device.getDeviceAddr());
                    } else if(ScannerHandler.isDeviceScanfob4000i(devName)) {
                        showToast(context.getResources().getString(R.string.scanfob_4000_setup_correctly_sdm), device.getDeviceAddr());
                    } else {
                        showToast(context.getResources().getString(R.string.scanfob_2006_setup_correctly_sdm), device.getDeviceAddr());
                    }
                } else {
                    showToast(context.getResources().getString(R.string.scanfob_2006_setup_correctly_sdm), device.getDeviceAddr());
                }
            }
        }
    }

    /**
     * Turns user-data posting off by switching to the first format of
     * USER_DATA_POSTING_FORMAT_LIST and saving the previous one.
     */
    private void disableUserDataPost(String deviceAddr) {
        SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost %s\n", deviceAddr);
        ScannerParams scannerParams = sdmHandler.getScannerSettings(deviceAddr);
        if (scannerParams != null) {
            String[] formats = Constants.USER_DATA_POSTING_FORMAT_LIST;
            // A device already on the first format is left alone, so a second disable does not
            // overwrite the saved format with that first format.
            if (!scannerParams.userdata_posting_format.equals(formats[0])) {
                SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost set off\n");
                lastUserDataFormat = scannerParams.userdata_posting_format;
                scannerParams.userdata_posting_format = formats[0];
                sdmHandler.setScannerSettings(deviceAddr, scannerParams);
            }
        }
    }

    /**
     * Restores the format saved by disableUserDataPost. With nothing saved it changes nothing, and
     * the saved value is kept for later restores.
     */
    private void enableUserDataPost(String deviceAddr) {
        SdmHandler.gLogger.putt("DeviceHandler. enableUserDataPost %s\n", deviceAddr);
        ScannerParams scannerParams = sdmHandler.getScannerSettings(deviceAddr);
        if (scannerParams != null) {
            if (lastUserDataFormat != null) {
                SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost set %s\n", lastUserDataFormat);
                scannerParams.userdata_posting_format = lastUserDataFormat;
                sdmHandler.setScannerSettings(deviceAddr, scannerParams);
            }
        }
    }

    /**
     * Passes 0 as action and keyAction as the event value, so a match needs keyAction 0. The
     * result is only logged.
     */
    private void ProcessKeyEvent(int keyCode, int keyAction){
        boolean bCmodeAction = checkTriggerKeyCode(0, keyCode, keyAction);

        SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[bCmodeAction: %B]\n", bCmodeAction);
    }

    /**
     * Looks for the address among the bonded devices and tries to remove the bond. It returns
     * false with no adapter, no Bluetooth connect permission or no match. TryToReconnectAfterFail
     * calls it on the third failed attempt.
     */
    private boolean checkIsDevicePairedAndTryUnpair(String deviceAddr) {
        BluetoothAdapter mBluetoothAdapter = UtilsSDM.getBluetoothAdapter(context);
        if(mBluetoothAdapter==null)
            return false;
        if(!CheckPermissionsBluetooth.hasBluetoothConnectPermissions(context))
            return false;

        Set<BluetoothDevice> pairedDevices;
        pairedDevices = mBluetoothAdapter.getBondedDevices();
        boolean isPaired = false;
        if (pairedDevices != null) {
            SdmHandler.gLogger.putt("BT checkIsDevicePaired:\n");
            for (BluetoothDevice blDevice : pairedDevices) {
                // Addresses are compared ignoring case. The returned value comes from the unpair
                // of the last match.
                if (blDevice.getAddress().equalsIgnoreCase(deviceAddr)) {
                    isPaired = unpairDevice(blDevice);
                }
            }
        }

        return isPaired;
    }

    /**
     * Runs when a device connects, so the next stacked toast starts without older texts.
     */
    private void clearMSGStackIfDeviceConnected() {
        SdmHandler.gLogger.putt("DeviceHandler.clearMSGStackIfDeviceConnected\n");
        if (toastQueue != null) {
            if (toastQueue.size() > 0) {
                toastQueue.clear();
            }
        }
    }

    /**
     * Plays the scan sound when it is enabled with a non-empty file name. isSupportedScanner is
     * the message's arg1, which for built-in data is the reader type.
     */
    private void playSoundOnScan(int isSupportedScanner) {
        if(devListSingl.getCommonParams().bSound_on_scan && devListSingl.getCommonParams().strSoundOnScan.length() > 0) {
            String sound_file = devListSingl.getCommonParams().strSoundOnScan;
            // On one device model, built-in reader type 6 swaps a matching sound file for a fixed
            // file under the app's external files media/alarms folder.
            if (Build.MODEL.contains("PDT-90P")) {
                if (sound_file.contains("A9Barcode") && isSupportedScanner == 6)  // A9 built-in Reader
                    sound_file = context.getExternalFilesDir(null).getAbsolutePath() + "/media/alarms/A9UHF.mp3";
                SdmHandler.gLogger.putt("DeviceHandler.PDT-90P[BuiltInReaderType=%d].soud_file: %s\n", isSupportedScanner, sound_file);
            }
            UtilsSDM.doPlaysound(context, sound_file, true);
        }
    }

    /**
     * Acts only when filter_fac_enable_sdm is on and the text contains ":". The part before the
     * first ":" is compared with filter_fac_value_sdm. With no configured value, or a different
     * code, only the part after the ":" is returned. On a match the result depends on
     * filter_match_batch_value_sdm.
     */
    private String doFACfilter(String oData) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        if(pref.getBoolean("filter_fac_enable_sdm", false)) {
            if(oData.contains(":")) {
                SdmHandler.gLogger.putt("doFACfilter %s\n", oData);
                String fac_value = pref.getString("filter_fac_value_sdm","");

                String factment = oData.substring(0, oData.indexOf(":"));
                String serialNum = oData.substring(oData.indexOf(":") + 1);
                if(fac_value != null && fac_value.length() > 0) {

                    if(factment.equals(fac_value)) {
                        SdmHandler.gLogger.putt("doFACfilter fac equals\n", factment);
                        String match_value = pref.getString("filter_match_batch_value_sdm", " ");

                        // The default match value " " returns the text unchanged. Otherwise both
                        // parts are parsed: "12:345\r" with value "12" and match "1000" gives 1000
                        // + 345 = "1345\r". If either part is not an int, the match text is
                        // prepended, e.g. "AB" + "345" = "AB345\r".
                        if(match_value == null || match_value.equals(" ")) {
                            return oData;
                        }

                        int add = parseStringToInt(match_value);
                        // A carriage return is removed before parsing. It is added back only when
                        // it was found after at least one character (crIndex > 0).
                        int crIndex = serialNum.indexOf("\r");
                        if(crIndex >= 0) {
                            serialNum = serialNum.replace("\r","");
                        }

                        int tail = parseStringToInt(serialNum);

                        if (add == -1 || tail == -1) {
                            return match_value + serialNum + (crIndex > 0 ? "\r" : "");
                        }

                        return (add + tail) + (crIndex > 0 ? "\r" : "");
                    }
                }
                return serialNum;
            }
        }

        return oData;
    }


    /**
     * When clipping is on, cuts filter_clip_at_start_sdm bytes from the front and
     * filter_clip_at_end_sdm from the back. For example, 6 bytes with start 2 and end 1 keep
     * indexes 2 to 4.
     */
    private byte[] doClip(byte[] byteData) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean clip_state = pref.getBoolean("pref_clip_scan_data_btn", false);

        if(clip_state) {
            SdmHandler.gLogger.putt("doClip byte array\n");
            int stratVal = pref.getInt("filter_clip_at_start_sdm",0);
            int endVal = pref.getInt("filter_clip_at_end_sdm",0);

            // If start plus end is not less than the length, the data is returned whole instead of
            // becoming empty.
            if(stratVal + endVal < byteData.length) {
                try {
                    return Arrays.copyOfRange(byteData, stratVal, byteData.length - endVal);
                } catch (IndexOutOfBoundsException e) {
                    SdmHandler.gLogger.putt("doClip %s\n", e.getMessage());
                }

            }
        }

        return byteData;
    }


    /**
     * With pref_post_connection_name set, prefixes the device name and ": ", e.g. "Scanner" and
     * "123" give "Scanner: 123".
     */
    private String doPostConnectionDeviceName(String sReceived, String deviceName) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean enable = pref.getBoolean("pref_post_connection_name", false);

        if(enable) {
            SdmHandler.gLogger.putt("doPostConnectionDeviceName\n");
            return deviceName + ": " + sReceived;
        } else {
            return sReceived;
        }
    }

    /**
     * Defaults to true, so filter notices stay off until the preference is stored as false.
     */
    private boolean isFilterNoticeDisabled() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return pref.getBoolean("pref_disable_filter_notice", true);
    }

    /**
     * With filter_see_as_new_sdm on and a value of 5, the text is "Data X was filtered as
     * duplicate within 5 seconds"; otherwise it is "Data X was filtered".
     */
    private String getFilterMsg(String sMsg) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean filter_enable = pref.getBoolean("filter_see_as_new_sdm", false);
        int filter_value = pref.getInt("filter_see_as_new_value_sdm", 0);

        String message = "Data " + sMsg + " was filtered";

        if(filter_enable && filter_value > 0) {
            message = "Data " + sMsg + " was filtered as duplicate within " + filter_value + " seconds";
        }
        return message;
    }

    /**
     * Returns -1 for text that is not an int, including null, which Integer.valueOf rejects with
     * NumberFormatException. doFACfilter treats -1 as "not a number".
     */
    private int parseStringToInt(String in) {
        int out = -1;

        try {
            out = Integer.valueOf(in);
        } catch(NumberFormatException ex) {
            // retain -1
        }

        return out;
    }

    /**
     * Data is rejected only for a control character other than CR (0x0D) or LF (0x0A). Bytes above
     * 0x7F are negative as Java bytes, so they are neither letters nor controls and count as
     * printable. An empty array is printable; {0x00} is not.
     */
    private boolean isPrintable(byte[] b) {
        boolean isAscii = true;

        for (byte c : b) {
            if (!Character.isLetterOrDigit(c)) {
                if (Character.isISOControl(c)) {
                    if ((c != 0x0D) && (c != 0x0A)) {
                        isAscii = false;
                        break;
                    }
                }
            }
        }

        return isAscii;
    }

    /**
     * Picks a purchase key from the device's model checks; the first matching check wins.
     * Unmatched devices only get the generic warning, without a purchase step.
     */
    private void showPurchaseScannerDialog(Context context, String buttonPositiveActionText, String device) {

        sPurchase = "";
        String msg = "";
        if (ScannerHandler.isDevicePosiTector(device)) {
            msg = "Please use genuine Contoso device or unlock 'PosiTector 6000' scanners";
            sPurchase = "smkp_enable_positector_6000";
        } else if (ScannerHandler.isDeviceEziWeighScale(device)) {
            msg = "Please use genuine Contoso device or unlock 'S3 Scale Head' scanners";
            sPurchase = "smkp_s3_scale_head_support";
        } else if (ScannerHandler.isDeviceU1862(device) || ScannerHandler.isDeviceDISTO(device) || ScannerHandler.isDeviceUhf1128(device) || ScannerHandler.isDeviceUhf1153(device)) {
            msg = "Please use genuine Contoso device or unlock more scanners";
            sPurchase = "smkp_more_supported_scanners_1";
        } else if (ScannerHandler.isDeviceRS3(device)) {
            msg = "Please use genuine Contoso device or unlock 'S3 Scale Head' scanners";
            sPurchase = "smkp_s3_scale_head_support";
        } else {
            msg = "Avoid this dialog by using SerialDeviceManager with genuine Scanfob® or idChamp brand scanner or get SerialDeviceManager license to use with any scanner.";
            if (DeviceManagerActivity.isActivityShown())
                callbacks.showWarning(msg, 5000);
            else
                showWarningWithAutoDismiss(msg, 5000);
        }

        // With a key, a shown DeviceManagerActivity gets a dialog whose Purchase button sends the
        // key. Otherwise the purchase request goes out at once, without asking.
        if (sPurchase.length() > 0) {

            if (DeviceManagerActivity.isActivityShown()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DeviceManagerActivity.instance);
                alertDialogBuilder.setTitle("Device is not genuine");
                String finalSPurchase = msg;
                alertDialogBuilder.setMessage(finalSPurchase);
                alertDialogBuilder.setNegativeButton("Cancel", (dlg, id) -> {
                    SdmHandler.gLogger.putt("showPurchaseScannerDialog: Cancel\n");
                });
                alertDialogBuilder.setPositiveButton("Purchase", (dlg, id) -> {
                    SdmHandler.gLogger.putt("showPurchaseScannerDialog: Purchase\n%s\n", sPurchase);
                    callbacks.purchaseRequest(sPurchase);
                });

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            } else
                    callbacks.purchaseRequest(sPurchase);
        }
    }

    /**
     * Passes the text and the dismiss value to onShowDialog. This class calls it with 5000 or
     * 15000, and showDialog passes 0.
     */
    private void showWarningWithAutoDismiss(String sMsg, int dismiss) {
        callbacks.onShowDialog(sMsg, dismiss);
    }

    /**
     * Closes the floating window first, then builds the choice from a copy of BlE_ATTACHED_DEVICE
     * with entry 0 replaced by the device name. Arrays.copyOf leaves the shared constant array
     * unchanged. mode_reconnect is the first-command delay passed from startFirstCommand.
     */
    protected void ChoiceBLEAttachedDeviceType(final SioDevice device, final int mode_reconnect){
        DeviceManagerActivity activity = DeviceManagerActivity.instance;
        if(activity != null) {
            DeviceManagerActivity.FloatingWindow floatingWindow = activity.floatingWindow;
            if(floatingWindow != null) floatingWindow.dismiss();
        }

        // The copy keeps the constant's length, so every later index still matches
        // BlE_ATTACHED_DEVICE.
        String [] res = Arrays.copyOf(ConstantsSdm.BlE_ATTACHED_DEVICE, ConstantsSdm.BlE_ATTACHED_DEVICE.length);
        res[0] = device.getDeviceName();
        String title_for_dialog = context.getString(R.string.select_type_of_attached_bluesnap_sdm);
        doShowBLEAttachedToBlueSnapDeviceChoice(title_for_dialog, res, device, mode_reconnect);
    }

    /**
     * Closes the connection progress for the last MakeProgress address and stops the retry chain.
     * It also undoes a Bluetooth type switch in progress and records 5 through
     * setReadBleNameFailed.
     */
    public void CloseProgressConnBT()
    {
        SioDevice dev;

        CountAttemptConnection = 0;
        // With bWasConnected true, the next failure goes straight to the give-up branch of
        // TryToReconnectAfterFail instead of retrying.
        bWasConnected = true;
        dev = devListSingl.getDevice(ProgressConnBTAddress);
        if(dev != null) {
            deviceAccessorSpp.setReadBleNameFailed(dev, 5);
            ReturnOldBluetoothType(dev);
        }
        callbacks.HideProgress(ProgressConnBTAddress, 0);
    }

    /**
     * Shows, updates or hides the shared connection progress on the main thread. stateProgress is
     * 1 for connect, 0 for disconnect, 5 for setup, 3 for a text update and 4 for dismiss. States
     * 1, 0 and 5 arm runnableCloseProgress after 11000, 5000 and 8000 ms, which reports a failure
     * unless a dismiss comes first.
     */
    void MakeProgress(String addr, int stateProgress, String strTextMessage){
        Handler handler =  new Handler(Looper.getMainLooper());
        handler.post(() -> {

            String name_device = "";

            // Set inside the posted block, so it holds the last address once the main thread has
            // run it.
            ProgressConnBTAddress = addr;

            CallbacksSender callSnd = CallbacksSender.getInstance();
            SioDevice d = devListSingl.getDevice(addr);
            if(d != null) name_device = d.getDeviceName(); /*name*/
            if(name_device == null) name_device = "";

            switch(stateProgress) {
                case 1:    // In progress of connection
                    String deviceType = "";
                    if(d != null) deviceType = SioDevice.getDeviceTypeString(d.getDeviceType());
                    // A type string "X" gives "Connection[X]: <address>", an empty one gives
                    // "Connection: <address>". A known device name is added on a second line.
                    TitleProgress = String.format("Connection%s: %s",
                            ((deviceType != null) && (deviceType.length() > 0)) ? "[" + deviceType + "]" : deviceType, addr);

                    if(name_device.length() > 0)
                        TitleProgress = TitleProgress + "\n" + name_device;
                    // During retries from startReconecTimer the counter is 1 or 2, shown as
                    // "retrying connect[1]..." or "retrying connect[2]...".
                    if(CountAttemptConnection > 0) MessageProgress = String.format("retrying connect[%d]...", CountAttemptConnection);
                    else MessageProgress = "connecting...";
                    callSnd.ShowProgress(addr, 0, TitleProgress, MessageProgress);
                    callSnd.ProgressMessage(addr, 0, 0, TitleProgress, MessageProgress);

                    // Connect timeout is 11000 ms, shortened to 1000 ms on one device model.
                    int connect_timeout = 11000;
                    if(Build.MODEL.contains("Nomad 5")) connect_timeout = 1000;

                    SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show ConnectProgress. %d msec\n", connect_timeout);
                    if(mHandlerCloseProgress != null) {
                        mHandlerCloseProgress.removeCallbacks(runnableCloseProgress); // Needing for two fast tapping on different Bt devices in list
                    }
                    mHandlerCloseProgress.postDelayed(runnableCloseProgress, connect_timeout);
                    break;

                case 0:    // In progress of disconnection
                    TitleProgress = String.format("Disconnection: %s", addr);
                    if(name_device.length() > 0)
                        TitleProgress = TitleProgress + "\n" + name_device;
                    MessageProgress = "waiting...";
                    callSnd.ShowProgress(addr, 0, TitleProgress, "waiting...");
                    callSnd.ProgressMessage(addr, 0, 0, TitleProgress, MessageProgress);

                    SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show DisconnectProgress. 5 sec\n");
                    if(mHandlerCloseProgress != null) {
                        mHandlerCloseProgress.removeCallbacks(runnableCloseProgress); // Needing for two fast tapping on different Bt devices in list
                        mHandlerCloseProgress.postDelayed(runnableCloseProgress, 5000L);
                    }
                    break;

                // Dismiss also calls ParseTruBleName(6), which may take a missing BLE name from
                // the adapter and closes progress type 2.
                case 4:      // Dismiss Progress of connection or disconnection device
                    if(mHandlerCloseProgress != null) {
                        mHandlerCloseProgress.removeCallbacks(runnableCloseProgress); // Killing a message after successfully connected
                    }
                    callSnd.HideProgress(addr, 0);
                    callSnd.ProgressMessage(addr, 0, 2, TitleProgress, MessageProgress);
                    ParseTruBleName(6, addr, "", "");
                    break;

                // Only the message changes; the title stays as stored by the last state that set
                // it.
                case 3:  // Message already displayed. It is just Changed information in it
                    MessageProgress = strTextMessage;
                    callSnd.UpdateProgress(addr, 0, strTextMessage);
                    CallbacksSender.getInstance().ProgressMessage(addr, 0, 1, TitleProgress, MessageProgress);
                    break;

                // Setup progress for the BlueSnapSetup path (called from setScannerSettings), with
                // an 8000 ms timeout.
                case 5:   // Show Setup window in BlueSnap case for bonding
                    TitleProgress = String.format("Bluesnap setup: %s", addr);
                    MessageProgress = "waiting...";
                    callSnd.ShowProgress(addr, 0, TitleProgress, "waiting...");
                    CallbacksSender.getInstance().ProgressMessage(addr, 0, 0, TitleProgress, MessageProgress);

                    SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show DisconnectProgress. 8 sec\n");
                    if(mHandlerCloseProgress != null) {
                        mHandlerCloseProgress.removeCallbacks(runnableCloseProgress); // Needing for two fast tapping on different Bt devices in list
                    }
                    mHandlerCloseProgress.postDelayed(runnableCloseProgress, 8000L);
                    break;
            }
        });
        // Runs on the caller's thread before the posted block, so it logs the title and message of
        // the previous progress.
        SdmHandler.gLogger.putt("DeviceHandler.MakeProgress.\nTitle:%s  Message:%s\n", TitleProgress, MessageProgress);
    }

    /**
     * True only for a listed device of type 1 or 4 that is not connected while bAutoReconnect is
     * on. The auto-reconnect task stops itself as soon as this turns false.
     */
    boolean CheckNeedAutoreconnect(String addr) {
        boolean result = false;
        SioDevice dev = devListSingl.getDevice(addr);
        if(dev != null) {
            if((dev.getDeviceType() == 1) || (dev.getDeviceType() == 4)) {
                if(devListSingl.getCommonParams().bAutoReconnect &&                  /* Prefs - Autoreconnect*/
                    (dev.getDeviceState() != 3))
                    result = true;
            }
        }

        SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB (%s) Res:%B\n", addr, result);
        return result;
    }

    /* Starts a timer that periodically reconnects SPP and USB devices */
    void StartAutoReconnectSPPandUSB(final String address) {
        // Every 6 s, starting 6 s from now, the task reconnects a type 1 or 4 device with
        // connectDisconnectLocal and iConnect 2. That connects without a progress dialog and
        // without changing strCurrentAddrReconnect, so these failures are not retried by
        // ProcessConnectionState.
        final String callAddress = address;
        SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB (%s)\n", callAddress);
        SioDevice dev = devListSingl.getDevice(address);

        if(dev == null) return;
        if((dev.getDeviceType() != 1) && (dev.getDeviceType() != 4)) return;

        TimerTask tTask = new TimerTask() {
            public final String Address = callAddress;
            @Override
            public void run() {
                SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB.run() (%s)\n", Address);
                SioDevice dev = devListSingl.getDevice(Address);
                if(dev == null) return;

                // Ticks are skipped while the device is in state 2, so attempts do not overlap.
                if(dev.getDeviceState() == 2){
                    SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB.run() (%s) Connecting\n", Address);
                    return;
                }

                // A connected device, a device of another type or a disabled preference ends the
                // loop by cancelling its own timer.
                if(!CheckNeedAutoreconnect(Address)) {
                    stopAutoReconnectTimer(Address);
                } else {
                    connectDisconnectLocal(dev, 2, context);
                }
            }
        };
        // Stored on the device, where ParseBluetoothState checks for it and stopAutoReconnectTimer
        // cancels it. The state-4 path calls this only when no timer is stored yet.
        deviceAccessorSpp.setTaskAutoReconnect(dev, tTask);
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(tTask, 6000, 6000);
        deviceAccessorSpp.setTimerAutoReconnect(dev, timer);
    }

    /* In case the connection Failed. Run Timer and update Additional information into Progress */
    public boolean TryToReconnectAfterFail(String sAddress) {
        // Returns true when a retry is scheduled. Failures with the counter at 0 and 1 start a
        // retry 500 ms later, and each retry raises the counter. The failure with the counter at 2
        // tries to unpair, resets the counter and returns false. A failure right after a
        // connection (bWasConnected) gives up at once.
        boolean result = true;
        SdmHandler.gLogger.putt("DeviceHandler. TryToReconnectAfterFail [%s] [bAutoReconnectProcess=%d] CoutAttemmptToCheckBTstck=%d\n",
                sAddress, CountAttemptConnection, CoutAttemmptToCheckBTstck);

        // Trace: first failure, counter 0, retry, counter 1; second failure, retry, counter 2;
        // third failure, unpair and give up.
        if((CountAttemptConnection < 2) && !bWasConnected) {
            startReconecTimer(sAddress);
        }
        else {
            if(CountAttemptConnection == 2) { // in third connection attempt we checking if Device pairing and try unpair if needed
                checkIsDevicePairedAndTryUnpair(sAddress);
            }

            CountAttemptConnection = 0;
            bWasConnected = false;

            // Each retry also raises the stack counter, and only a connect or a type switch clears
            // it. After more than 3 retries, with no five-minute timer running, a 15-second
            // warning is shown for device types 1 and 2.
            if((CoutAttemmptToCheckBTstck > 3) && (timerBadStack == null)) {
                CoutAttemmptToCheckBTstck = 0;
                SioDevice devCurr = devListSingl.getDevice(sAddress);
                if (devCurr != null) {
                    int device_type = devCurr.getDeviceType();
                    if(device_type == 1 || device_type == 2) {
                        String message = String.format("Can't connect to device %s\nIf the Bluetooth device %s is active and properly setup, try turn Bluetooth OFF then ON using the Android Bluetooth Settings app on this mobile device. Then try to connect device %s again",
                                devCurr.getDeviceName(), devCurr.getDeviceName(), devCurr.getDeviceName());
                        SdmHandler.gLogger.putt("DeviceHandler.Toast: %s\n", message);
                        showWarningWithAutoDismiss(message, 15000);
                        startBadStackTimer(sAddress);
                    }
                }
            }

            result = false;
        }
        return result;
    }

    // Change Type of Bluetooth connection
    void ReturnOldBluetoothType(SioDevice dev){
        // Undoes a BLE/classic switch. If a switch is in progress (state above 0), the saved type
        // is put back and the switch state becomes 2. ProcessConnectionState starts a switch only
        // from 0, so no new switch is tried until a connect resets it.
        if(deviceAccessorSpp.getStateChangeBtModeProc(dev) > 0){
            int oldDevType = deviceAccessorSpp.geOldDeviceType(dev);
            int newDevType = dev.getDeviceType();
            SdmHandler.gLogger.putt("DeviceHandler. ProcessConnectionState. %s\n",
                    String.format("Return the Bt Device type what was before trying to connect in other mode :\n%d -> %d", oldDevType, newDevType));
            deviceAccessorSpp.setStateChangeBtModeProc(dev, 2);
            deviceAccessorSpp.setDeviceType(dev, oldDevType);
        }
    }
    /*  Sending data from App to BT Service through Messages.
        strData will be sent to BluetoothService.java
  */
    public void SendCmdFromBLE(final String addr, final int msgID, final int iData, final int arg2, final String strData) {
        // strData travels twice: as msg.obj and as platform-default bytes under "data".
        // "ble_service" is always true here. The message is dropped when the service is not bound.
        SdmHandler.gLogger.putt("[Addr=%s] SendDataFromBLE[MsgID=%d]\n", addr, msgID);
        if(strData != null) SdmHandler.gLogger.putt("str=%s\n", strData);

        Message msg = Message.obtain(null, msgID, iData, arg2, strData);

        Bundle bundleSDM = new Bundle();; // for both transport strData and information about Device
        bundleSDM.putString("address", addr);

        if (strData != null) {
            bundleSDM.putByteArray("data", strData.getBytes());
        }
        bundleSDM.putBoolean("ble_service", true);
        msg.setData(bundleSDM);
        if (bBounded) mBTServiceBinder.IncomingProc(msg);
    }

    /*  Sending Message from App to BT service to Connect or Disconnect
  */
    public void SendConnectDisconnectToBTservice(SioDevice dev, int mode_reconnect) {
        // Message 102 with arg1 0 or 1 from doConnectDisconnect; setBLEState sends 1.
        Message msg = Message.obtain(null, 102);
        msg.arg1 = mode_reconnect;
        msg.arg2 = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("device_type", dev.getDeviceType());

        bundle.putString("name", dev.getDeviceName());
        bundle.putString("ble_name", dev.getBleName());
        int bleServiceType = -1;
        // bleServiceType is -1 unless the device has a BLE device, in which case it comes from the
        // scanner parameters.
        if(dev.getBleDevice() != null) {
            bleServiceType = dev.getScannerParams().bleServiceType;
        }
        bundle.putInt("bleServiceType", bleServiceType);
        bundle.putString("address", dev.getDeviceAddr());
        SdmHandler.gLogger.putt("DeviceHandler.SendConnectDisconnectToBTservice: service_type = %d \n", bleServiceType);

        msg.setData(bundle);
        // Unlike the other senders, this call does not check bBounded, so the service must be
        // bound.
        mBTServiceBinder.IncomingProc(msg);
    }


    // Updates the BT Bond State of a device
    public void SetBoundState(int newState, String bond_address) {
        // Records the bond state on a listed device, then reacts to bonding and bonded.
        SdmHandler.gLogger.putt("DeviceHandler.SetBoundState. Bond_Addr:%s - Cur_Addr:%s\n", bond_address, strCurrentAddrReconnect);

        SioDevice dev = devListSingl.getDevice(bond_address);
        if(dev != null) deviceAccessorSpp.setBoundState(dev, newState);

        switch(newState) {
            // While bonding, the pending connect timeout is removed so that it cannot report a
            // failure during the pairing.
            case BluetoothDevice.BOND_BONDING:
                if(mHandlerCloseProgress != null) {
                    mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                }
                break;
            case BluetoothDevice.BOND_BONDED:
                // leDevConf is set only for a listed address. An unlisted one leaves its previous
                // value.
                if(dev != null) leDevConf = deviceAccessorSpp.getBleDevice(dev);
                if(leDevConf != null) {
                    stopFirstCommandTimers();
                    SdmHandler.gLogger.putt("BOND_BONDED. Need to start ConfigBLEdevice\n");
                    if (handlerStartCofig != null) {
                        SdmHandler.gLogger.putt("BOND_BONDED. removeCallbacks(runnableStartCofig)\n");
                        handlerStartCofig.removeCallbacks(runnableStartCofig);
                    }
                    // Bonded: the first-command timers of every device are cancelled and
                    // ConfigBLEdevice is scheduled 700 ms later, replacing any run already
                    // waiting.
                    if (handlerStartCofig != null)
                        handlerStartCofig.postDelayed(runnableStartCofig, 700L);
                }
                break;
        }
    }

    /**
     * Drives progress type 2 while a BLE name is read. 1 opens it; 2, 3, 5 and 8 change its text;
     * 4 stores the received name; 0 and 6 close it. Other values do nothing.
     */
    public void ParseTruBleName(int idType, final String addr, final String strData, final String bleNameFromEProm) {
        SioDevice dev;
        String strMessageToast="";

        SdmHandler.gLogger.putt("DeviceHandler. updateProgressNameBLE[%s] [status=%d]\n", addr, idType);
        switch (idType){
            case 0: // failed: hide progress in any case
                strMessageToast = String.format("READ BLE NAME [%s]: FAILED", addr);
                showToast(strMessageToast, addr);
                callbacks.HideProgress(addr, 2);
                callbacks.ProgressMessage(addr, 2, 2, "", "");
                break;
            case 1: // Show Progress
                callbacks.ShowProgress(addr, 2, "Getting BLE device information", "Preparation...");
                callbacks.ProgressMessage(addr, 2, 0, "Getting BLE device information", "Preparation...");
                break;
            case 2:
                strMessageToast ="Set COMMAND MODE";
                callbacks.UpdateProgress(addr, 2, strMessageToast);
                callbacks.ProgressMessage(addr, 2, 1, "", strMessageToast);
                break;
            case 5:
                strMessageToast ="Set STREAM MODE";
                callbacks.UpdateProgress(addr, 2, strMessageToast);
                callbacks.ProgressMessage(addr, 2, 1, "", strMessageToast);
                break;
            case 3:
                strMessageToast ="Read ble name";
                callbacks.UpdateProgress(addr, 2, strMessageToast);
                callbacks.ProgressMessage(addr, 2, 1, "", strMessageToast);
                break;
            // 8 also restarts the 11000 ms connect timeout, giving the retry the full time again.
            case 8: // retry reading the ble name
                strMessageToast ="Retry to read ble name";
                callbacks.UpdateProgress(addr, 2, strMessageToast);
                callbacks.ProgressMessage(addr, 2, 1, "", strMessageToast);

                SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show ConnectProgress. 11 sec(BLENAME_RETRY)\n");
                if( mHandlerCloseProgress != null ) {
                    mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                    mHandlerCloseProgress.postDelayed(runnableCloseProgress, 11000L);
                }
                break;
            case 4: // ble name received
                strMessageToast = String.format("%s\nBLE name:%s",addr, strData );
                showToast(strMessageToast,addr);
                // hide progress when all will completed
                SdmHandler.gLogger.putt("DeviceHandler. updateProgressNameBLE[%s] [BLENAME_RECEIVED=%s]\n", addr, strData);

                // The name is stored even when it is null, but it is pushed to the service only
                // when non-null.
                devListSingl.updateBleName(addr, bleNameFromEProm);
                if (bleNameFromEProm != null ) {
                    setBleName(addr, bleNameFromEProm);
                }
                callbacks.ProgressMessage(addr, 2, 1, "", "");
                break;
            case 6: // finished: take the name from the adapter if the device is still unnamed
                dev = devListSingl.getDevice(addr);
                // A device still named "BLE device" takes the adapter's name, which
                // updateDeviceWithNewName saves and pushes to the service.
                if((dev != null) && (dev.getDeviceName().equals("BLE device"))) {
                    SdmHandler.gLogger.putt("DeviceHandler.ParseTruBleName. Still 'Ble device'\n");
                    BluetoothDevice bdDevice = UtilsSDM.getBluetoothAdapter(context).getRemoteDevice(addr);
                    if(bdDevice != null) {
                        String scan_name = bdDevice.getName();
                        if ((scan_name != null) && (scan_name.length() > 0)) {
                            SdmHandler.gLogger.putt("DeviceHandler.ParseTruBleName. Set name: %s\n", scan_name);
                            devListSingl.updateName(addr, scan_name);
                            updateDeviceWithNewName(dev, scan_name);
                        }
                    }
                }

                callbacks.HideProgress(addr, 2);
                callbacks.ProgressMessage(addr, 2, 2, "", "");
                break;
        }
    }

    /**
     * Handles progress and failure policy for a new state. Failure state 1 for the current
     * reconnect address either schedules a retry, setting device state 6, or, once retries are
     * used up, tries the other Bluetooth type once before a failure toast. State 3 clears the
     * counters and the retry timer and reports a finished type switch.
     */
    public void ProcessConnectionState(String addr, int newDeviceState) {
        SioDevice dev;

        // Need to Hide Progress in any case when connect state was changed
        if((newDeviceState == 4)
                || (newDeviceState == 1)
                || (newDeviceState == 0)
                || (newDeviceState == 3)
                || (newDeviceState == 6))
            MakeProgress(addr, 4, "");

        dev = devListSingl.getDevice(addr);

        // Failures of other addresses, such as auto-reconnect ticks, are not retried here.
        if((newDeviceState == 1) && (strCurrentAddrReconnect.equals(addr))){
            if(!TryToReconnectAfterFail(addr)){
                boolean bNeedChangeDeviceType = true;

                // A switch starts only from switch state 0 and only for the model names checked
                // here. The old type is saved, the stack counter restarts, and ConnectSPP or
                // connectBLE reconnects with the other type.
                if((dev != null) && (deviceAccessorSpp.getStateChangeBtModeProc(dev) == 0)) {
                    if(dev.getDeviceType() == 2) { // we try to change bluetooth TYPE to other (SPP type)
                        /* only Trumobile can try in other Bluetooth type */
                        if (ScannerHandler.isDeviceScanfob(dev.getDeviceName())) {
                            SdmHandler.gLogger.putt("DeviceHandler.StartChange BT TYPE: BLE->SPP (DevType:%d)\n", dev.getDeviceType());
                            CoutAttemmptToCheckBTstck = 0;
                            bNeedChangeDeviceType = false;
                            deviceAccessorSpp.setStateChangeBtModeProc(dev, 1);
                            deviceAccessorSpp.setOldDeviceType(dev, dev.getDeviceType());
                            sdmHandler.ConnectSPP(addr);
                        }
                    }
                    else if ((dev.getDeviceType() == 1) && ScannerHandler.isDeviceScanfob(dev.getDeviceName())) {
                        SdmHandler.gLogger.putt("DeviceHandler.StartChange BT TYPE: SPP->BLE (DevType:%d)\n", dev.getDeviceType());
                        CoutAttemmptToCheckBTstck = 0;
                        bNeedChangeDeviceType = false;
                        deviceAccessorSpp.setStateChangeBtModeProc(dev, 1);
                        deviceAccessorSpp.setOldDeviceType(dev, dev.getDeviceType());
                        sdmHandler.connectBLE(addr);
                    }
                }

                // No switch was started, so any switch already in progress is undone and the
                // failure is toasted.
                if (bNeedChangeDeviceType) {
                    ReturnOldBluetoothType(dev);
                    showToast("Connection to device " + devListSingl.getDevice(addr).getDeviceName() + " failed", addr);
                }
            } else {
                // A retry is pending, so the device is shown in state 6 until the retry's result
                // arrives.
                if(dev != null){
                    deviceAccessorSpp.setDeviceState(dev, 6);
                    callbacks.onConnectionStatus(addr, 6);
                }
            }
        }
        // Connected: both counters reset and bWasConnected is set, so a later failure will not
        // retry at once.
        if(newDeviceState == 3) {
            CountAttemptConnection = 0;
            CoutAttemmptToCheckBTstck = 0;
            bWasConnected = true;
            stopReconecTimer();
            if(dev != null){
                // A switch that ended in a connection is reported when the type changed, e.g. old
                // 2 and new 1 give "Low Energy(BLE) -> Classic(SPP)". The switch state then
                // returns to 0.
                if(deviceAccessorSpp.getStateChangeBtModeProc(dev) > 0){
                    int oldType = deviceAccessorSpp.geOldDeviceType(dev);
                    int newType = dev.getDeviceType();
                    if(oldType != newType) {
                        // The text table is indexed by device type and covers types 0 to 3.
                        String[] name_bt_device_type = {"Unknown", "Classic(SPP)", "Low Energy(BLE)", "Dual Mode{SPP and BLE)"};
                        String strMessage = String.format("Bluetooth Type of Device changed:\n%s -> %s",
                                name_bt_device_type[oldType], name_bt_device_type[newType]);
                        SdmHandler.gLogger.putt("DeviceHandler. ProcessConnectionState. %s\n", strMessage);
                        showToast(strMessage, addr);
                    }
                    deviceAccessorSpp.setStateChangeBtModeProc(dev, 0);
                }
            }
        }
        else bWasConnected = false;
    }

    void UpdateBluetoothDeviceType(SioDevice device)
    {
        // Refreshes the adapter-reported Bluetooth type for device types 1, 2 and 11. It returns
        // early with no adapter, no device or no connect permission.
        BluetoothAdapter m_BluetoothAdapter = UtilsSDM.getBluetoothAdapter(context);

        if(m_BluetoothAdapter==null || device==null ||
                !CheckPermissionsBluetooth.hasBluetoothConnectPermissions(context) )
        {
            SdmHandler.gLogger.putt("DeviceHandler.UpdateBluetoothDeviceType -- else --\n");
            return;
        }

        if(device.getDeviceType()!=1 && device.getDeviceType()!=2 && device.getDeviceType()!=11)
            return;

        String addr = device.getDeviceAddr();


        //sometimes O (oh) instead of 0(zero) appears
        if(addr != null && addr.length()==17)
        {
            // In a 17-character address every letter O becomes the digit 0, e.g.
            // "0O:11:22:33:44:55" becomes "00:11:22:33:44:55". The corrected address is stored on
            // the device.
            if(addr.contains("O"))
            {
                String fixedAddr = addr.replace("O", "0");
                deviceAccessorSpp.setDeviceAddr(device, fixedAddr);

                SdmHandler.gLogger.putt("DeviceHandler.UpdateBluetoothDeviceType[%s]: replase 'O' to '0'\n", addr);
                addr = fixedAddr;
            }
        }

        BluetoothDevice ds = null;
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and the empty
        // catch turns that into a silent return.
        try {
            ds = m_BluetoothAdapter.getRemoteDevice(addr);
        } catch (Exception e) {}

        if(ds==null)
            return;

        int deviceType = ds.getType();  //TYPE_CLASSIC=1, TYPE_DUAL=3, TYPE_LE=2
        int iOldDevType = device.getBtDeviceType();

        // Only a positive type that differs from getBtDeviceType is saved, and only through
        // setBtDeviceType. getDeviceType is not changed.
        if(deviceType >0 && iOldDevType != deviceType) {
            SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect. UpdateBluetoth Device Type: %d->%d\n", iOldDevType, deviceType);
            devListSingl.setBtDeviceType(addr, deviceType);
        }

    }


    /**
     * Adds the antenna index according to antenna_post_type: 1 appends, so "E200" with antenna 2
     * gives "E200[2]"; 2 prepends, giving "[2]E200". Other types, a null device and a negative
     * index leave the text unchanged.
     */
    String antennaPost(SioDevice device, String id, int antenna_index) {
        if (device == null)
            return id;

        if (antenna_index < 0)
            return id;

        if (device.getScannerParams().antenna_post_type == 1)
            id = String.format("%s[%d]", id, antenna_index);
        else if (device.getScannerParams().antenna_post_type == 2)
            id = String.format("[%d]%s", antenna_index, id);

        return id;
    }



    /**
     * BIND_AUTO_CREATE starts the service if needed. bBounded stays false until
     * onServiceConnected, so a second call before that binds again.
     */
    public void bindBluetoothService ()
    {
        SdmHandler.gLogger.putt("bindBluetoothService\n");
        if (bBounded == false)
        {
            ComponentName comName = new ComponentName(context.getPackageName(), BluetoothService.class.getName());
            Intent i = new Intent().setComponent(comName);
            context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);


        }
    }


    /**
     * Renames a listed device to entry iType of BlE_ATTACHED_DEVICE. It then resends the
     * connection status and starts the first-command timer after 500 ms, repeating every 20 s
     * until the device is connected.
     */
    public void changeBlueSnapType (String strAddr, int iType)
    {

        SioDevice dev = devListSingl.getDevice(strAddr);
        if(dev==null)
            return;

        String[] deviceNames = ConstantsSdm.BlE_ATTACHED_DEVICE.clone();
        String new_name = deviceNames[iType];
        String addr = "";

        // For entries 0 and 1, the last four hex digits of a 17-character address are appended,
        // e.g. "00:11:22:AA:BB:CC" gives "<entry>-BBCC". Any other address length leaves only the
        // "-".
        if(iType == 0 || iType == 1)    //BlueSnap
        {
            if(strAddr != null && strAddr.length() == 17)
                addr = strAddr.replace(":", "").substring(8);
            new_name = new_name + "-" + addr;
        }

        SdmHandler.gLogger.putt("changeBlueSnapType(from  settings): addr:%s old name: %s  new_name: %s\n",strAddr, dev.getDeviceName(), new_name);
        updateDeviceWithNewName (dev, new_name);

        callbacks.onConnectionStatus(strAddr, dev.getDeviceState());
        startFirstCommandTimer (dev.getDeviceAddr(), 500, 20000);

    }



    /**
     * Stores the genuine result on the device and on the service's scanner object, so a bound
     * service is needed. Returns the nag text to post for this scan.
     */
    String checkGenuine(String strAddr, String strName, SioDevice device)
    {
        long count = device.getScans();

        int dev_type = device.getDeviceType();

        Boolean bGenuine = sdmHandler.isGenuine(strAddr, strName, dev_type);
        deviceAccessorSpp.setGenuine(device, bGenuine);

        ScannerHandler sh = mBTServiceBinder.getScanner(strAddr);
        if(sh!=null)
            sh.setGenuine(bGenuine);

        // A genuine device gets "". A non-genuine one gets its model's nag text only when the scan
        // count is a multiple of 3, e.g. on scans 3 and 6 but not 4.
        boolean isGenuineNeeded = false;
        String t_genuine_device_name = "";
        if (!bGenuine) {
            t_genuine_device_name = makeGenuineNagText(strName);
            // nag only on every third scan
            if (count % 3 == 0) {
                isGenuineNeeded = true;
            }
        }

        if(isGenuineNeeded==false)
            t_genuine_device_name="";

        SdmHandler.gLogger.putt("DeviceHandler.checkGenuine[%s]: %s\n", strName, t_genuine_device_name);

        return (t_genuine_device_name);
    }

    /**
     * Non-BLE devices always support battery levels. A BLE device supports them unless it has an
     * LeDevice with service type 0 and a name outside the listed models.
     */
    boolean checkSupportBatteryLevel(SioDevice device)
    {
        boolean bSupport = false;
        if(device==null)
            return bSupport;

        boolean bBLE = device.getDeviceType() == 2 ;
        if(!bBLE)
            return true;

        String strName = device.getDeviceName();

        LeDevice leDevice = deviceAccessorSpp.getBleDevice(device);
        int  type_serv = (leDevice!=null) ? leDevice.getBleServiceType() : -1;

        // Without an LeDevice the service type counts as -1, which passes the != 0 test.
        if(type_serv!=0 ||  ScannerHandler.isDeviceDB9(strName) || ScannerHandler.isDeviceRS3(strName) ||
           ScannerHandler.isDeviceRS4(strName) ||  ScannerHandler.isDeviceDX1(strName) || ScannerHandler.isDeviceNF2(strName) || ScannerHandler.isDeviceNF4(strName))
            bSupport = true;

        SdmHandler.gLogger.putt("checkSupportBatteryLevel: %B\n", bSupport);

        return bSupport;
    }



    /**
     * Matches only the key configured as trigger. Entries 1, 2 and 3 of
     * trigger_command_mode_key_arr_sdm map to key codes 24, 25 and 84 (KeyEvent.KEYCODE_SEARCH).
     * Any other setting leaves the code at 0, which never matches.
     */
    public boolean checkTriggerKeyCode(int action, int keyCode, int event_time) {
        //KEYCODE_VOLUME_UP   24   KEYCODE_VOLUME_DOWN  25   KEYCODE_HEADSETHOOK   79   KEYCODE_UNKNOWN=0   KEYCODE_MUTE = 91

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        boolean bEnableButtons = prefs.getBoolean("pref_enable_triggers_btn", false);
        String buttonMode = prefs.getString("pref_trigger_command_mode_key_sdm", "Disable");

        SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[Enable: %B]: KeyCode=%d  Action=%d \n", bEnableButtons ,  keyCode ,event_time);


        if(bEnableButtons==false)
            return false;

        // The stored preference text is compared with the resource strings, so the array's order
        // fixes the mapping.
        List<String> listLocale = Arrays.asList(context.getResources().getStringArray(R.array.trigger_command_mode_key_arr_sdm));

        int localeCode=0;
        if (buttonMode.equals(listLocale.get(1)))
            localeCode = 24;
        else if (buttonMode.equals(listLocale.get(2)))
            localeCode = 25;
        else if (buttonMode.equals(listLocale.get(3)))
            localeCode = 84;

        boolean bRet = false;
        // With action -1 any event value matches. Otherwise event_time must equal action, e.g.
        // ProcessKeyEvent needs its keyAction to be 0.
        boolean bRightEventAction = action != -1 ? event_time==action : true;

        if (bRightEventAction && (keyCode == 24 || keyCode == 25 || keyCode == 84) && localeCode == keyCode) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Entry point for a requested connect or disconnect. It stops the device's auto-reconnect and
     * makes the address the current reconnect target, which the progress timeout and failure
     * retries use. device must be non-null.
     */
    public boolean connectDisconnect(SioDevice device, int iConnect, Context contex)
    {
        String strAddr = device.getDeviceAddr();
        stopAutoReconnectTimer (strAddr);
        // Set before the request, so a failure status for this address starts the retry chain.
        strCurrentAddrReconnect = strAddr;

        return connectDisconnectLocal(device, iConnect,  contex);
    }


    /**
     * Returns true once the request is handed on, or at once for a connect to an already connected
     * device. Returns false when the service is not bound. A null device passes the checks and
     * reaches doConnectDisconnect, which only logs.
     */
    public boolean connectDisconnectLocal(SioDevice device, int iConnect, Context contex)
    {
        boolean nResult = false;
        boolean needKillConstantBeforDisconection  = false;

        if (device != null) {

            // Disconnects of scanner types 21, 22 or 41 with rfid_constant_read set are marked so
            // that askDisablCMode can ask first.
            if(iConnect==0) {
                boolean bBLE = device.getDeviceType() == 2;
                int dev_sn_type  =device.getBleServiceType();

                int scannerType = ScannerHandler.detectScannerType(device.getDeviceName(), bBLE, dev_sn_type);

                SdmHandler.gLogger.putt("DeviceHandler. connectDisconnectLocal[%s]. iConnect=%d  bBLE=%B ScannerType=%d const_read=%B\n",
                        device.getDeviceAddr(), iConnect, bBLE, scannerType, device.getScannerParams().rfid_constant_read);

                if((scannerType==22 || scannerType==21|| scannerType==41) &&
                    device.getScannerParams().rfid_constant_read) {
                    needKillConstantBeforDisconection = true;
                    SdmHandler.gLogger.putt("DeviceHandler. Stop Constants read before disconnect for SCANNER: %d\n", scannerType);
                }
            }else
            {
                // A connect marks the device active and saves it before anything else.
                if (deviceAccessorSpp.getActive(device) == false) {
                    deviceAccessorSpp.setActive(device, true);
                    devListSingl.updateDeviceMainValue(device);
                }

                // Already connected: the list is refreshed, a toast is shown and true is returned
                // without contacting the service.
                if (device.getDeviceState() == 3) { //Already connected
                    callbacks.sendUpdateDeviceList(device.getDeviceAddr());
                    SdmHandler.gLogger.putt("DeviceHandler.Device already connected: %s ****\n", device.getDeviceAddr());
                    showToast(String.format("%s[%s] is already connected.", device.getDeviceName(), device.getDeviceAddr()), device.getDeviceAddr());
                    return true;
                }
            }
        }


        boolean bStatus = false;
        if (bBounded == false)
            return bStatus;

        nResult = true;
        // The dialog is only used when UI is shown and DeviceManagerActivity exists; otherwise the
        // disconnect goes ahead directly.
        if(needKillConstantBeforDisconection==false || !SdmHandler.isShowUI  || (DeviceManagerActivity.instance==null))
            doConnectDisconnect(device, iConnect);
        else
            askDisablCMode(device, contex);



        return nResult;
    }


    /**
     * Once this runs, BtCmdProcData ignores service messages. When bound, the service gets message
     * 101 before it is unbound and stopped.
     */
    public void deinit()
    {
        SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [BEGIN]\n");
        // The flag is set and the timers and local receiver are released before the bound check,
        // so this happens even when the service is not bound.
        bProcDeinit = true;

        stopFirstCommandTimers();
        stopAutoReconnectTimers ();
        stopStreamMonitorTimers ();
        stopBadStackTimer ();
        stopSetupTimers ();

        LocalBroadcastManager.getInstance( context).unregisterReceiver(mMessageReceiver);

        if (bBounded == false)
            return;


        SdmHandler.gLogger.putt("DeviceHandler. before sending UNREGISTER message\n");
        Message msg = Message.obtain(null,  101);
        mBTServiceBinder.IncomingProc(msg);


        SdmHandler.gLogger.putt("before unbindService\n");
        context.unbindService(mConnection);

        SdmHandler.gLogger.putt("after unbindService\n");
        ComponentName comName = new ComponentName(context.getPackageName(), BluetoothService.class.getName());
        Intent i = new Intent().setComponent(comName);

        context.stopService( i);
        SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [END]\n");
        // The bound flag is cleared once the service has been unbound and stopped.
        bBounded = false;

    }



    /**
     * Routes a request by device type. iConnect 0 disconnects and any positive value connects. The
     * value 2 used by auto-reconnect skips the progress dialog.
     */
    void doConnectDisconnect(SioDevice device, int iConnect)
    {
        if(device==null)
        {
            SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect: device== null\n");
            return;
        }

        SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect [%s] [dev_type:%d]. iConnectIn=%d\n",
                device.getDeviceAddr(), device.getDeviceType(), iConnect);

        // Both 1 and 2 become connect request 1, so the service never sees the value 2.
        int iConnResult = iConnect>0?1:0;

        if(iConnResult > 0)
        {
            //Update Bluetooth device type (BT or BT+BLE)
            UpdateBluetoothDeviceType (device);
        }


        // MakeProgress receives 0 or 1, which it treats as disconnect or connect progress.
        int dev_type = device.getDeviceType();
        //UI
        if(iConnect<2)
            MakeProgress(device.getDeviceAddr(), iConnResult,"");
        // A disconnect records user intent 0 on the device.
        if(iConnResult == 0) {
            deviceAccessorSpp.setUserIntentState(device, iConnResult);
        }

        // BLE devices (type 2) are handed to bleHandler on the main thread and also reach the
        // service message below. Type 5 goes only to SioLLRP and returns.
        if (dev_type == 2 && bleHandler != null) {
            int finalIConnResult = iConnResult;
            new Handler(Looper.getMainLooper()).post(() ->
                    bleHandler.ConnectDisconnect(device.getDeviceAddr(), finalIConnResult, devListSingl.getCommonParams().bAutoReconnect));

        } else if(dev_type==5) {
            if(iConnResult==0)
                SioLLRP.getInstance().disconnectLLRP( device.getDeviceAddr());
            else
                SioLLRP.getInstance().connectLLRP( device.getDeviceAddr());
            return;
        }

        // Reached by every type except 5, including BLE devices and BLE devices without a
        // bleHandler.
        SendConnectDisconnectToBTservice(device, iConnResult);
    }


    /**
     * Sends with bytesCount 0.
     */
    public int doSendCommand (String strAddr, byte[]data)
    {
        return doSendCommand (strAddr, data, 0);
    }


    /**
     * Returns 0 when a scan request was built. Returns 1 when the device is unknown, not connected
     * or in neither model group. 0 is returned even if the service is unbound and nothing was
     * sent.
     */
    public int doSendScanCommand (String strAddr)
    {
        SioDevice device = devListSingl.getDevice(strAddr);
        if(device == null)
        {
            return 1;
        }

        SdmHandler.gLogger.putt("DeviceHandler.doSendScanCommand\n");

        //If address in list and connected
        if (device.getDeviceState() == 3)  //connected
        {
            ScannerParams scannerParams = device.getScannerParams();
            String strName = device.getDeviceName();

            SdmHandler.gLogger.putt("send SendScanCommand for device %s (%s)\n", strAddr, device.getDeviceName());


            // First model group: message 122 carrying only the address.
            if (     ScannerHandler.isDeviceScanfob(strName)
                    || ScannerHandler.isDeviceScanfob2Di(strName)
                    || ScannerHandler.isDeviceDISTO(strName)
                    || ScannerHandler.isDeviceU1862(strName)
                    || ScannerHandler.isDeviceScanfobQID(strName)

                    ) {
                Message msg = Message.obtain(null, 122);
                Bundle b = new Bundle();
                b.putString("address", strAddr);
                msg.setData(b);
                if (bBounded)
                    mBTServiceBinder.IncomingProc(msg);

                return  0;
            }

            // Second model group: message 104 carrying the device's tag type, delimiter, posting
            // formats and constant-read flag.
            if(    ScannerHandler.isDeviceFS900(strName)
                 || ScannerHandler.isDeviceIdBlue(strName)

                 || ScannerHandler.isDeviceScanfobUHF(strName)
                 || ScannerHandler.isDeviceScanfobHF(strName)
                 || ScannerHandler.isDeviceUhf1128(strName)

                 || ScannerHandler.isDeviceNF4(strName)


                    ) {


        SdmHandler.gLogger.putt("VOLUME UP - start TAG reading\n");

        Message msg = Message.obtain(null, 104);

        Bundle b = new Bundle();
        b.putString("address", strAddr);
        b.putString("tag_type", scannerParams.tag_type);
        b.putString("rfid_delimiter", scannerParams.rfid_delimiter);
        b.putString("epc_posting_format", scannerParams.epc_posting_format);
        b.putString("pc_posting_format", scannerParams.pc_posting_format);
        b.putString("crc_posting_format", scannerParams.crc_posting_format);
        b.putString("byte_order_post", scannerParams.byteOrderPost);
        b.putString("tid_posting_format", scannerParams.tid_posting_format);
        b.putString("utidu_posting_format", scannerParams.utidu_posting_format);
        b.putString("userdata_posting_format", scannerParams.userdata_posting_format);
        b.putString("write_id_format", scannerParams.write_id_format);
        b.putString("userdata_size", scannerParams.userdata_size);
        b.putBoolean("rfid_constant_read", scannerParams.rfid_constant_read);

        msg.setData(b);

        if (bBounded == true)
            mBTServiceBinder.IncomingProc(msg);

        return 0;  //command send

    }
                return 1;

        }

        SdmHandler.gLogger.putt("DeviceHandler:Scanner is not connected now\n");

        return 1;
    }


    /**
     * Message 153 with the address; nothing is sent when unbound.
     */
    public void getPasketFlags(String strAddr) {
        SdmHandler.gLogger.putt("DeviceHandler. getPasketFlags[%s]\n", strAddr);

        Message msg = Message.obtain(null,  153);
        Bundle b = new Bundle();
        b.putString("address", strAddr);
        msg.setData(b);

        if (bBounded == true)
            mBTServiceBinder.IncomingProc(msg);
    }



    /**
     * Decides whether a scan is still posted (true) or consumed here (false). The do/while(false)
     * block is left by break at the first matching case, in this order: tag-write mode, built-in
     * type 6, EPC monitor, ID clone, FN key, heartbeat.
     */
    boolean internalDataProcessing(String strAddr, SioDevice device, String readMessage, int  builtIn )
    {
        String strDevName = "";
        long millisCurrentTime = Calendar.getInstance().getTimeInMillis();
        if(device!=null)
            strDevName = device.getDeviceName();
        SdmHandler.gLogger.putt("internalDataProcessing.Addr:%s, Name:%s, BuiltIn:%d\n", strAddr, strDevName, builtIn);

        boolean bNormilizeScanOut = true;

        do {
            // Tag-write mode. A stored tag id means this scan is the tag to write, so that id is
            // written to it. The settings fragment is told first, on the main thread.
            if (deviceAccessorSpp.getScannerOptionOpened(device) == true) {
                //Checking if the tag we scanned is what we were waiting
                String write_tag_id = deviceAccessorSpp.getTagID(device);

                if (write_tag_id!=null && write_tag_id.length() > 0)
                {
                    new Handler(Looper.getMainLooper()).post(() ->{
                        SettingsFragment.updateWriteTagState(strAddr, 0, 0);
                    });
                    writeEPC(strAddr, write_tag_id);
                    bNormilizeScanOut = false;

                    SdmHandler.gLogger.putt("internalDataProcessing.writeEPC\n");

                } else {
                    // Without a tag id, the toast appears only when more than 4 whole seconds have
                    // passed, i.e. at least 5000 ms, because of the integer division.
                    long diff = (millisCurrentTime - m_lastignoretime) / 1000;

                    if( diff > 4)
                    {
                        bNormilizeScanOut = false;

                        SdmHandler.gLogger.putt("internalDataProcessing.Scanning is ignored when Writing Tag\n");

                        showToast("Scanning is ignored when Writing Tag", strAddr);
                        m_lastignoretime = millisCurrentTime;
                    }

                }
                break;
            }

            //if BuitIn2
            if(builtIn == 0x6)
            {
                // Built-in type 6 ends the checks here. It is consumed only while the settings
                // fragment waits for a tag with data to write; otherwise it is posted. The monitor
                // and clone cases below never see it.
                if(isTryingToWriteEPCOnBuiltIn(readMessage))
                {
                    bNormilizeScanOut = false;

                    SdmHandler.gLogger.putt("DeviceHandler.internalDataProcessing.try to write EPC to builtIn2\n");

                    writeEPCToBuiltIn (1, readMessage);
                    SdmHandler.gLogger.putt("internalDataProcessing.Write EPC Built-In process\n");

                }
                break;
            }


            //Monitor EPC
            if(isMonitorEPCOpened)
            {
                // The monitor gets the device name and address. "built-in" remains only when the
                // device is null.
                bNormilizeScanOut = false;

                strDevName = "built-in";
                if(device!=null)
                    strDevName = device.getDeviceName();

                Intent intent = new Intent("scan_data_event");
                intent.putExtra("device_address", strAddr);
                intent.putExtra("device_name", strDevName);
                intent.putExtra("scan_data", readMessage);
                LocalBroadcastManager.getInstance( context).sendBroadcast(intent);
                SdmHandler.gLogger.putt("internalDataProcessing.isMonitorEPCOpened\n");

                break;
            }

            //Clone ID
            if(isCloneIdOpen)
            {
                // The clone screen gets only the scan text, without address or name.
                bNormilizeScanOut = false;
                Intent intent = new Intent("scan_data_event");
                intent.putExtra("scan_data", readMessage);
                LocalBroadcastManager.getInstance( context).sendBroadcast(intent);
                SdmHandler.gLogger.putt("internalDataProcessing.Scanning is ignored when cloning id\n");

                break;
            }


            //FN button show keyboard
            if ( ScannerHandler.isDeviceScanfob(device.getDeviceName()) && readMessage.equals("FN"))
            {
                // The first FN press after a connect makes the counter 1 and hides the keyboard,
                // the second makes it 2 and shows it, and so on.
                bNormilizeScanOut = false;
                keyboardShowCounter++ ;

                if(keyboardShowCounter % 2 == 0)
                    sdmHandler.showSoftKeybord();
                else
                    sdmHandler.hideSoftKeyboard();

                SdmHandler.gLogger.putt("internalDataProcessing.FN\n");
                break;

            }


            //Heartbeat tag processing
            if( HeartbeatTag != null && HeartbeatTag.length() > 0 && HeartbeatTag.equals(readMessage) )
            {
                // A heartbeat is never posted. It starts a new stream monitor when monitoring is
                // configured and no timer runs; parseDataFromDevice has already stopped the
                // previous one.
                bNormilizeScanOut = false;
                if(device.getScannerParams().stream_monitor_time > 0 && deviceAccessorSpp.getTimerStreamMonitor(device) == null )
                {
                    startStreamMonitorTimer(strAddr);
                }
                SdmHandler.gLogger.putt("internalDataProcessing.HeartbeatTag\n");

            }


        }while(false);

        SdmHandler.gLogger.putt("internalDataProcessing: %B\n", bNormilizeScanOut);

        return bNormilizeScanOut;

    }

    // Returns the data to report for an iTag button press, or null when the press was used as a scan trigger
    byte[] isITagDevice(SioDevice device, byte[] buf){
        // A null device or any scanner type other than 35 gets buf back unchanged.
        if(device == null)
            return buf;

        String iTagName = device.getDeviceName();
        String iTagAddr = device.getDeviceAddr();

        int type = ScannerHandler.detectScannerType(iTagName, device.getDeviceType()==2, device.getBleServiceType());
        if(type != 35)
            return buf;


        // The button action is stored in stream_monitor_time. 0 posts the device name, 1 posts the
        // time, 2 triggers another connected device, 3 and 4 trigger a built-in scanner. Actions 2
        // to 4 and unknown values return null.
        int iButtonAction = device.getScannerParams().stream_monitor_time;

        SdmHandler.gLogger.putt("DeviceHandler.isITagDevice: iButtonAction=%d\n", iButtonAction);

        SioDevice iTag;

        switch(iButtonAction) {
            case 0:
                return iTagName.getBytes();

            // Posts the current time as "yyyy-MM-dd HH:mm:ss.SSS" from %tF, %tT and %tL.
            case 1:
                Calendar c = Calendar.getInstance();
                String strTime = String.format("%tF %tT.%tL", c, c, c);
                return strTime.getBytes();

            case 2:
                SearchableList<SioDevice> list = devListSingl.getConnectedList();

                // Needs at least two connected devices. The first listed device is used, unless it
                // is this one; then the second is used.
                if( list.size() > 1 ) {
                    iTag = list.get(0);
                    String iTagName1 = iTag.getDeviceAddr();
                    if (iTagName1.equals(iTagAddr)){        //current is iTag. get second iTag
                        iTag = list.get(1);
                        iTagName1 = iTag.getDeviceAddr();
                    }
                    sdmHandler.sendScanCommand(iTagName1);
                }
                break;
            case 3:
            case 4:
                if(sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
                    SearchableList<BuiltInScannerSettings> mBuiltInScannersSettings = sdmHandler.getBuiltInScannersSettingsList();
                    // Action 3 uses built-in index 0 and action 4 index 1. An index the settings
                    // list lacks does nothing.
                    int idx = iButtonAction - 3;

                    if(mBuiltInScannersSettings != null &&  mBuiltInScannersSettings.size() > idx) {
                        sdmHandler.sendScanCommandBuiltIn(mBuiltInScannersSettings.get(idx).builtin_type);
                    }
                }
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * True once setInitFinished has been called.
     */
    public boolean isInit(){
        return bInitFinished;
    }



    /**
     * True when one of the model checks below matches. Unknown addresses give false.
     */
    public boolean isScannerSupportTrigger( String addr){
        SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger %s\n", addr );
        SioDevice device = devListSingl.getDevice(addr);

        if (device == null)
            return false;
        String sDeviceName = device.getDeviceName();

        SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger name = %s , %s\n",
                sDeviceName, device.getBleName() );


        if (ScannerHandler.isDeviceScanfob(addr)) {
            return true;
        } else if( ScannerHandler.isDeviceScanfob2Di( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceDISTO( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceU1862( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceScanfobQID( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceFS900( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceIdBlue( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceScanfobUHF( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceScanfobHF( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceUhf1128( sDeviceName)){
            return true;
        }


        return false;
    }

    /**
     * True only while BuildInReaderSettingsFragment waits for a tag, holds tag data to write and
     * the scan text is non-empty. Any exception counts as false.
     */
    public boolean isTryingToWriteEPCOnBuiltIn(String strEpcOrData) {
        boolean bbuiltInWritingTag = false;

        try {
            if (BuildInReaderSettingsFragment.waitingForTag && BuildInReaderSettingsFragment.tagData != null) {
                if(strEpcOrData!=null && strEpcOrData.length() > 0) {
                    bbuiltInWritingTag = true;
                }
            }
        } catch (Exception e) {

            SdmHandler.gLogger.putt("isTryingToWriteEPCOnBuiltIn.Exception:%s\n", e.getMessage());
        }
        return bbuiltInWritingTag;

    }

    /**
     * Selection 1 renames the device to entry 1 plus "-" and the last four hex digits of its
     * address. Above 1 the entry is used as is, and 0 keeps the current name. The first-command
     * timer then starts with cmd as its initial delay, repeating every 20000 ms.
     */
    void setBlueSnapType(SioDevice device, String[] bluesnap_types, int cmd) {
        if (select_type_attached_bluesnap == 1) {
            String address = device.getDeviceAddr();
            String fourth_byte = "";

            // "00:11:22:AA:BB:CC" loses its colons to "001122AABBCC", and substring(8) keeps
            // "BBCC".
            if (address != null && address.length() == 17) {
                fourth_byte = address.replace(":", "");
                fourth_byte = fourth_byte.substring(8);
            }
            String name = bluesnap_types[select_type_attached_bluesnap] + "-" + fourth_byte;
            updateDeviceWithNewName(device, name);
        } else if (select_type_attached_bluesnap > 1) {
            updateDeviceWithNewName(device, bluesnap_types[select_type_attached_bluesnap]);
        }
        startFirstCommandTimer(device.getDeviceAddr(), cmd, 20000);
    }

    /**
     * Called from the constructor and when the EPC monitor closes in mode 1, so HeartbeatTag
     * always has a non-null value.
     */
    public void loadPreferences(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // get prefernces
        HeartbeatTag = sharedPref.getString("heartbeat_tag", "");

        bSound_on_scan = sharedPref.getBoolean("pref_sound_on_scan", false);


        SdmHandler.gLogger.putt("DeviceHandler.loadPreferences: pref_sound_on_scan=%B HeartbeatTag=%s\n",
                bSound_on_scan, HeartbeatTag );

    }


    /**
     * Message 149 with the address and the password under "payload"; dropped when unbound.
     */
    public void lockTag(String addr, String password) {
        SdmHandler.gLogger.putt("lDeviceHandler. ockTag device addess [%s], payload:%s\n", addr, password);
        Message msg = Message.obtain(null,     149);
        Bundle bundle = new Bundle();
        bundle.putString("address", addr);
        bundle.putString("payload", password);
        msg.setData(bundle);
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return;
        }

    } // lockTag

    /**
     * Checks model names in a fixed order and returns the text of the first match, or a generic
     * unlicensed text. Reordering the checks can change the text for a name that several checks
     * accept.
     */
    String makeGenuineNagText(String sDevName){
        String sOut = "";
        if( ScannerHandler.isDeviceSNF( sDevName)){ sOut = "Please use genuine Scanfob® NFC-BB2-LE device"; }
        else
        if( ScannerHandler.isDeviceSUH( sDevName)){ sOut = "Please use genuine Scanfob® Ultra-BB2-LE device";}
        else
        if( ScannerHandler.isDeviceRS3( sDevName)){ sOut = "Please use genuine idChamp RS3-BLE device";  }
        else
        if( ScannerHandler.isDeviceRS4( sDevName)){ sOut = "Please use genuine idChamp RS4-LE device";  }
        else
        if( ScannerHandler.isDeviceDB9( sDevName)){ sOut = "Please use genuine BlueSnap CaBLE DB9 device";  }
        else
        if( ScannerHandler.isDeviceEUA( sDevName)){ sOut = "Please use genuine idChamp-EUA device";  }
        else
        if( ScannerHandler.isDeviceScanfobUHF( sDevName)){ sOut = "Please use genuine Scanfob® Brand device or register the app";}
        else
        if( ScannerHandler.isDeviceScanfob2Di( sDevName)){ sOut = "Please use genuine Scanfob® Brand device or register the app";}
        else
        if( ScannerHandler.isDeviceScanfobHF( sDevName)){ sOut = "Please use genuine Scanfob® Brand device or register the app";}
        else
        if( ScannerHandler.isDeviceScanfob( sDevName)){ sOut = "Please use genuine Scanfob® Brand device or register the app";}
        else
        if( ScannerHandler.isDeviceRestock( sDevName)){ sOut = "Please use genuine Exampleco device";  }
        else
        if( ScannerHandler.isDeviceU1862( sDevName)){ sOut = "Please use genuine idChamp-1862 device";  }
        else
        if( ScannerHandler.isDeviceNF2( sDevName)){ sOut = "Please use genuine idChamp NF2 device";  }
        else
        if( ScannerHandler.isDeviceDX1( sDevName)){ sOut = "Please use genuine idChamp DX1 device";  }
        else
        if( ScannerHandler.isDeviceNF4( sDevName)){ sOut = "Please use genuine idChamp NF4 device"; }
        else
            sOut = "Unlicensed SerialDeviceManager";

        SdmHandler.gLogger.putt("DeviceHandler.makeGenuineNagText[%s]: %s\n", sDevName, sOut);

        return sOut;
    }



    /**
     * Stores and reports the level for a listed device that supports battery levels; show_batt
     * adds the battery-level callback.
     */
    public void onBatteryLevel( String address, int batteryLevel){
        SdmHandler.gLogger.putt("onBatteryLevel %s: %d\n", address, batteryLevel);

        int builtInCount = 0;
        BuiltInReaderManager m_builtInReaderManager = sdmHandler.getBuildInReaderManager();

        if(m_builtInReaderManager != null)
            builtInCount = m_builtInReaderManager.CountBuildInReaderPresent();

        SioDevice xDevice = devListSingl.getDevice(address);

        if( xDevice != null && checkSupportBatteryLevel( xDevice)){
            deviceAccessorSpp.setBattLevel( xDevice, batteryLevel );
            callbacks.sendUpdateDeviceList(address);
            if( xDevice.getScannerParams().show_batt)
                callbacks.onBattLevel(address, batteryLevel);

            // Below 25 a low-battery notification fires once and the device's notify flag is
            // cleared, so it does not repeat: 24 notifies, 25 does not.
            if(deviceAccessorSpp.getNeedLowBatteryNotif(xDevice) && batteryLevel < 25 ){
                final String strMessage = String.format( "Device %s  Battery %d\n", xDevice.getDeviceName(), batteryLevel );
                sdmHandler.showAutoDismissNotification("Low battery", strMessage, true, devListSingl.getCommonParams().strSoundOnOutOfRange, false, "SDM_Channel_low_battery");
                deviceAccessorSpp.setNeedLowBatteryNotif(xDevice, false);
            }
        }else if (builtInCount > 0){
            SdmHandler.gLogger.putt("onBatteryLevel builtInCount: %d\n", builtInCount);

            // An unlisted or unsupported address falls back to the built-in battery update when
            // built-in readers are present.
            callbacks.sendUpdateBuiltInBattery( address, batteryLevel);
        }
    }

    /**
     * Updates the shared progress text: 1 shows reading services, 2 shows configuration, any other
     * value shows an empty text.
     */
    public void setBLEProcess(String address, int type){
        String strNote ="";
        switch( type){
            case 1: strNote = "Reading BLE Services...";     break;
            case 2: strNote = "Configuration...";           break;
        }
        MakeProgress(address, 3, strNote);
    }

    /**
     * Message 148 with the address, tag, offset and length; dropped when unbound.
     */
    public void readUserData(String addr, int iOffset, int iLength, String strTag) {
        SdmHandler.gLogger.putt("DeviceHandler. readUserData[%s]: iOffset=%d, iLength:%d  strTag:%s\n",
                addr, iOffset, iLength, strTag );
        Message msg = Message.obtain(null,     148);
        Bundle bundle = new Bundle();
        bundle.putString("address", addr);
        bundle.putString("tag", strTag);
        bundle.putInt("offset", iOffset);
        bundle.putInt("length", iLength);

        msg.setData(bundle);
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return;
        }

    }

    /**
     * Text pipeline, in order: clip, FAC filter, name prefix, zero padding, antenna tag.
     */
    String scanModification(String sScannedText, Message msg, SioDevice device, boolean builtIn){
        String  sOutText = sScannedText;
        String  sDeviceName;

        // Clipping and the FAC filter run for every caller, before the device check.
        sOutText = doClip(sOutText);
        sOutText = doFACfilter( sOutText);

        // With no device, built-in data takes its name prefix from the reader type in arg1.
        // Padding and the antenna tag are not applied.
        if(device == null){
            if(builtIn){

                int iReader_Type = msg.arg1;

                BuiltInReaderManager m_builtInReaderManager = sdmHandler.getBuildInReaderManager();

                if(m_builtInReaderManager != null) {
                    sDeviceName = m_builtInReaderManager.getStringRepresentation(iReader_Type);
                    sOutText = doPostConnectionDeviceName(sOutText, sDeviceName);
                }
            }
        } else{
            sDeviceName = device.getDeviceName();
            sOutText = doPostConnectionDeviceName( sOutText, sDeviceName);

            // Zero padding counts the name prefix too, so "Dev: 12" already has 7 characters.
            // Without a prefix, a fixed length of 8 turns "1234" into "00001234".
            int fixed_number_digits = device.getScannerParams().fixed_number_digits;

            StringBuilder sb = new StringBuilder();

            if(fixed_number_digits > 0 && sOutText.length() < fixed_number_digits) {
                for (int i = 0, diffnum = fixed_number_digits - sOutText.length(); i < diffnum; i++) {
                    sb.append("0");
                }
            }
            // msg.arg2 is the antenna index, so -1 from NDEF reposts adds no tag.
            sOutText = sb + sOutText;
            sOutText = antennaPost( device, sOutText, msg.arg2);
        }

        return sOutText;

    }

    /**
     * Message 212 with arg1 wMode and the bytes and characteristic in the Bundle; dropped when
     * unbound.
     */
    public void sendBleData(String address, String strCharacteristic, byte[] data, int wMode){
        Message msg = Message.obtain(null,     212);
        msg.arg1 = wMode;
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putByteArray("data", data);
        bundle.putString("characteristic",  strCharacteristic);
        msg.setData(bundle);

        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return;
        }
    }

    /**
     * Only the first built-in settings entry is used, and only type 18 takes a command. strParams
     * is written as tag data with method 0 and no EPC, and 0 is returned. Anything else returns 1,
     * including a missing manager or no readers present.
     */
    public int sendCommandBuiltIn(int iCnd, byte[] strParams) {
        int iResult = 1;

        BuiltInReaderManager m_builtInReaderManager = sdmHandler.getBuildInReaderManager();
        if(m_builtInReaderManager != null) {
            AbstractList<BuiltInScannerSettings> mBuiltInScannersSettings = sdmHandler.getBuiltInScannersSettingsList();

            int cnd_builtin = m_builtInReaderManager.CountBuildInReaderPresent();

            SdmHandler.gLogger.putt("DeviceHandler.sendCommandBuiltIn[%d]. cnd_builtin=%d\n", iCnd, cnd_builtin);

            if( cnd_builtin > 0){
                int iBuiltInType = mBuiltInScannersSettings.get(0).builtin_type;

                SdmHandler.gLogger.putt("DeviceHandler.sendCommandBuiltIn.iBuiltInType=%d\n", iBuiltInType);
                switch(iBuiltInType){
                    case 18:
                        m_builtInReaderManager.writeTagData(0, null, strParams);
                        iResult = 0;
                        break;
                    default:
                        iResult = 1;
                        break;
                }
            }


        }       // m_builtInReaderManager

       return iResult;
    }


    /**
     * Returns 0 when applied, 4 when the device is not connected and 21 when it is unknown. The
     * flag is saved in the device parameters before sdmHandler sends it.
     */
    public int sendConstReadMode(String address, boolean bState) {      //rfid_constant_read
        SioDevice device = devListSingl.getDevice(address);

        if (device != null) {
            int curDeviceState = device.getDeviceState();

            if (curDeviceState == 3) {
                ScannerParams ScParams = device.getScannerParams();

                SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[%s]: %s. New CostRead=%B\n", address,  device.getDeviceName(), bState  );

                ScParams.rfid_constant_read = bState;
                SdmHandler.gLogger.putt("Before update scanner params2\n");
                devListSingl.UpdateScannerParameters(address, ScParams);
                sdmHandler.setConstantRead(address, bState);

            } else
                return 4;
        }else {
            return 21;
        }

        return 0;
    }

    /**
     * Finds the index of builtInType among the present built-in readers. Returns 1 when it is not
     * present and 0 otherwise, including when there is no reader manager.
     */
    public int sendConstReadModeBuiltIn(int builtInType, boolean bState) {      //rfid_constant_read

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor edit = sharedPref.edit();

        BuiltInReaderManager m_builtInReaderManager = sdmHandler.getBuildInReaderManager();
        if(m_builtInReaderManager != null) {
            AbstractList<BuiltInScannerSettings> mBuiltInScannersSettings = sdmHandler.getBuiltInScannersSettingsList();

            int cnd_builtin = m_builtInReaderManager.CountBuildInReaderPresent();
            int idx = -1;

            for (int i = 0; i < cnd_builtin; i++) {
                if( builtInType == mBuiltInScannersSettings.get(i).builtin_type){
                    idx = i;
                    break;
                }
            }

            if(idx == -1)
                return 1;

            SdmHandler.gLogger.putt("DeviceHandler.doCModeCommand. cnd_builtin=%d\n", cnd_builtin);
            // The flag is stored per index, e.g. "pref_buildin_constant_read_mode1" for the second
            // reader.
            edit.putBoolean("pref_buildin_constant_read_mode" + idx, bState);
            edit.apply();

            // Types 11, 9 and 16 skip updateBuiltInSettings; all types then receive the
            // CModeCommand.
            switch(builtInType) {
                case 11:
                case 9:
                case 16:
                    break;
                default:
                    sdmHandler.updateBuiltInSettings(idx);
                    break;
            }

            m_builtInReaderManager.CModeCommand(idx, bState);

        }

        return 0;
    }

    /**
     * Message 1145 with arg1 0 and the enable value in arg2; dropped when unbound.
     */
    public void sendConstantReadLocal(String address, int iEnable) {
        SdmHandler.gLogger.putt("DeviceHandler. sendLocalConstantRead[%s]: Enable=%d\n", address, iEnable);
        Message msg = Message.obtain(null,     1145);

        msg.arg1 = 0;
        msg.arg2 = iEnable;
        Bundle bundle = new Bundle();
        bundle.putString("address", address );
        msg.setData(bundle);
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    /**
     * Updates the stored parameter for cmd only when it changed: 2 is auto_off_time, 3 is
     * rfid_reader_power, and 5 is stream_monitor_time, the button action isITagDevice reads.
     * Returns 0 when sent or when the device is unknown, and 1 when unbound.
     */
    public int sendITagCmd(String address, int cmd, int param){
        SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] cmd:%d param:%d\n", address, cmd, param);

        SioDevice device = devListSingl.getDevice( address);
        if( device == null)
            return 0;
        ScannerParams ScParams = device.getScannerParams();

        switch( cmd) {
            case 2:
                if( ScParams.auto_off_time != param) {
                    SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] Updated ALARM_SWITCH param:%d -> %d\n",
                            address, ScParams.auto_off_time, param );
                    ScParams.auto_off_time = param;

                    devListSingl.UpdateScannerParameters(address, ScParams);
                }
                break;
            // Command 5 only changes the stored button action and returns 0 without contacting the
            // device.
            case 5:
                if( ScParams.stream_monitor_time != param) {
                    SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] Updated BUTTON_ACTION param:%d -> %d\n",
                            address, ScParams.stream_monitor_time, param );
                    ScParams.stream_monitor_time = param;
                    devListSingl.UpdateScannerParameters(address, ScParams);
                }
                return 0;
            case 3:
                if( ScParams.rfid_reader_power !=  param) {
                    SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] Updated WARNING_DISTANCE param:%d -> %d\n",
                            address, ScParams.rfid_reader_power, param );
                    ScParams.rfid_reader_power = param;
                    devListSingl.UpdateScannerParameters(address, ScParams);
                }
                break;
        }

        // Message 183 carries cmd and param for the other commands.
        Message msg = Message.obtain(null,     183);
        Bundle bundle = new Bundle();
        bundle.putString("address", address );
        bundle.putInt("cmd", cmd);
        bundle.putInt("param", param);
        msg.setData(bundle);
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return 0;
        }

        return 1;
    }


    /**
     * Message 124 for a connected listed device. Returns 4 when not connected, 21 when unknown,
     * and 0 otherwise, even when unbound.
     */
    public int sendSetTime(String address) {

        SdmHandler.gLogger.putt("sendSetTime\n");

        SioDevice device = devListSingl.getDevice( address);

        if( device != null) {
            if( device.getDeviceState() != 3) {
                SdmHandler.gLogger.putt("Remote device is not connected. quit\n");
                return 4;
            }
            Message msg = Message.obtain(null,     124);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            msg.setData(bundle);

            if( bBounded)
                mBTServiceBinder.IncomingProc(msg);
        }else
        {
            SdmHandler.gLogger.putt("DeviceHandler. Device %s not found in list\n", address);
            return 21;
        }


        return 0;
    }




    /**
     * Message 105 with the address; dropped when unbound.
     */
    public void sendStopSearching(String strAddr){
        Message msg = Message.obtain(null,     105);
        Bundle bundle = new Bundle();
        bundle.putString("address", strAddr);
        msg.setData(bundle);
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return;
        }
    }

    /**
     * Hands the auto-reconnect flag to bleHandler.
     */
    public void setAutoReConnect(boolean newValue){
        bleHandler.setAutoReConnect(newValue);
    }


    /**
     * Passes a BLE state on to the service. Connected (3) first registers the device with connect
     * message 102.
     */
    public void setBLEState( String address, int newState)
    {
        SioDevice device;

        if( newState == 3) {
            device = devListSingl.getDevice(address);

            if( device != null)
                SendConnectDisconnectToBTservice(device, 1);
        }

        // The state then goes out as message 113 with arg1 newState and no string data.
        SendCmdFromBLE( address, 113, newState, -1, null);
    }

    /**
     * Message 144 pushes the BLE name to the service's copy of the device; dropped when unbound.
     */
    void setBleName(String address, String ble_name){
        SdmHandler.gLogger.putt("DeviceHandler. setBleName[%s], ble_name:%s\n", address, ble_name);

        Message msg = Message.obtain(null,     144);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("ble_name", ble_name);

        msg.setData(bundle);
        if( bBounded)
            mBTServiceBinder.IncomingProc(msg);

    } // SetBleName

    // Enables or disables constant read for a device, with an optional beep.
    public void setConstantRead(String strAddr, boolean enable, boolean beep) {
        // Message 145: arg2 is 1 to enable and 0 to disable. askDisablCMode sends it with false
        // before its delayed disconnect.
        SdmHandler.gLogger.putt("DeviceHandler. setConstantRead[%s]: Enable=%B Beep=%B\n", strAddr, enable, beep);
        Message msg = Message.obtain(null, 145);
        msg.arg1 = 0;
        msg.arg2 = enable ? 1 : 0;
        Bundle b = new Bundle();
        b.putString("address", strAddr);
        b.putBoolean("beep", beep);
        msg.setData(b);
        if (bBounded) {
            mBTServiceBinder.IncomingProc(msg);
        }
    }
    
    /**
     * Passes the block delay to bleHandler; setScannerSettings supplies ten times the stored
     * parameter.
     */
    public void setDelayBleBlock(String strAddr, int val){
        bleHandler.setDelayBleBlock(strAddr, val);
    }
    
    /**
     * Sets whether a scanner is genuine based on name and device type checks.
     * Logs the result and applies it to the BLE device, the device state and the scanner handler.
     * 
     * @param strAddr Device MAC address
     */
    void setGenuineToScanner(String strAddr) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            // An empty BLE name falls back to the device name.
            String strNameToCheck = dev.getBleName();
            if (strNameToCheck.length() == 0) {
                strNameToCheck = dev.getDeviceName();
            }
            int iDevType = dev.getDeviceType();
            boolean bGenuine = sdmHandler.isGenuine(strAddr, strNameToCheck, iDevType);

            LeDevice dLE =  deviceAccessorSpp.getBleDevice(dev);
            if (dLE != null) {
                dLE.setGenuine(strAddr, bGenuine);
            }
            SdmHandler.gLogger.putt("DeviceHandler.setGenuineToScanner. Addr=%s Name=%s type=%d bGenuine=%B\n", strAddr, strNameToCheck, iDevType, bGenuine);
            deviceAccessorSpp.setGenuine(dev, bGenuine);
            // mBTServiceBinder is used without a bound check here, so the service must be bound.
            ScannerHandler scannerHandler = mBTServiceBinder.getScanner(strAddr);
            if (scannerHandler != null)
                scannerHandler.setGenuine(bGenuine);
        }
    }

    /**
     * Marks initialization as complete.
     */
    public void setInitFinished() {
        // The log shows the value before it is set.
        SdmHandler.gLogger.putt("DeviceHandler. setInitFinished [%B]\n", bInitFinished);
        bInitFinished = true;
    }

    /**
     * Only for a connected listed device: message 216 carries "isIgnore".
     */
    public void setIsIgnoreScanMode(String strAddr, boolean bIgnore) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            if (dev.getDeviceState() != 3) {
                SdmHandler.gLogger.putt("DeviceHandler. setIsIgnoreScanMode device is not connected. quit\n");
                return;
            }

            SdmHandler.gLogger.putt("DeviceHandler. setIsIgnoreScanMode device addess [%s], bRawMode:%B\n", strAddr, bIgnore);
            Message msg = Message.obtain(null, 216);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putBoolean("isIgnore", bIgnore);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Sets the keyboard mode; any value above 0 enables it.
     * 
     * @param strAddr Device MAC address
     * @param val Keyboard mode value
     * @return 4 if the device or its scanner params are missing, 0 otherwise
     */
    public int	setKeyboardMode(String strAddr, int val) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            ScannerParams spars = dev.getScannerParams();
            if (spars == null) {
                SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
                return 4;
            }
            // The flag is set on the parameters and saved in the list before message 214 carries
            // the raw val.
            spars.keyboard_mode = val>0;
            devListSingl.setKeyboardMode(strAddr, val>0);

            SdmHandler.gLogger.putt("DeviceHandler.setKeyboardMode (%d)\n", val);
            Message msg = Message.obtain(null, 214);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putInt("mode", val);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
            return 0;
        }
        return 4;
    }
    /**
     * Sets or resets the RTS (Request to Send) line of a serial device.
     * Returns 0 if the command was passed to the BT service, 1 if the service is not bound.
     * 
     */
    public int setRTSline(String strAddr, int on_off, int duration) {
        SdmHandler.gLogger.putt("DeviceHandler. setRTSline[%s]\n", strAddr);
        Message msg = Message.obtain(null, 182);
        Bundle b = new Bundle();
        b.putString("address", strAddr);
        b.putInt("cmd", on_off);
        b.putInt("ms", duration);

        msg.setData(b);
        if (bBounded) {
            mBTServiceBinder.IncomingProc(msg);
            return 0;
        }
        return 1;
    }

    public void setRawModeScanner(String strAddr) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            if (dev.getDeviceState() != 3) {
                SdmHandler.gLogger.putt("DeviceHandler. Remote device is not connected. quit\n");
                return;
            }

            // Sends the device's current raw-mode flag as message 152; it does not toggle it.
            boolean bRawMode = dev.getRawMode();
            SdmHandler.gLogger.putt("DeviceHandler. setRawModeScanner device addess [%s], bRawMode:%B\n", strAddr, bRawMode);
            Message msg = Message.obtain(null, 152);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putBoolean("rawmode", bRawMode);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Applies all scanner configuration settings from the device's stored ScannerParams.
     * Sends the parameters to the scanner through the binder, including RFID, battery,
     * formatting, and connection mode settings.
     * 
     * @param strAddr Device MAC address
     */
    public void setScannerSettings(String strAddr) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            ScannerParams spars = dev.getScannerParams();
            if (spars == null) {
                SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
               return;
            }
            boolean bLE = false;
            if (dev.getDeviceType() == 2) {
                // The BLE block delay is the stored value times 10, e.g. 5 becomes 50.
                setDelayBleBlock(strAddr, spars.delay_ble_block * 10);
                bLE = true;
            }
            int scannerType = ScannerHandler.detectScannerType(dev.getDeviceName(), bLE, dev.getBleServiceType());


            // Scanner type 104 in a pending setup mode gets the setup parameters and progress
            // state 5, and the mode is cleared so this happens once.
            if ((mBSSetup.mBSmode != 0) && (scannerType == 104)){
                setupBluesnap(strAddr);
                MakeProgress(strAddr, 5, "");
                mBSSetup.mBSmode = 0;
            }
            int iBleServiceType = dev.getScannerParams().bleServiceType;
            SdmHandler.gLogger.putt("DeviceHandler.setScannerSettings\n");
            Message msg = Message.obtain(null, 120);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putBoolean("rfid_constant_read", spars.rfid_constant_read);
            b.putBoolean("rfid_rssi_post", spars.rfid_rssi_post);
            b.putBoolean("show_batt", spars.show_batt);
            b.putInt("rfid_scanning_time", spars.rfid_scanning_time);
            b.putInt("rfid_interval_time", spars.rfid_interval_time);
            b.putInt("rfid_reader_power", spars.rfid_reader_power);
            b.putString("rfid_scanfob_nfc_mode", spars.rfid_scanfob_nfc_mode);
            b.putString("epc_posting_format", spars.epc_posting_format);
            b.putString("pc_posting_format", spars.pc_posting_format);
            b.putString("crc_posting_format", spars.crc_posting_format);
            b.putString("byte_order_post", spars.byteOrderPost);
            b.putString("tid_posting_format", spars.tid_posting_format);
            b.putString("utidu_posting_format", spars.utidu_posting_format);
            b.putString("userdata_posting_format", spars.userdata_posting_format);
            b.putString("write_id_format", spars.write_id_format);
            b.putString("userdata_size", spars.userdata_size);
            b.putString("tag_type", spars.tag_type);
            b.putString("rfid_delimiter", spars.rfid_delimiter);
            b.putInt("start_byte", spars.iStartByte);
            b.putInt("action_byte", spars.iActionByte);
            b.putBoolean("beep", spars.bBeep);
            b.putBoolean("batch_mode", spars.batch_mode);
            b.putBoolean("autoclear_batch", spars.autoclear_batch);
            b.putBoolean("setup_time", spars.setup_time);
            b.putBoolean("raw_mode", spars.bRawMode);
            b.putBoolean("rs4_ble_mode", spars.RS4BLEMode);
            b.putInt("packet_by_timer", spars.packet_by_timer);
            b.putInt("auto_off_time", spars.auto_off_time);
            b.putString("utidu_posting_format", spars.utidu_posting_format);
            b.putString("rs4_pacs_credential_format", spars.RS4PACSCredentialFormat);
            b.putInt("fixed_number_digits", spars.fixed_number_digits);
            b.putInt("antennas", spars.antennas);
            b.putInt("watch_dog_timer", spars.watch_dog_timer);
            b.putInt("bleServiceType", iBleServiceType);
            b.putInt("id_bit_count", spars.id_bit_count);
            b.putBoolean("nf4_fac_post", spars.nf4_fac_post);
            b.putBoolean("bGroup", spars.bGroup);
            b.putString("scanner_working_mode", spars.scanner_working_mode);
            b.putInt("need_to_read_ble_name", spars.iNeed_to_read_ble_name);
            b.putBoolean("id_bit_count_side", spars.id_bit_count_side);
            b.putBoolean("show_tech_info", spars.show_tech_info);
            b.putBoolean("keyboard_mode", spars.keyboard_mode);
            b.putInt("nf4_search_tag_delay", spars.nf4_search_tag_delay);
            
            msg.setData(b);
            if (bBounded) {
                // Other types show progress 3 and restart the 8000 ms setup timer before the
                // message goes out. Unless MSG_SCANNER_SETUP_DONE arrives within that time,
                // stopSetup fails the setup and disconnects.
                if (scannerType != 104) {
                    String strMessage = String.format("Setup: %s", dev.getDeviceName());
                    callbacks.ShowProgress(strAddr, 3, "Configuration", strMessage);
                    callbacks.onScannerSetupStart(dev.getDeviceAddr(), dev.getDeviceName());
                    callbacks.ProgressMessage(strAddr, 3, 0, "Configuration", strMessage);

                    stopSetupTimer(dev.getDeviceAddr());
                    startSetupDeviceTimer(dev.getDeviceAddr());
                }
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Sends the show-battery setting from the device's ScannerParams to the scanner.
     * 
     * @param strAddr Device MAC address
     */
    public void setShowBattery(String strAddr) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            ScannerParams spars = dev.getScannerParams();
            if (spars == null) {
                SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
                return;
            }

            SdmHandler.gLogger.putt("DeviceHandler.setShowBattery\n");
            Message msg = Message.obtain(null, 108);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putBoolean("show_batt", spars.show_batt);

            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Sets whether the scanner settings menu is opened or closed.
     * Controls whether data posting is enabled or disabled based on settings UI visibility.
     * 
     * @param strAddr Device MAC address
     */
    public void settingsOpened(String strAddr, boolean bOpened) {
        // Posting is paused while the settings are open. mBTServiceBinder is used without a bound
        // check.
        ScannerHandler sh = mBTServiceBinder.getScanner(strAddr);
        if (sh != null) {
            SdmHandler.gLogger.putt("DeviceHandler.settingsOpened: %s = %B\n", strAddr, bOpened);
            sh.setPostingData(!bOpened);
        }
    }

    /**
     * Sends BlueSnap setup parameters (remote address, PIN, auto-connect and
     * authentication) to the device via the binder.
     * 
     * @param strAddr Device MAC address
     */
    public void setupBluesnap(String strAddr) {
        SdmHandler.gLogger.putt("DeviceHandler.setupBluesnap\n");
        Message msg = Message.obtain(null, 155);
        Bundle b = new Bundle();
        b.putString("address", strAddr);
        // Colons are removed from the remote address, e.g. "00:11:22:33:44:55" becomes
        // "001122334455".
        b.putString("remote_addr", mBSSetup.m_strBsRemoteAddr.replace(":", ""));
        b.putString("pin", mBSSetup.m_strBsPin);
        b.putBoolean("auto_connect", mBSSetup.m_bBsAutoConnect);
        b.putBoolean("authen", mBSSetup.m_bBsAuthen);
  
        msg.setData(b);
        if (bBounded) {
            mBTServiceBinder.IncomingProc(msg);
        }
    }
    
    /**
     * Sends a generic dialog display command to the UI.
     * 
     * @param text Text message to display in the dialog
     */
    public void showDialog(String text){
        // Passes 0 as the dismiss value.
        if (callbacks != null) {
            callbacks.onShowDialog(text, 0);
        }
    }
    /**
     * Runs on the main Looper. The scanner type is detected with the BLE flag set, whatever the
     * device type.
     */
    void showGenuineWarning(final SioDevice dev){
        new Handler(Looper.getMainLooper()).post(() -> {
            // Check if the device is not genuine and show a warning
            if (dev != null) {
                String strAddr =  dev.getDeviceAddr();
                String strNameToCheck =  dev.getDeviceName();
                int devType =  dev.getDeviceType();

                // LLRP devices (type 5) never get this warning.
                if (devType  != 5) {

                    int scannerType = ScannerHandler.detectScannerType(strNameToCheck, true, dev.getBleServiceType());

                    // For BLE devices the BLE name is checked, except scanner types 21 and 41,
                    // which keep the device name.
                    if (devType == 2
                            && scannerType != 21
                            && scannerType != 41) {
                        strNameToCheck =  dev.getBleName();
                    }
                    SdmHandler.gLogger.putt("STATE_CONNECTED.genuinename: %s\n", strNameToCheck);
                    // Scanner type 1 is only checked once its setup is done
                    if (((scannerType != 1) || dev.getSetupDone()) && !sdmHandler.isGenuine(strAddr, strNameToCheck, devType)) {
                        String strWarning = "Avoid this dialog by using SerialDeviceManager with genuine Scanfob® or idChamp brand scanner or get SerialDeviceManager license to use with any scanner.";
                        SdmHandler.gLogger.putt("%s\n", strWarning);
                        if (DeviceManagerActivity.isActivityShown()) {
                            callbacks.showWarning(strWarning, 5000);
                        }
                        else {
                            showWarningWithAutoDismiss(strWarning, 5000);
                        }
                    }
                }
            }
        });


    }
    /**
     * Triggers a toast message on the UI layer through the callback interface.
     * 
     * @param name Title or category of the toast
     * @param text Message text to display
     */
    public void showToast(String name, String text){

        // Callers pass the message first and the address second, so onScannerToast receives
        // (address, message).
        if (callbacks != null) {
            callbacks.onScannerToast(text, name);
        }
    }

    /**
     * Starts a timer for BT stack issues.
     * After 5 minutes the timer stops itself and resets the BT stack check counter.
     * 
     * @param strAddr Address of the device associated with the BT issue
     */
    void startBadStackTimer(final String strAddr) {
        // Fires once after 5 minutes: the task cancels its own timer, then resets the stack
        // counter on the main thread.
        stopBadStackTimer();

        SdmHandler.gLogger.putt("DeviceHandler. startBadStackTimer (%s)\n", strAddr);
        taskBadStack = new TimerTask() {
            @Override
            public void run() {
                // Until this runs, timerBadStack is non-null, which keeps TryToReconnectAfterFail
                // from warning again.
                stopBadStackTimer();
                new Handler(Looper.getMainLooper()).post(() -> {
                    SdmHandler.gLogger.putt("startBadStacktTimer.run\n");
                        CoutAttemmptToCheckBTstck = 0;
                });
            }
        };
        timerBadStack = new Timer();
        timerBadStack.schedule(taskBadStack, 5 * 60 * 1000, 5 * 60 * 1000); // 5 min
    }

    /**
     * Starts a timer to send the first configuration command to a device.
     * If required, accounts for delays in reading BleName via user dialog.
     * 
     * @param Address MAC address of the device
     * @param period The delay in milliseconds before sending the first command
     * @param bNeedBleName Whether the BleName needs to be read for proper scanner detection
     */
    public void startFirstCommand(String Address, int period, boolean bNeedBleName) {
        // Stops every first-command timer first. Then it either renames and starts the timer,
        // posts the attached-type choice, or just starts the timer with a 20000 ms repeat.
        SdmHandler.gLogger.putt("startFirstCommand[%d].\n", period);
        stopFirstCommandTimers();
        SioDevice dev = devListSingl.getDevice(Address);
        // The device is not null-checked on this branch, so when bNeedBleName is set and
        // DeviceManagerActivity.instance is non-null, the address must already be in the device list.
        if(bNeedBleName && DeviceManagerActivity.instance!=null) {
            String bleName = dev.getBleName();
            String devName = dev.getDeviceName();


            SdmHandler.gLogger.putt("startFirstCommand.getNeedBleName: %d\n", dev.getNeedBleName());
            if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[12]) && !ScannerHandler.isDeviceCfRu5103(devName)) {
                updateDeviceWithNewName(dev, ConstantsSdm.BlE_ATTACHED_DEVICE[2]);
                startFirstCommandTimer(Address, period, 20000);
            }
            else if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[13]) && !ScannerHandler.isDeviceBlueSnapRTS(devName)) {
                updateDeviceWithNewName(dev, ConstantsSdm.BlE_ATTACHED_DEVICE[3]);
                startFirstCommandTimer(Address, period, 20000);
            }

            else if(ScannerHandler.isDeviceDB9(devName) && SdmHandler.isShowUI && DeviceManagerActivity.instance!=null && dev.getNeedBleName() <= 3) {
                    // new Handler() needs a Looper on the calling thread. The choice runs there 20
                    // ms later, and the timer is started later by setBlueSnapType.
                    Handler handler = new Handler();
                    Runnable r = () -> ChoiceBLEAttachedDeviceType(dev, period);
                    handler.postDelayed(r, 20);
            }

            else  {
                startFirstCommandTimer(Address, period, 20000);
            }
        }
        else {
            startFirstCommandTimer(Address, period, 20000);
        }
    }
    /**
     * Starts a timer that sends the first scanner configuration command after a delay.
     * Also applies the genuine check result to the scanner.
     * 
     * @param Address MAC address of the device
     * @param period Initial delay in milliseconds before the first command is sent
     *  @param delay the repeat delay
     */
    void startFirstCommandTimer(final String Address, int period, int delay) {
        SdmHandler.gLogger.putt("startFirstCommandTimer (%s)\n", Address);
        SioDevice dev = devListSingl.getDevice(Address);
        if (dev != null) {

            setGenuineToScanner(Address);

            TimerTask taskFirstCommand = new TimerTask() {
                @Override
                public void run() {
                    SioDevice dev = devListSingl.getDevice(Address);

                    // Each tick does nothing until the device is connected, so the timer keeps
                    // retrying every delay ms. The first connected tick cancels the timer, applies
                    // the group settings and sends the full settings.
                    if ((dev != null) && (dev.getDeviceState() == 3)) {
                        String strName = dev.getDeviceName();
                        if (ScannerHandler.isDeviceDEX(strName)) {
                            SdmHandler.gLogger.putt("startFirstCommandTimer.Set RawMode for DEX [%s] %s\n",dev.getDeviceAddr(),strName);
                            // Devices that isDeviceDEX accepts are switched to raw mode before
                            // their settings are sent.
                            sdmHandler.setRawMode(Address,true);
                        }
                        TimerTask task = deviceAccessorSpp.getTaskTimer(dev);
                        Timer timer = deviceAccessorSpp.getTimerFirst(dev);
                        SdmHandler.gLogger.putt("send First command for device [%s] %s\n",Address,strName);

                        if (task != null) {
                            SdmHandler.gLogger.putt("taskFirstCommand.cancel()\n");
                            task.cancel();
                            deviceAccessorSpp.setTaskTimer(dev, null);
                        }
                        if (timer != null) {
                            SdmHandler.gLogger.putt("timerFirstCommand.cancel()\n");
                            timer.cancel();
                            deviceAccessorSpp.setTimerFirst(dev, null);
                        }
                        devListSingl.updateWithGroupSettings(dev);
                        setScannerSettings(Address);
                    }
                }
            };
            // Stored on the device so that stopFirstCommandTimers can cancel it.
            deviceAccessorSpp.setTaskTimer(dev, taskFirstCommand);
            Timer timerFirstCommand = new Timer();
            timerFirstCommand.scheduleAtFixedRate(taskFirstCommand, period, delay);

            deviceAccessorSpp.setTimerFirst(dev, timerFirstCommand);
        }
    }

    /**
     * Starts an RS4 contactless configuration command for the specified device.
     * Sends the configuration data to the device using an IPC message.
     * 
     * @param strAddr Bluetooth address of the target device
     * @param cfg Contactless configuration data to send to the device
     */
    public void startRS4ContactlessConfig(String strAddr, RS4ContactlessConfig cfg) {

        // Only listed devices are sent message 164; the configuration object travels as a
        // Serializable extra.
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            SdmHandler.gLogger.putt("DeviceHandler.startRS4ContactlessConfig\n");
            Message msg = Message.obtain(null, 164);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putSerializable("rs4_contactless_config",  cfg);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Requests the current RS4 contactless configuration from the specified device.
     * Sends a read request using an IPC message to retrieve the current settings.
     * 
     * @param strAddr Bluetooth address of the target device
     */
    public void startRS4ContactlessConfigReading(String strAddr) {
        // Only listed devices are sent read request 165; dropped when unbound.
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            SdmHandler.gLogger.putt("DeviceHandler.startRS4ContactlessConfigReading\n");
            Message msg = Message.obtain(null, 165);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Starts a timer that attempts to reconnect to the specified device.
     * @param addr MAC address of the device to attempt to reconnect to.
     */
    void startReconecTimer(final String addr) {
        // Replaces any pending retry. After 500 ms the task posts to the main Looper, where it
        // cancels its own timer, so the 2000 ms repeat fires only if that has not run yet. It
        // raises both counters, makes addr the current target and connects through SdmSingleton.
        stopReconecTimer();

        SdmHandler.gLogger.putt("DeviceHandler. startReconnectdTimer (%s)\n", addr);
        taskReconect = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    stopReconecTimer();
                    SdmHandler.gLogger.putt("startReconnectTimer.run\n");
                    CountAttemptConnection++;
                    CoutAttemmptToCheckBTstck++;
                    strCurrentAddrReconnect = addr;
                    SioDevice dev = devListSingl.getDevice(addr);
                    if (dev != null) {
                        SdmSingleton.getInstance().connectDisconnect(1, dev);
                    }
                });
            }
        };
        timerReconnect = new Timer();
        timerReconnect.schedule(taskReconect, 500, 2000);
    }

    void startSetupDeviceTimer(final String _Address)
    {
        // One-shot setup watchdog. If it fires, stopSetup reports failure, closes progress 3 and
        // disconnects. MSG_SCANNER_SETUP_DONE, the keyboard-mode dialog and setScannerSettings
        // cancel it through stopSetupTimer.
        SdmHandler.gLogger.putt("startSetupDeviceTimer (%s)\n", _Address);
        SioDevice device = devListSingl.getDevice(_Address);
        if (device != null)
        {
            TimerTask taskDeviceSetup = new TimerTask()
            {
                public final String Address = _Address;

                @Override
                public void run()
                {
                    SdmHandler.gLogger.putt("startSetupDeviceTimer.run() (%s)\n", Address);

                    SioDevice device = devListSingl.getDevice(Address);
                    if (device != null)
                    {
                        stopSetup(Address);
                    }
                }
            };
            deviceAccessorSpp.setTaskDeviceSetup(device, taskDeviceSetup);

            Timer timerDeviceSetup = new Timer();
            // Fires once, 8000 ms after the settings were sent.
            timerDeviceSetup.schedule(taskDeviceSetup, 8000); // 8 seconds
            deviceAccessorSpp.setTimerDeviceSetup(device, timerDeviceSetup);
        }
    }

    void startStreamMonitorTimer(final String _Address)
    {
        // Starts the heartbeat watchdog for a listed device; nothing starts when the computed
        // interval is 0 or less.
        SioDevice device = devListSingl.getDevice(_Address);
        if (device != null)
        {
            // Interval is stream_monitor_time times 5 s, e.g. 2 gives 10000 ms, with the first run
            // after one interval.
            int Timer = device.getScannerParams().stream_monitor_time * 1000 * 5;

            SdmHandler.gLogger.putt("StartStreamMonitorTimer[%s] Timer:%d\n", _Address, Timer);

            if (Timer > 0)
            {
                TimerTask taskStreamMonitot = new TimerTask()
                {
                    public final String Address = _Address;

                    @Override
                    public void run()
                    {
                        SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s)\n", Address);

                        SioDevice device = devListSingl.getDevice(Address);
                        if (device != null)
                        {
                            boolean bNeedDisconnect;

                            // The timer stops itself first, so each start fires at most once.
                            stopStreamMonitorTimer(Address);

                            // A disconnect needs both a heartbeat tag and monitoring still on.
                            // Otherwise the monitor state becomes 3.
                            bNeedDisconnect = HeartbeatTag.length() > 0 && device.getScannerParams().stream_monitor_time > 0;

                            SdmHandler.gLogger.putt("bNeedDisconnect:%B\n", bNeedDisconnect);

                            if (bNeedDisconnect)
                            {
                                // A connected device is marked 4, reported to the UI as 0 and
                                // disconnected, so ParseBluetoothState reconnects it 2300 ms
                                // later. A device that is no longer connected stays at 0.
                                deviceAccessorSpp.setStreamMonitorState(device, 0);
                                if (device.getDeviceState() == 3)
                                {
                                    SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s) Connected\n", Address);
                                    new Handler(Looper.getMainLooper()).post(() ->
                                    {
                                        CallbacksSender.getInstance().onDataStreamMonitorState(Address, 0);
                                    });
                                    deviceAccessorSpp.setStreamMonitorState(device, 4);
                                    sdmHandler.disconnect(Address);
                                }
                            }
                            else
                            {
                                deviceAccessorSpp.setStreamMonitorState(device, 3);
                            }
                        }
                    }
                };
                deviceAccessorSpp.setTaskStreamMonitor(device, taskStreamMonitot);
                Timer timerStreamMonitor = new Timer();
                timerStreamMonitor.scheduleAtFixedRate(taskStreamMonitot, Timer, Timer);
                deviceAccessorSpp.setTimerStreamMonitor(device, timerStreamMonitor);
            }
        }
    }

    void stopAutoReconnectTimer(String _Address)
    {
        SioDevice device = devListSingl.getDevice(_Address);

        // Only type 1 and type 4 devices have their reconnect timer cancelled here.
        // stopAutoReconnectTimers cancels them for every device in the list.
        if (device != null && (device.getDeviceType() == 1 || device.getDeviceType() == 4))
        {
            Object[] logData = new Object[]{_Address, device.getDeviceName()};

            // Both the task and the timer are cancelled and cleared on the device, so
            // ParseBluetoothState no longer sees an auto-reconnect in progress.
            TimerTask taskReconnect = deviceAccessorSpp.getTaskAutoReconnect(device);
            Timer timerReconnect = deviceAccessorSpp.getTimerAutoReconnect(device);

            SdmHandler.gLogger.putt("stopAutoReconnectTimer [%s] %s\n", logData);

            if (taskReconnect != null)
            {
                SdmHandler.gLogger.putt("taskAutoReconnect.cancel()\n");
                taskReconnect.cancel();
                taskReconnect = null;
                deviceAccessorSpp.setTaskAutoReconnect(device, taskReconnect);
            }

            if (timerReconnect != null)
            {
                SdmHandler.gLogger.putt("timerAutoReconnect.cancel()\n");
                timerReconnect.cancel();
                timerReconnect = null;
                deviceAccessorSpp.setTimerAutoReconnect(device, timerReconnect);
            }
        }
    }

    void stopAutoReconnectTimers()
    {
        // Cancels and clears the auto-reconnect task and timer of every listed device, whatever
        // its type. deinit uses it.
        SdmHandler.gLogger.putt("stopAutoReconnectTimers\n");

        if (devListSingl != null)
        {
            AbstractCollection<SioDevice> Devices = devListSingl.getDeviceList();
            if (Devices != null)
            {
                for (SioDevice device : Devices)
                {
                    TimerTask taskReconect = deviceAccessorSpp.getTaskAutoReconnect(device);
                    Timer timerReconnect = deviceAccessorSpp.getTimerAutoReconnect(device);

                    if (taskReconect != null)
                    {
                        SdmHandler.gLogger.putt("taskAutoReconnect.cancel()\n");
                        taskReconect.cancel();
                        taskReconect = null;
                        deviceAccessorSpp.setTaskAutoReconnect(device, taskReconect);

                    }

                    if (timerReconnect != null)
                    {
                        SdmHandler.gLogger.putt("timerAutoReconnect.cancel()\n");
                        timerReconnect.cancel();
                        timerReconnect = null;
                        deviceAccessorSpp.setTimerAutoReconnect(device, timerReconnect);
                    }
                }
            }
        }
    }

    void stopBadStackTimer()
    {
        SdmHandler.gLogger.putt("DeviceHandler. stopBadStackTimer\n");
        // Both fields are set together in startBadStackTimer, so only the task is checked.
        if (taskBadStack != null)
        {
            taskBadStack.cancel();
            timerBadStack.cancel();

            taskBadStack = null;
            timerBadStack = null;
        }
    }

    void stopFirstCommandTimers()
    {
        // Covers every listed device, so SetBoundState and startFirstCommand cancel the
        // first-command timers of all other devices too.
        SdmHandler.gLogger.putt("stopFirstCommandTimer\n");

        if (devListSingl != null)
        {
            AbstractCollection<SioDevice> Devices = devListSingl.getDeviceList();
            if (Devices != null)
            {
                for (SioDevice device : Devices)
                {
                    TimerTask taskFirstCommand = deviceAccessorSpp.getTaskTimer(device);
                    Timer timerFirstCommand = deviceAccessorSpp.getTimerFirst(device);

                    if (taskFirstCommand != null)
                    {
                        SdmHandler.gLogger.putt("taskFirstCommand.cancel()\n");
                        taskFirstCommand.cancel();
                        taskFirstCommand = null;
                        deviceAccessorSpp.setTaskTimer(device, taskFirstCommand);
                    }

                    if (timerFirstCommand != null)
                    {
                        SdmHandler.gLogger.putt("timerFirstCommand.cancel()\n");
                        timerFirstCommand.cancel();
                        timerFirstCommand = null;
                        deviceAccessorSpp.setTimerFirst(device, timerFirstCommand);
                    }
                }
            }
        }
    }

    void stopReconecTimer()
    {
        SdmHandler.gLogger.putt("DeviceHandler. stopReconecTimer\n");
        // Both fields are set together in startReconecTimer, so only the task is checked.
        if (taskReconect != null)
        {
            taskReconect.cancel();
            timerReconnect.cancel();

            taskReconect = null;
            timerReconnect = null;
        }
    }

    public void stopSetup(final String _Address)
    {
        // Setup timeout path: failure callback, progress 3 closed, then disconnect. The progress
        // is closed even for an unlisted address.
        SdmHandler.gLogger.putt("stopSetup %s\n", _Address);
        stopSetupTimer(_Address);

        SioDevice device = devListSingl.getDevice(_Address);
        if (device != null)
        {
            callbacks.onScannerSetupFailed(device.getDeviceAddr(), device.getDeviceName());
        }

        callbacks.HideProgress(_Address, 3);

        CallbacksSender.getInstance().ProgressMessage(_Address, 3, 2, "", "");

        if (sdmHandler != null)
        {
            sdmHandler.disconnect(_Address);
        }
    }

    void stopSetupTimer(String _Address)
    {
        // Cancels and clears the setup task and timer of one device; unknown addresses are
        // ignored.
        SdmHandler.gLogger.putt("stopSetupTimer %s\n", _Address);
        SioDevice device = devListSingl.getDevice(_Address);
        if (device != null)
        {

            Object[] logData = new Object[]{_Address, device.getDeviceName()};
            TimerTask taskSetup = deviceAccessorSpp.getTaskSetup(device);
            Timer timerSetup = deviceAccessorSpp.getTimerDeviceSetup(device);

            SdmHandler.gLogger.putt("stopSetupTimer [%s] %s\n", logData);

            if (taskSetup != null)
            {
                SdmHandler.gLogger.putt("taskSetup.cancel()\n");
                taskSetup.cancel();
                taskSetup = null;
                deviceAccessorSpp.setTaskDeviceSetup(device, taskSetup);
            }

            if (timerSetup != null)
            {
                SdmHandler.gLogger.putt("timerSetup.cancel()\n");
                timerSetup.cancel();
                timerSetup = null;
                deviceAccessorSpp.setTimerDeviceSetup(device, timerSetup);
            }

        }
    }

    void stopSetupTimers()
    {
        // Cancels and clears the setup timer of every listed device; deinit uses it.
        SdmHandler.gLogger.putt("stopSetupTimers\n");

        if (devListSingl != null)
        {
            AbstractCollection<SioDevice> Devices = devListSingl.getDeviceList();
            if (Devices != null)
            {
                for (SioDevice device : Devices)
                {
                    TimerTask taskSetup = deviceAccessorSpp.getTaskSetup(device);
                    Timer timerSetup = deviceAccessorSpp.getTimerDeviceSetup(device);

                    if (taskSetup != null)
                    {
                        SdmHandler.gLogger.putt("taskSetup.cancel()\n");
                        taskSetup.cancel();

                        taskSetup = null;
                        deviceAccessorSpp.setTaskDeviceSetup(device, taskSetup);
                    }

                    if (timerSetup != null)
                    {
                        SdmHandler.gLogger.putt("timerSetup.cancel()\n");
                        timerSetup.cancel();

                        timerSetup = null;
                        deviceAccessorSpp.setTimerDeviceSetup(device, timerSetup);
                    }
                }
            }
        }
    }

    void stopStreamMonitorTimer(String _Address)
    {
        // Cancels and clears the stream-monitor task and timer of one device; unknown addresses
        // are ignored.
        SioDevice device = devListSingl.getDevice(_Address);

        if (device != null)
        {
            Object[] logData = new Object[]{_Address, device.getDeviceName()};

            TimerTask taskStreamMonitor = deviceAccessorSpp.getTaskStreamMonitor(device);
            Timer timerStreamMonitor = deviceAccessorSpp.getTimerStreamMonitor(device);

            SdmHandler.gLogger.putt("stopStreamMonitorTimer [%s] %s\n", logData);

            if (taskStreamMonitor != null)
            {
                SdmHandler.gLogger.putt("taskStreamMonitor.cancel()\n");
                taskStreamMonitor.cancel();
                taskStreamMonitor = null;
                deviceAccessorSpp.setTaskStreamMonitor(device, taskStreamMonitor);
            }

            if (timerStreamMonitor != null)
            {
                SdmHandler.gLogger.putt("timerStreamMonitor.cancel()\n");
                timerStreamMonitor.cancel();
                timerStreamMonitor = null;
                deviceAccessorSpp.setTimerStreamMonitor(device, timerStreamMonitor);
            }
        }
    }

    void stopStreamMonitorTimers()
    {
        // Cancels and clears the stream monitor of every listed device; deinit uses it.
        SdmHandler.gLogger.putt("stopStreamMonitorTimers\n");

        if (devListSingl != null)
        {
            AbstractCollection<SioDevice> Devices = devListSingl.getDeviceList();
            if (Devices != null)
            {
                for (SioDevice device : Devices)
                {
                    TimerTask taskStreamMonitor = deviceAccessorSpp.getTaskStreamMonitor(device);
                    Timer timerStreamMonitor = deviceAccessorSpp.getTimerStreamMonitor(device);

                    if (taskStreamMonitor != null)
                    {
                        SdmHandler.gLogger.putt("taskStreamMonitor.cancel()\n");
                        taskStreamMonitor.cancel();

                        taskStreamMonitor = null;
                        deviceAccessorSpp.setTaskStreamMonitor(device, taskStreamMonitor);
                    }

                    if (timerStreamMonitor != null)
                    {
                        SdmHandler.gLogger.putt("timerStreamMonitor.cancel()\n");
                        timerStreamMonitor.cancel();

                        timerStreamMonitor = null;
                        deviceAccessorSpp.setTimerStreamMonitor(device, timerStreamMonitor);
                    }
                }
            }
        }
    }

    public void stopWriteEPC(final String _Address)
    {
        // Message 157 with the address; dropped when unbound.
        SdmHandler.gLogger.putt("DeviceHandler. MESSAGE_TIMEOUT_WRITE_EPC[%s]\n", _Address);

        Message msg = Message.obtain(null, 157);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void updateDeviceInBtService(String _Address, String _name, String ble_name)
    {
        // Message 160 updates the service's copy of the name and BLE name; dropped when unbound.
        Message msg = Message.obtain(null, 160);
        Bundle extras = new Bundle();
        extras.putString("address", _Address);
        extras.putString("name", _name);
        extras.putString("ble_name", ble_name);
        msg.setData(extras);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    void updateDeviceWithNewName(SioDevice _device, String _newName)
    {
        // The name is set on the device, saved in the list, then pushed to the service together
        // with the current BLE name.
        SdmHandler.gLogger.putt("updateDeviceWithNewName: addr:%s old name: %s  new_name: %s\n", _device.getDeviceAddr(), _device.getDeviceName(), _newName);

        deviceAccessorSpp.setDeviceName(_device, _newName);

        devListSingl.updateDeviceMainValue(_device);  // update Android part of device's struct

        updateDeviceInBtService(_device.getDeviceAddr(), _device.getDeviceName(), _device.getBleName());  // update SPP part of device's struct

        DeviceManagerActivity devMgr = DeviceManagerActivity.instance;
        if (devMgr != null)
        {
            // notifyDataSetChanged is a UI call, so this method belongs on the main thread
            // whenever the activity exists.
            devMgr.deviceListAdapter.notifyDataSetChanged();
        }
    }

    public void waitForConnection(boolean _starStop)
    {
        // Message 133 with only the start/stop flag and no address. The incoming 133 handler in
        // BtCmdProcData adds a device reported with state 3.
        SdmHandler.gLogger.putt("DeviceHandler.waitForConnection[%B]\n", _starStop);

        Message msg = Message.obtain(null, 133);
        Bundle extras = new Bundle();
        extras.putBoolean("start_stop", _starStop);
        msg.setData(extras);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void writeAFI(final String _Address, byte _newAFI)
    {
        // Message 209 with the AFI byte; dropped when unbound.
        SdmHandler.gLogger.putt("DeviceHandler. writeAFI[%s]: AFI=0x%X\n", _Address, _newAFI);

        Message msg = Message.obtain(null, 209);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putByte("afi", _newAFI);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void writeEPC(final String _Address, final String _epc)
    {
        // Message 126 with the address and the EPC under "tag"; dropped when unbound.
        SdmHandler.gLogger.putt("DeviceHandler. writeId[%s]: Tag=%s\n", _Address, _epc);

        Message msg = Message.obtain(null, 126);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putString("tag", _epc);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }


    public void writeNDEF(final String _Address, int iOffset, String strId, byte[] btData)
    {
        // Message 151 with the NDEF bytes, id and offset; dropped when unbound.
        SdmHandler.gLogger.putt("DeviceHandler. writeNDEF[%s]: data: %s iOffset:%d  strId:%s\n", _Address, Arrays.toString(btData), iOffset, strId);

        Message msg = Message.obtain(null, 151);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putByteArray("ndef_data", btData);
        bundle.putString("id", strId);
        bundle.putInt("offset", iOffset);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void writeNDEFWithReadCheck(final String _Address, int iOffset, String strId, byte[] btData)
    {
        // Message 202 with the same extras as writeNDEF; dropped when unbound.
        SdmHandler.gLogger.putt("DeviceHandler. writeNDEFWithReadCheck[%s]: data: %s iOffset:%d  strId:%s\n", _Address, Arrays.toString(btData), iOffset, strId);

        Message msg = Message.obtain(null, 202);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putByteArray("ndef_data", btData);
        bundle.putString("id", strId);
        bundle.putInt("offset", iOffset);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }


    public void writeNDX(final String _Address, final String _ndx)
    {
        // Message 208 with the text under "ndx"; dropped when unbound.
        SdmHandler.gLogger.putt("DeviceHandler. writeNDX[%s]: data: %s \n", _Address, _ndx);

        Message msg = Message.obtain(null, 208);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putString("ndx", _ndx);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void writeUserData(final String _Address, int iOffset, final String _epc, final String userData)
    {
        // Message 128 with the tag, user data and offset; dropped when unbound.
        SdmHandler.gLogger.putt("DeviceHandler. writeUserData[%s]: Tag=%s, iOffset:%d  UserData:%s\n", _Address, _epc, iOffset, userData);

        Message msg = Message.obtain(null, 128);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putString("tag", _epc);
        bundle.putString("user_data", userData);
        bundle.putInt("offset", iOffset);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public int doSendCommand(final String _Address, byte[] CommandString, int bytesCount)
    {
        // Returns 4 when the device is not connected, the LeDevice's writeData result for BLE-path
        // devices, and 0 otherwise, including for unknown devices and type 5.
        SdmHandler.gLogger.putt("doSendCommand[%s] - bytes\n", _Address);

        SioDevice device = devListSingl.getDevice(_Address);
        if (device != null)
        {
            if (device.getDeviceState() != 3)
            {
                SdmHandler.gLogger.putt("Remote device is not connected. quit\n");
                return (4);
            }

            // Addresses that sdmHandler routes to its separate write path get the bytes directly,
            // whatever their type.
            if (sdmHandler.isTrimbleDevice(_Address))
            {
                sdmHandler.writeTrimble(_Address, CommandString);
            }
            else
            {
                // Types 1 and 4 go to the service as message 103.
                if (device.getDeviceType() == 1 || device.getDeviceType() == 4)
                {
                    Message msg = Message.obtain(null, 103);
                    Bundle bundle = new Bundle();
                    bundle.putString("address", _Address);
                    // The bytes are cloned, so the caller may reuse its array after this returns.
                    bundle.putByteArray("data", CommandString.clone());

                    msg.setData(bundle);
                    if (bBounded)
                    {
                        mBTServiceBinder.IncomingProc(msg);
                    }
                }
                else if (device.getDeviceType() != 5)
                {
                    // Other types except 5 write through the LeDevice; a device without one gets
                    // 0.
                    final LeDevice leDevice = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(_Address));

                    if (leDevice != null)
                    {
                        return (leDevice.writeData(CommandString, bytesCount));
                    }
                }
            }
        }
        else
        {
            SdmHandler.gLogger.putt("DeviceHandler. Device %s not found in list\n", _Address);
        }

        return (0);
    }

    //=====================================================================
    private String doClip(String scanData)
    //=====================================================================
    {
        // String clipping. With do_not_post_leading_0, zeros are stripped before and after
        // clipping. For example, "00123456" with start 1 and end 2 becomes "123456", then
        // substring(1, 4) gives "234".
        String ret = scanData;
        String workStr;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean clip = prefs.getBoolean("pref_clip_scan_data_btn", false);
        if (clip)
        {
            SdmHandler.gLogger.putt("doClip String\n");

            int clipStart = prefs.getInt("filter_clip_at_start_sdm", 0);
            int clipEnd = prefs.getInt("filter_clip_at_end_sdm", 0);

            boolean do_not_post_leading_0 = prefs.getBoolean("do_not_post_leading_0_sdm", false);

            // strip leading zeros
            workStr = scanData;
            // Stripping first means the clip counts start at the first non-zero character.
            if (do_not_post_leading_0 && workStr != null && workStr.length() > 0)
            {
                workStr = workStr.replaceFirst("^0*", "");
            }

            // clip only if something is left after removing both ends
            if (clipStart + clipEnd < workStr.length())
            {
                // If start plus end is not less than the length, nothing is clipped and the text
                // is kept.
                try
                {
                    workStr = workStr.substring(clipStart, workStr.length() - clipEnd);
                }
                catch (IndexOutOfBoundsException e)
                {
                    SdmHandler.gLogger.putt("doClip %s\n", e.getMessage());
                }
            }

            // strip leading zeros
            if (do_not_post_leading_0 && workStr != null && workStr.length() > 0)
            {
                workStr = workStr.replaceFirst("^0*", "");
            }

            SdmHandler.gLogger.putt("doClip String[clipStart=%d clipEnd=%d, Leading_0=%B]: %s->%s\n", clipStart, clipEnd, do_not_post_leading_0, ret, workStr);
            ret = workStr;

        }

        return (ret);
    }

    private byte[] scanModification(byte[] ret)
    {
        // Bytes only get clipping. The FAC filter, prefix, padding and antenna tag of the string
        // pipeline do not apply.
        ret = doClip(ret);

        return (ret);
    }
}
