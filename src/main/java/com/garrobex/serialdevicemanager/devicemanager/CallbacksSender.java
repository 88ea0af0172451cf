/*
 * Fans the device manager's events out to the app by two routes. Scan data, connection states and
 * DEX results are called directly on each listener in the list. Connection states and the
 * remaining events become local broadcasts built by send. send drops broadcasts silently until
 * init has given a context, while direct listeners still get their calls. Listeners sit in a
 * copy-on-write list, so one can be added or removed while events are being delivered.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.bluetoothspp.BtServiceCmdHandlerInterface;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the manager's events to the app: scans, connection states and DEX results go to every
 * registered iSdmCallbacks; all events also go out as local broadcasts
 * "com.garrobex.serialdevicemanager.MESSAGE_*" with the extras EXTRA_ADDRESS, EXTRA_NAME,
 * EXTRA_RESULT, EXTRA_STATE and EXTRA_TEXT.
 */
public class CallbacksSender {
    /**
     * Prefix of every broadcast action and every extra name.
     */
    public static final String PREFIX = "com.garrobex.serialdevicemanager.";
    public static final String EXTRA_ADDRESS = PREFIX + "EXTRA_ADDRESS";
    public static final String EXTRA_NAME = PREFIX + "EXTRA_NAME";
    public static final String EXTRA_RESULT = PREFIX + "EXTRA_RESULT";
    public static final String EXTRA_STATE = PREFIX + "EXTRA_STATE";
    public static final String EXTRA_TEXT = PREFIX + "EXTRA_TEXT";

    private static CallbacksSender instance;
    /**
     * Iteration works on a snapshot, so a listener that removes itself inside a callback does not
     * disturb the loop delivering that event.
     */
    private final List<iSdmCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private Context context;
    BtServiceCmdHandlerInterface deviceHandlerInterface;

    public static synchronized CallbacksSender getInstance() {
        if (instance == null) {
            instance = new CallbacksSender();
        }
        return instance;
    }

    /**
     * Replaces all listeners with cb alone; a null cb leaves the list empty.
     */
    public void init(iSdmCallbacks cb, Context ctx) {
        context = ctx;
        callbacks.clear();
        addCallback(cb);
    }

    public void SetDeviceHandlerInterface(BtServiceCmdHandlerInterface dhInterface) {
        deviceHandlerInterface = dhInterface;
    }

    public void addCallback(iSdmCallbacks cb) {
        // Null and duplicate listeners are ignored, so each listener gets each event once.
        if (cb != null && !callbacks.contains(cb)) {
            callbacks.add(cb);
        }
    }

    public void removeCallback(iSdmCallbacks cb) {
        callbacks.remove(cb);
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    private void send(String message, String address, String name, int result, String text) {
        if (context == null) {
            return;
        }
        // Actions that already start with "action." or "WRITE" get only the prefix; all others
        // also get "MESSAGE_". For example, "ERROR" becomes
        // com.garrobex.serialdevicemanager.MESSAGE_ERROR, "WRITEEPC_RESPONSE" becomes
        // com.garrobex.serialdevicemanager.WRITEEPC_RESPONSE, and "action.WRITETAG_RESPONSE"
        // becomes com.garrobex.serialdevicemanager.action.WRITETAG_RESPONSE.
        Intent intent = new Intent(message.startsWith("action.") || message.startsWith("WRITE") ? PREFIX + message : PREFIX + "MESSAGE_" + message);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_RESULT, result);
        // The one number goes into both EXTRA_RESULT and EXTRA_STATE, so receivers may read
        // either. It is the level for battery events, the dismiss time for dialogs and the state
        // for connection events.
        intent.putExtra(EXTRA_STATE, result);
        intent.putExtra(EXTRA_TEXT, text);
        // LocalBroadcastManager delivers these intents only to receivers inside the app's own
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Scans: dataType 1 text, 2 bytes, 3 raw bytes, 4 NDEF object
    public void onReceiveData(String address, int dataType, int builtInType, int antenna, int rssi, Object data) {
        for (iSdmCallbacks cb : callbacks) {
            cb.onReceiveData(address, dataType, builtInType, antenna, rssi, data);
        }
    }

    public void onReceiveData(String address, int dataType, int builtInType, int antenna, int rssi, String data) {
        // The cast selects the Object overload; without it, the call would pick this String
        // overload again and recurse.
        onReceiveData(address, dataType, builtInType, antenna, rssi, (Object) data);
    }

    public void onReceiveBytes(String address, byte[] data, int antenna, int rssi, String genuine) {
        // Byte scans are delivered as data type 2 and raw ones as type 3, both with built-in type
        // -1; the genuine text is not forwarded.
        onReceiveData(address, 2, -1, antenna, rssi, data);
    }

    public void onReceiveRawData(String address, byte[] data, int antenna, int rssi, String genuine) {
        onReceiveData(address, 3, -1, antenna, rssi, data);
    }

    // A scan of the device was delivered: its scan count changed
    public void onReceiveData(String address) { sendUpdateDeviceList(address); }

    public void onConnectionStatus(String address, int state) {
        for (iSdmCallbacks cb : callbacks) {
            cb.onConnectionStatus(address, state);
        }
        // The connection state goes out both ways: first to the listeners, then as a broadcast
        // with the state in the result and state extras.
        send("action.SDM_MESSAGE_CONNECTION_STATE", address, null, state, null);
    }

    public void onDexDataResult(String address, DexStatus status, String message, byte[] data) {
        for (iSdmCallbacks cb : callbacks) {
            cb.onDexDataResult(address, status, message, data);
        }
    }

    public void onInitIsFinished() { send("INIT_IS_FINISHED", null, null, 0, null); }
    public void onInitBuiltInFinished() { send("BUILTIN_READER_INITIALISED", null, null, 0, null); }
    public void onBuilInSettings(int builtInType) { send("BUILTIN_SETTINGS", null, null, builtInType, null); }
    public void onScannerSetupStart(String address, String name) { send("SCANNER_SETUP_START", address, name, 0, null); }
    public void onScannerSetupDone(String address, String name) { send("SCANNER_SETUP_DONE", address, name, 0, null); }
    /**
     * A failed setup uses the same SCANNER_SETUP_DONE action as a successful one and differs only
     * in result 1 instead of 0.
     */
    public void onScannerSetupFailed(String address, String name) { send("SCANNER_SETUP_DONE", address, name, 1, null); }
    public void onError(String address, int code, String text) { send("ERROR", address, null, code, text); }
    public void onScanFiltered(String address, String data) { send("DATA_FILTERED", address, null, 0, data); }
    public void onScannerToast(String address, String text) { send("TEXT_INFO", address, null, 0, text); }
    public void onShowDialog(String text, int dismissMs) { send("SHOW_DIALOG", null, null, dismissMs, text); }
    public void ResponseFW(String address, String fw) { send("DEVICE_FW", address, null, 0, fw); }
    public void ResponseSN(String address, String sn) { send("DEVICE_SN", address, null, 0, sn); }
    public void sendUpdateDeviceList(String address) { send("DEVICE_LIST_UPDATED", address, null, 0, null); }
    /**
     * Shares DEVICE_LIST_UPDATED with sendUpdateDeviceList; the new BLE name travels in
     * EXTRA_NAME.
     */
    public void sendUpdateBleName(String address, String bleName) { send("DEVICE_LIST_UPDATED", address, bleName, 0, null); }
    public void onBattLevel(String address, int level) { send("BATTERY_LEVEL", address, null, level, null); }
    /**
     * Sends the same BATTERY_LEVEL broadcast as onBattLevel, so receivers cannot tell built-in
     * readers apart by action.
     */
    public void sendUpdateBuiltInBattery(String address, int level) { send("BATTERY_LEVEL", address, null, level, null); }
    public void onDataStreamMonitorState(String address, int state) { send("STREAM_MONITOR_STATE", address, null, state, null); }
    public void onBluetoothState(int state) { send("BLUETOOTH_STATE", null, null, state, null); }
    public void onBondStateChanged(String address, int state) { send("BOUND_STATE_CHANGED", address, null, state, null); }
    public void onDiscoverListActivity(String address, String name, int reason) { send("SELECTED_DEVICE", address, name, reason, null); }
    public void onWriteEpcResponce(String address, int result) { send("WRITEEPC_RESPONSE", address, null, result, null); }
    /**
     * The three tag-write responses share one action and differ only in the result code.
     */
    public void onWriteUserDataResponce(String address, int result) { send("action.WRITETAG_RESPONSE", address, null, result, null); }
    public void onWriteUserDataWithReadCheckResponse(String address, int result) { send("action.WRITETAG_RESPONSE", address, null, result, null); }
    public void onWriteAfiResponce(String address, int result) { send("action.WRITETAG_RESPONSE", address, null, result, null); }
    public void onReadUserDataResponce(String address, int result, String data) { send("action.READTAG_RESPONSE", address, null, result, data); }
    public void sendTruconnectMode(String address, int mode) { send("TRUCONNECT_MODE", address, null, mode, null); }
    public void MgapPushVariable(String address, String name, String value) { send("MGAP_VARIABLE", address, name, 0, value); }
    public void purchaseRequest(String sku) { send("PURCHASE_REQUEST", null, null, 0, sku); }
    public void onSendLogMessage() { send("SEND_LOG", null, null, 0, ConstantsSdm.LOG_FULLPATH); }
    /**
     * The activity number travels as text in EXTRA_TEXT and the shown flag in the result.
     */
    public void onShowActivity(int activity, int shown) { send("SHOW_ACTIVITY", null, null, shown, String.valueOf(activity)); }

    // Progress of a device operation: action 0 show, 1 update, 2 hide
    public void ProgressMessage(String address, int type, int action, String title, String text) {
        // The title travels in EXTRA_NAME and the action (0, 1 or 2) in the result; type is not
        // sent.
        send("PROGRESS", address, title, action, text);
    }

    // Progress and warnings of the manager's own screens
    public void ShowProgress(String address, int type, String title, String text) { send("PROGRESS_UI", address, title, 0, text); }
    /**
     * UpdateProgress and HideProgress send PROGRESS_UI with results 1 and 2, matching
     * ShowProgress's 0; type is not sent.
     */
    public void UpdateProgress(String address, int type, String text) { send("PROGRESS_UI", address, null, 1, text); }
    public void HideProgress(String address, int type) { send("PROGRESS_UI", address, null, 2, null); }

    public void showWarning(String text, int dismissMs) {
        if (context != null) {
            // Only the toast length follows the time: above 3000 ms it is long, otherwise short.
            // For example, 5000 gives LENGTH_LONG and 3000 gives LENGTH_SHORT.
            ToastSdm.toastInfo(context, text, dismissMs > 3000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
    }
}
