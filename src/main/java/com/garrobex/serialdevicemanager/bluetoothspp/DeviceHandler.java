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

public class DeviceHandler {

    Context context;
    final int CMD_DISCONNECT = 0;

    final int CMD_CONNECT = 1;

    final int CMD_UPDATE = 3;

    final int CMD_DISMISS = 4;

    final int CMD_BLUESNAP_SETUP = 5;

    CallbacksSender callbacks;
    BlueSnapSetup mBSSetup;
    DeviceListSingleton devListSingl;
    SioDeviceAccessorSpp deviceAccessorSpp;
    int keyboardShowCounter = 0;

    /**
     * Holds at most 4 recent stacked toast messages.
     */
    private final LimitedSizeQueue<String> toastQueue = new LimitedSizeQueue<>(4);


    Boolean bBounded = false;
    BluetoothService mBTServiceBinder;

    long m_lastignoretime = 0;
    BleHandler bleHandler;

    TimerTask taskReconect = null;
    Timer timerReconnect = null;
    int CountAttemptConnection = 0;
    TimerTask taskBadStack = null;
    Timer timerBadStack = null;
    int CoutAttemmptToCheckBTstck = 0;
    String strCurrentAddrReconnect = "";
    String ProgressConnBTAddress = "";
    SdmHandler sdmHandler;
    boolean bInitFinished = false;
    PopupWindow m_ConfigurePopup = null;
    boolean bShowWarning = true;
    boolean isMonitorEPCOpened = false;
    boolean isCloneIdOpen;
    boolean bSound_on_scan = false;
    boolean bWasConnected;
    String msgResult = "";
    String lastUserDataFormat;
    int select_type_attached_bluesnap = 0;
    String TitleProgress = "";
    String MessageProgress = "";
    /**
     * Compared with incoming scan text. When it is null or empty, every scan stops the stream
     * monitor timer.
     */
    String HeartbeatTag;
    boolean bProcDeinit;
    /**
     * Handles the four local actions registered in the constructor. These include the state flags
     * that parseDataFromDevice reads on every scan.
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
                // When the monitor screen closes in mode 1, the preferences are reloaded, which
                // can change HeartbeatTag.
                if ((!isMonitorEPCOpened) && (mode == 1)) {
                    loadPreferences();
                    SioDevice dev = devListSingl.getDevice(devAddr);
                    if (dev != null) {
                        SdmHandler.gLogger.putt("DeviceHandler.mMessageReceiver MonitorEPCActivity:[%s] %s\n", devAddr, HeartbeatTag);
                    }
                }
            }
            if ("clone_id_ability_to_receive_scan_event".equals(action)) {
                isCloneIdOpen = intent.getBooleanExtra("is_clone_ndef_receive", false);
                String devAddr = intent.getStringExtra("address");
                if (devAddr != null) {
                    // While the clone screen is open, user data posting is disabled for that
                    // address. It is enabled again when the screen closes. A null address is
                    // ignored.
                    if (isCloneIdOpen) {
                        disableUserDataPost(devAddr);
                    }
                    else {
                        enableUserDataPost(devAddr);
                    }
                }
            }
            if ("accessibility_service_event".equals(action)) {
                int key_code = intent.getIntExtra("key_code", -1);
                int key_action = intent.getIntExtra("key_action", -1);
                ProcessKeyEvent(key_code, key_action);
            }
            if ("write_epc_cmode_cmd".equals(action)) {
                String devAddr = intent.getStringExtra("address");
                int cmode = intent.getIntExtra("cmode", 0);
                sendConstantReadLocal(devAddr, cmode);
            }
        }
    };

    /**
     * new Handler() binds both handlers to the looper of the constructing thread, so this
     * constructor must run on a thread that has a looper. The receiver is registered before the
     * preferences are loaded.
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
     * Receives every message from BluetoothService for all devices. Device-specific codes expect
     * the "address" extra to name a listed device.
     */
    public BtServiceCmdHandlerInterface mDHInterface = new BtServiceCmdHandlerInterface() {

        @Override
        public void BtCmdProcData(Message msg) {
            SioDevice dev;
            String strDevAddr;
            int scannerType;
            boolean z;
            LeDevice ledev;

            Bundle data = msg.getData();
            strDevAddr = data.getString("address");
            dev = devListSingl.getDevice(strDevAddr);
            // Registration (100) is only logged. It is checked before the deinit flag and before
            // the device lookup, so it is accepted even for an address that is not in the list.
            if (msg.what == 100) { // MSG_REGISTER_CLIENT
                SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_REGISTER_CLIENT\n");
                return;
            }
            // Once deinit has started, every message except registration is dropped.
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
                // A message for an address that is not listed sends state 0 through
                // ParseBluetoothState and goes no further. Only codes 312, 133 and 11113 may
                // arrive for such an address.
                SdmHandler.gLogger.putt("!!!!!DeviceHandler. Device %s not found in list !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n", strDevAddr);
                ParseBluetoothState(strDevAddr, 0);
                return;
            }
            switch (msg.what) {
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
                    // Only state 3 registers the device. This is the same state that
                    // MSG_CONNECTION_STATUS treats as connected. Other wait states are only
                    // logged.
                    if (msg.arg1 == 3) {
                        SioDevice spdev = new SioDevice(name,  strDevAddr, "", 1, -1, false, -1);

                        // This updates an existing entry instead of adding a second one, so one
                        // address never has two list entries.
                        if (devListSingl.getDevice(strDevAddr) != null) {
                            devListSingl.updateDeviceMainValue(spdev);
                        } else {
                            devListSingl.addDevice(spdev);
                        }
                        ParseBluetoothState(strDevAddr, msg.arg1);
                        callbacks.onConnectionStatus(strDevAddr, msg.arg1);
                    }
                    break;
                case 207: // MSG_SCANNER_MODE
                    Object[] args4 = new Object[2];
                    args4[0] = strDevAddr;
                    String scannerMode = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_SCANNER_MODE: %s\n", scannerMode);
                    // This edits the device's own ScannerParams object and then hands it back to
                    // the list, so the list sees the new mode.
                    ScannerParams pars = dev.getScannerParams();
                    pars.scanner_working_mode = scannerMode;
                    args4[1] = scannerMode;
                    SdmHandler.gLogger.putt("DeviceHandler.UpdateScannerParameters[%s]: scanner_working_mode=%s\n", args4);
                    devListSingl.UpdateScannerParameters(strDevAddr, pars);
                    break;
                case 134: // MSG_FBTA
                    SdmHandler.gLogger.putt("Handler.HandleMessage: MSG_FBTA\n");
                    break;
                case 130: { // MSG_WRITE_USERDATA_RESP_WITH_READ_CHECK
                    int checkResult = msg.arg1;
                    String checkMessage = data.getString("message");
                    // A null message is replaced by an empty string, so the UI always gets text.
                    // The final copy exists because the lambda needs an effectively final value.
                    if (checkMessage == null) {
                        checkMessage = "";
                    }
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP_WITH_READ_CHECK: %d (%s)\n", checkResult, checkMessage);
                    String finalCheckMessage = checkMessage;
                    // SettingsFragment is only called through the main looper, so the UI work runs
                    // on the main thread whatever thread delivered the message.
                    new Handler(Looper.getMainLooper()).post(() -> SettingsFragment.showWriteResult(strDevAddr, msg.what, checkResult, finalCheckMessage));
                    callbacks.onWriteUserDataWithReadCheckResponse(strDevAddr, checkResult);
                }
                break;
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
                case 159: // MESSAGE_CLEAR_TAG_ID
                    SdmHandler.gLogger.putt("Handler.HandleMessage: MESSAGE_CLEAR_TAG_ID\n");
                    deviceAccessorSpp.setTagID(dev, null);
                    deviceAccessorSpp.setScannerOptionOpened(dev, false);
                    break;
                case 158: // MESSAGE_WRITE_EPC_RETURN
                    SdmHandler.gLogger.putt("Handler.HandleMessage: MESSAGE_WRITE_EPC_RETURN\n");
                    break;
                case 156: // MSG_SCANNER_SETUP_DONE
                    SdmHandler.gLogger.putt("Handler.HandleMessage: MSG_SCANNER_SETUP_DONE: %s\n", dev.getDeviceName());
                    // The setup timer is stopped before the device is marked as set up.
                    stopSetupTimer(dev.getDeviceAddr());
                    deviceAccessorSpp.setSetupDone(dev);
                    callbacks.onScannerSetupDone(dev.getDeviceAddr(), dev.getDeviceName());
                    callbacks.HideProgress(strDevAddr, 3);
                    callbacks.ProgressMessage(strDevAddr, 3, 2, "", "");
                    z = dev.getDeviceType() == 2;
                    final int detectedType = ScannerHandler.detectScannerType(dev.getDeviceName(), z, dev.getBleServiceType());
                    new Handler(Looper.getMainLooper()).post(() -> {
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
                        // The genuine warning appears only for detected type 1, and only while
                        // bShowWarning is set.
                        if (bShowWarning && detectedType == 1) {
                            showGenuineWarning(dev);
                        }
                    });
                    break;
                case 205: // MESSAGE_READ_CHARACTERISTIC
                    String key = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_READ_CHARACTERISTIC: %s\n", key);
                    ledev = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(strDevAddr));
                    if (ledev != null) {
                        int res = ledev.readCharacteristic(strDevAddr, key);
                        SdmHandler.gLogger.putt("DeviceHandler.readCharacteristic. Result: %d\n", res);
                    }
                    break;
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
                case 125: // MSG_GET_BAT_LVL_RESP
                    Object[] msgarg = new Object[2];
                    msgarg[0] = data.getString("string");
                    // The battery level travels in arg2. The "string" extra is only logged.
                    int batteryLevel = msg.arg2;
                    boolean show_batt = dev.getScannerParams().show_batt;
                    msgarg[1] = show_batt;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_BAT_LVL_RESP: %s (show_batt=%B)\n", msgarg);
                    onBatteryLevel(strDevAddr, batteryLevel);
                    break;
                case 127: // MSG_WRITE_EPC_RESP
                    int writeResult = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_EPC_RESP: %d\n", writeResult);
                    callbacks.onWriteEpcResponce(strDevAddr, writeResult);
                    int type = ScannerHandler.detectScannerType(dev.getDeviceName(), true, dev.getBleServiceType());
                    // Type 24 gets its write result as a local broadcast. Every other type is
                    // shown through SettingsFragment. The type here is always detected with the
                    // BLE flag set to true.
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
                case 103: // MSG_SEND_DATA
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_SEND_DATA\n");
                    // Commands are sent only in state 3. In any other state they are dropped and
                    // never queued.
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
                // All four data codes take the same path. Codes 312 and 412 are treated as
                // built-in data in parseDataFromDevice.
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
                case 211: // MESSAGE_TRUCONNECT_MODE
                    int tmode = msg.arg1;
                    // Maps the mode reported in arg1 to the callback value: 1 becomes 0, 3 becomes
                    // 1, and anything else becomes -1.
                    int tru_mode = -1;
                    if (tmode == 1) tru_mode = 0;
                    else if (tmode == 3) tru_mode = 1;

                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_TRUCONNECT_MODE: %d -> %d\n", tmode, tru_mode);
                    callbacks.sendTruconnectMode(strDevAddr, tru_mode);
                    break;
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
                case 161: // confirmation dialog
                    String dmessage1 = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:conformation message: %s\n", dmessage1);
                    Intent mesIntent = new Intent(context, MessageDialogActivitySDM.class);
                    mesIntent.putExtra("dialog_message", dmessage1);
                    startActivityInUi(context, mesIntent);
                    break;
                case 116: // MSG_PROGRESS_START
                    String mess = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_PROGRESS_START: %s\n", mess);
                    callbacks.ShowProgress(strDevAddr, 1, "", mess);
                    break;
                case 117: // MSG_PROGRESS_STOP
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_PROGRESS_STOP\n");
                    callbacks.HideProgress(strDevAddr, 1);
                    break;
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
                case 118: // MSG_DEVICE_HASH
                    String hash = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:SioCommands.MSG_DEVICE_HASH: %s\n", hash);
                    devListSingl.updateBleName(strDevAddr, hash);
                    // Only a non-null hash reaches setBleName and the BLE name callback.
                    if (hash != null) {
                        setBleName(strDevAddr, hash);
                        callbacks.sendUpdateBleName(strDevAddr, hash);
                    }
                    break;
                case 171: // MESSAGE_SEND_LOG
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_LOG\n");
                    callbacks.onSendLogMessage();
                    break;
                case 170: // MESSAGE_SDM_SCANNER_NO_RESPONSE
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SDM_SCANNER_NO_RESPONSE: %s\n", strDevAddr);
                    callbacks.onScannerSetupFailed(dev.getDeviceAddr(), dev.getDeviceName());
                    callbacks.HideProgress(strDevAddr, 3);
                    callbacks.ProgressMessage(strDevAddr, 3, 2, "", "");
                    z = dev.getDeviceType() == 2;
                    scannerType = ScannerHandler.detectScannerType(dev.getDeviceName(), z, dev.getBleServiceType());
                    if (bShowWarning && scannerType == 1) {
                        showGenuineWarning(dev);
                    }
                    break;
                case 203: // MESSAGE_SDM_CMODE_RESPONSE
                    int cmodeResult = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SDM_CMODE_RESPONSE: %d\n", cmodeResult);
                    Intent resultIntent = new Intent("write_epc_cmode_cmd_response");
                    resultIntent.putExtra("device_address", strDevAddr);
                    resultIntent.putExtra("cmode_result", cmodeResult);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                    break;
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
                case 13: { // short toast
                    String shortMess = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:short toast message: %s\n", shortMess);
                    final String deviceMask = dev != null ? String.format("Device: %s", dev.getDeviceName()) : "";
                    new Handler(Looper.getMainLooper()).post(() -> ToastSdm.toastInfo(context.getApplicationContext(), deviceMask, msgResult, Toast.LENGTH_SHORT));
                    // When the "BlueSnap setup done" text arrives, the progress moves to step 4
                    // and the device is disconnected.
                    if (shortMess.contains("BlueSnap setup done")) {
                        MakeProgress(strDevAddr, 4, "");
                        sdmHandler.disconnect(strDevAddr);
                    }
                }
                break;
                case 12: { // toast
                    final String mess1 = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:toast message: %s\n", mess1);
                    if (mess1.contains("BlueSnap setup done")) {
                        MakeProgress(strDevAddr, 4, "");
                    }
                    // arg2 1 takes reader info from "Model:" onward, or the whole text if it
                    // contains "TWN4". Because the test is index > 0, a marker at position 0 is
                    // not taken.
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
                case 14: // MESSAGE_STACK_TOAST
                    final String mess1 = data.getString("string");
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_STACK_TOAST %s\n", mess1);
                    // Every stacked message ends with a newline, so each message shows on its own
                    // line in the combined toast.
                    toastQueue.add(mess1 + "\n");
                    String[] st;
                    if (toastQueue.size() >= 5) {
                        String[] tmps = toastQueue.toArray(new String[toastQueue.size()]);
                        st = new String[5 + 1];

                        st[0] = "...";
                        System.arraycopy(tmps, 0, st, 1, 5);
                    } else {
                        st = toastQueue.toArray(new String[toastQueue.size()]);
                    }

                    msgResult = "";

                    // The lines are joined in reverse order, so the most recently added message
                    // comes first.
                    for (int k = st.length; k > 0; k--)
                        msgResult += st[k - 1];

                    String deviceMaskString = dev != null ? String.format("Device: %s", dev.getDeviceName()) : "";
                    new Handler(Looper.getMainLooper()).post(() -> ToastSdm.toastInfo(context.getApplicationContext(), deviceMaskString, msgResult, Toast.LENGTH_SHORT));
                    if (mess1.contains("BlueSnap setup done")) {
                        MakeProgress(strDevAddr, 4, "");
                    }
                    break;
                case 166: // MSG_TAG_ARRIVED
                    final int avalid = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_TAG_ARRIVED: %d\n", avalid);
                    new Handler(Looper.getMainLooper()).post(() -> SettingsFragment.showTagArrived(strDevAddr, msg.what, avalid));
                    break;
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
                case 210: // MSG_WRITE_AFI_RESP
                    int write_state = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_AFI_RESP: %d\n", write_state);
                    callbacks.onWriteAfiResponce(strDevAddr, write_state);
                    Intent resAfiIntent = new Intent("write_afi_result");
                    resAfiIntent.putExtra("device_address", strDevAddr);
                    resAfiIntent.putExtra("writeresult", write_state);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(resAfiIntent);
                    break;
                case 172: // MESSAGE_TAG_PRESENT_EVENT
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_TAG_PRESENT_EVENT\n");
                    // A sound plays only when the option is on and a sound file name is set.
                    if (devListSingl.getCommonParams().bSound_on_scan_present &&
                            devListSingl.getCommonParams().strSoundOnScanPresent.length() > 0) {
                        String fileName = devListSingl.getCommonParams().strSoundOnScanPresent;
                        if (fileName != null && fileName.length() > 0) {
                            UtilsSDM.doPlaysound(context, fileName, false);
                        }
                    }
                    break;
                case 113: // MSG_CONNECTION_STATUS
                    int state = msg.arg1;
                    Object[] mess2 = new Object[2];
                    mess2[0] = state;
                    mess2[1] = BluetoothThread.getStateName(state);
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: state:%d [%s]\n", mess2);
                    if (dev != null) {
                        // A repeated state is logged, but it is still processed and still
                        // reported.
                        if (dev.getDeviceState() == state) {
                            SdmHandler.gLogger.putt("--- DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: The same state. !!!--------------------\n");
                        }
                        ParseBluetoothState(strDevAddr, state);
                        callbacks.onConnectionStatus(strDevAddr, state);
                        // Reaching state 3 resets the keyboard dialog counter and clears the
                        // stacked messages.
                        if (state == 3) {
                            keyboardShowCounter = 0;
                            clearMSGStackIfDeviceConnected();
                        }
                        // States 4 and 0 raise the out-of-range notification, but only when the
                        // alarm option is on.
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
                case 11113: { // MSG_CONNECTION_STATUS_LLRP
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_CONNECTION_STATUS_LLRP. State: %d\n", msg.arg1);
                    switch (msg.arg1) {
                        case 3:
                            // For state 3, a device not yet listed is created as type 5 under the
                            // last LLRP alias, after its LLRP params are loaded. A listed device
                            // is only marked active.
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

                            // Thresholds are set and saved before the connection state is
                            // reported, so listeners see a device that is already configured.
                            SioLLRP.getInstance().setThresholds(strDevAddr);
                            SioLLRP.getInstance().saveLlrpParams();
                            ParseBluetoothState(strDevAddr, msg.arg1);
                            callbacks.onConnectionStatus(strDevAddr, msg.arg1);
                            callbacks.onScannerSetupStart(lllrpDev.getDeviceAddr(), lllrpDev.getDeviceName());
                            break;
                        // State 5 reports connection progress. The title includes the device name
                        // when the device is known.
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
                case 183: // MSG_NF4_RAW_PAC
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_NF4_RAW_PAC\n");
                    Object[] argss = new Object[1];
                    String result2 = data.getString("string");
                    String rawPacHexString = result2;
                    argss[0] = result2;
                    SdmHandler.gLogger.putt("rawPacHexString : %s\n", argss);
                    // Raw PAC data is broadcast only while a wizard is visible. The null check
                    // applies only to the FAC wizard case.
                    if (NF4PacWizardActivity.isVisible() || (NF4FACWizardActivity.isVisible() && rawPacHexString != null)) {
                        SdmHandler.gLogger.putt("Scanning is ignored when raw pac\n");
                        Intent resultIntents = new Intent("raw_pac_data_event");
                        resultIntents.putExtra("raw_pac", rawPacHexString);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntents);
                    }
                    break;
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

        // Scan delivery path for data codes 112, 115, 312 and 412. The order of the gates matters:
        // unknown device, then DEX download, then the config, unconfigured, unstable and
        // disconnecting checks, then the licence and filter checks. Any gate that returns skips
        // every callback, including the final onReceiveData(address).
        private void parseDataFromDevice(Message msg) {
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
            // DEX devices hand the raw bytes to the downloader and stop here. Without a downloader
            // the data falls through to normal parsing.
            if (ScannerHandler.isDeviceDEX(dev.getDeviceName())) {
                SdmHandler.gLogger.putt("parseDataFromDevice[%s]: DEX data: %d bytes \n", strDevAddr,raw_data.length);
                DexDownloader downloader = sdmHandler.dexDownloader;
                if (downloader != null) {
                    downloader.deviceResponse(strDevAddr, raw_data);
                    return;
                }
            }
            // A missing payload becomes a single zero byte, so later code always has a non-null
            // array, while sdata stays empty.
            if (raw_data == null) {
                SdmHandler.gLogger.putt("parseDataFromDevice: no data!!!\n");
                raw_data = new byte[]{0};

            } else {
                // A null result means the bytes were taken as an iTag action, so no scan is
                // reported.
                raw_data = isITagDevice(dev, raw_data);
                if (raw_data == null) {
                    SdmHandler.gLogger.putt("parseDataFromDevice: return. ITag action!!!\n");
                    return;
                }
                try {
                    // Uses the platform default charset. Any exception leaves sdata as the empty
                    // string.
                    sdata = new String(raw_data);
                } catch (Exception ignored) {
                }
            }

            String genuinename = "";
            if(!isBuiltInData) {
                boolean needPostScan = (sdata.length() == 0 || !HeartbeatTag.equals(sdata)) && (!isMonitorEPCOpened) && (!isCloneIdOpen);
                SdmHandler.gLogger.putt("bNeedPostScan(stream_monitor_time=%d):%B  [HeartbeatTag=%s]\n",
                        dev.getScannerParams().stream_monitor_time, needPostScan,HeartbeatTag);

                // The stream monitor timer stops when no heartbeat tag is configured, or when the
                // data is exactly the heartbeat tag.
                if (HeartbeatTag == null || HeartbeatTag.isEmpty() || ((HeartbeatTag.equals(sdata)) && (sdata.length() > 0))) {
                    stopStreamMonitorTimer(strDevAddr);
                }
                ScannerHandler currentScanner = null;
                // The scanner object can only be fetched while the service is bound. When it is
                // null, the mode, configured and unstable checks are all skipped.
                if (bBounded) {
                    currentScanner = mBTServiceBinder.getScanner(strDevAddr);
                }
                if (currentScanner != null) {
                    // Mode 3 is the configuration mode, so data during configuration is not
                    // treated as a scan.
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

                // State 5 is disconnecting, so late data from a closing link is dropped.
                if (dev.getDeviceState() == 5) {
                    SdmHandler.gLogger.putt("+++ parseDataFromDevice. Scanner in STATE_DISCONNECTING. return +++\n");
                    return;
                }
                // The scan counter grows only for non-built-in data that passed every gate above.
                // The genuine test below depends on that count.
                deviceAccessorSpp.setScans(dev, dev.getScans() + 1);
                genuinename = dev.getDeviceName();
                // For device type 2, the BLE name is used for licensing when it is non-empty.
                // Otherwise the plain device name is used.
                if ((dev.getDeviceType() == 2) && ( dev.getBleName().length() > 0))
                    genuinename = dev.getBleName();
            }

            SdmHandler.gLogger.putt("parseDataFromDevice.genuinename: %s [ble name:%s, device name: %s]\n", genuinename,dev.getBleName(),dev.getDeviceName());

            int buildInTypeId = -1;
            // For built-in data, arg1 carries the built-in reader type, and the name used for
            // licensing comes from that type. For all other data the type id stays -1.
            if(isBuiltInData && sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
                buildInTypeId = msg.arg1;
                genuinename = BuiltInReader.builtInTypeToName(context, buildInTypeId);
            }

            String genu;
            // When posting is banned, the dialog gets an empty address for built-in readers. The
            // built-in reader also releases its resource.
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
            boolean iscurgenuine = true;
            if (!dev.getGenuine()) {
                // An unlicensed device marks every third scan as not current-genuine, because the
                // counter was already incremented above. Scans 3, 6 and 9 give false, and 1, 2, 4
                // and 5 give true. Here this only changes what the data log line prints.
                iscurgenuine = dev.getScans() % 3 != 0;
            }
            SdmHandler.gLogger.putt("parseDataFromDevice.isCurGenuine: %B\n",iscurgenuine);

            boolean printable = isPrintable(raw_data);
            // If internalDataProcessing returns false, the scan is consumed here. No data
            // callback, no sound and no final onReceiveData(address) follow.
            if (internalDataProcessing(strDevAddr, dev, sdata, buildInTypeId)) {
                // Raw mode sends the bytes as they are and skips both filters and the string or
                // byte modification.
                if (dev.getRawMode()) {
                    callbacks.onReceiveRawData(strDevAddr, raw_data, iAnt, rssi, genu);
                } else {
                    SdmHandler.gLogger.putt("parseDataFromDevice.Data: %s\n", iscurgenuine ? sdata : "Unlicensed SDM");
                    // For code 412 the filter table checks the "epc" extra instead of the full
                    // decoded string. The first filter always uses sdata.
                    String scanresdata =  msg.what == 412 ? data.getString("epc") : sdata;
                    // Filtered scans return before the sound and the final onReceiveData(address).
                    // The notice is shown only when filter notices are enabled.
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
                    if (printable) {
                        String sdata_modified = scanModification(sdata, msg, dev, isBuiltInData);
                        // For non-built-in data, a non-empty genuine message replaces the modified
                        // scan string.
                        if(!isBuiltInData && (genu.length() > 0)) sdata_modified = genu;
                        callbacks.onReceiveData(strDevAddr, 1,buildInTypeId,iAnt, rssi, sdata_modified);

                    } else {

                        // Non-printable data goes out as bytes, with the genuine message passed
                        // alongside rather than replacing the data.
                        byte[] bytearray = scanModification(raw_data);
                        callbacks.onReceiveBytes(strDevAddr, bytearray,iAnt,rssi,genu);
                    }
                    playSoundOnScan(msg.arg1);
                }
                callbacks.onReceiveData(strDevAddr);
            }
        }


        // NEW_TASK is required because the context here is not necessarily an Activity. SINGLE_TOP
        // lets a dialog that is already showing receive the intent. Case 167 relies on this to
        // pass is_finish to the open dialog.
        private void startActivityInUi(Context context, Intent mesIntent) {
            mesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            new Handler(Looper.getMainLooper()).post(() -> {
                context.startActivity(mesIntent);
            });
        }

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

        // Each record is handled on its own. When the launch option is on, URI-like records try,
        // in order, to launch a package by name, open a vCard, or open the text as a URI. Every
        // record is then re-sent as message 115, which is one of the data codes that
        // parseDataFromDevice handles.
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
                // Newlines are stripped, so a multi-line record becomes one scan string.
                String sdata = NDEFMessageParser.getRecordData(record).replace("\n", "");

                byte[] recordType = record.getType();
                if (devListSingl.getCommonParams().bLaunchAppWithScanData && (record.getType() != null)) {
                    try {
                        if (Arrays.equals(recordType, NdefRecord.RTD_URI) || (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI) || (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE)) {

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
                            // Checking that some activity resolves the intent avoids starting an
                            // intent that nothing can handle.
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
                Bundle data = new Bundle();
                byte[] payload = sdata.getBytes(StandardCharsets.UTF_8);
                data.putByteArray("data", payload);
                if (mBTServiceBinder != null) {
                    // The payload comes from getBytes and is never null here, so its UTF-8 length
                    // is what is sent.
                    int length = payload != null ? payload.length : 0;
                    mBTServiceBinder.sendDataToClients(115, strDevAddr, length, -1, "", data);
                }
            }
        }

    };

    String sPurchase = "";

    /**
     * Binding sets the handler interface and context on the service, then sends registration code
     * 100 to it. While unbound, bBounded is false and parseDataFromDevice does not use the
     * service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBTServiceBinder = ((BluetoothService.BTServiceBinder) service).getService();
            if (mBTServiceBinder != null) {
                bBounded = true;
                mBTServiceBinder.SetDeviceHandlerInterface(mDHInterface);
                mBTServiceBinder.SetContext(context);
                Message msg = Message.obtain(null, 100);
                mBTServiceBinder.IncomingProc(msg);
                SdmHandler.gLogger.putt("DeviceHandler. onBTServiceConnected\n");
            } else {
                SdmHandler.gLogger.putt("DeviceHandler. BTServiceBinder == null !!!\n");
            }
        }

        // The binder reference is cleared together with the flag, so later scans skip the scanner
        // lookup.
        public void onServiceDisconnected(ComponentName className) {
            SdmHandler.gLogger.putt("DeviceHandler. onServiceDisconnected\n");
            mBTServiceBinder = null;
            bBounded = false;
        }
    };

    Handler handlerStartCofig;
    private final Handler mHandlerCloseProgress;
    /**
     * This closes the connect progress by feeding a synthetic MSG_CONNECTION_STATUS (113) with
     * state 1 for the reconnect address through the normal handler. An address that is not listed
     * takes the unknown-device branch instead.
     */
    Runnable runnableCloseProgress = new Runnable() {
        @Override
        public void run() {
            SdmHandler.gLogger.putt("**** DeviceHandler.runnableCloseProgress.dismiss ConnectProgress dialog ***\n");
            Bundle data = new Bundle();
            data.putString("address", strCurrentAddrReconnect);
            Message msg = Message.obtain(null, 113, 1, -1);
            msg.setData(data);

            mDHInterface.BtCmdProcData(msg);
        }
    };
    LeDevice leDevConf = null;
    /**
     * Configures the pending BLE device once and then clears it, so a second post of this runnable
     * does nothing.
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

}
