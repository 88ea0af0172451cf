package com.garrobex.serialdevicemanager.bluetoothspp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.BuildInReaderSettingsFragment;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.DataConverter;
import com.garrobex.serialdevicemanager.utilssio.LimitedSizeQueue;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

/**
 * Device handler
 */
public class DeviceHandler {

    Context context;
    SdmHandler sdmHandler;
    CallbacksSender callbacks;
    DeviceListSingleton devListSingl;

    private final LimitedSizeQueue<String> toastQueue;

    SioDeviceAccessorSpp deviceAccessorSpp;
    PopupWindow m_ConfigurePopup;
    String sPurchase;
    String lastUserDataFormat;
    String HeartbeatTag;
    int select_type_attached_bluesnap;
    boolean bShowWarning;

    private void ParseBluetoothState(String deviceAddr, int state) {
        SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: [%s] state=%d\n", deviceAddr, state);

        SioDevice device = devListSingl.getDevice(deviceAddr);
        if (device != null) {

            devListSingl.setConnectionState(deviceAddr, state);

            int deviceTyp = device.getDeviceType();
            Object timerState = deviceAccessorSpp.getTimerAutoReconnect(device);

            // While an auto-reconnect timer exists, any state other than connected (3) returns
            // here. No connection processing, battery reset or branch below runs, and the
            // reconnect procedure drives the state. setConnectionState has already stored the new
            // state by this point.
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
                    // A delayed reconnect is scheduled only while the stream monitor is in state
                    // 4. The name is captured now, so the connect 2300 ms later uses the name the
                    // device had when it disconnected.
                    if(deviceAccessorSpp.getStreamMonitorState(device)==4) {
                        String devName = device.getDeviceName();
                        new Handler().postDelayed(() -> {
                            SdmHandler.gLogger.putt("DeviceHandler. Connect afrer 2300 ms");
                            sdmHandler.connect(deviceAddr, devName);
                        }, 2300);
                    }

                    break;

                case 3: {    // connected

                    // The name is read from the adapter only when it is empty and the type is 1, 2
                    // or 11. getName can return null, and that value is passed to updateName as it
                    // is.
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

                    UpdateBluetoothDeviceType(device);

                    if(deviceTyp == 1 || deviceTyp == 4) {
                        // The first command goes out after 50 ms for devices matched by this
                        // check, and after 1000 ms for all others.
                        final int time = sdmHandler.isTrimbleDevice(deviceAddr)? 50: 1000;
                        startFirstCommand(deviceAddr, time, false);
                    }

                    stopAutoReconnectTimer(deviceAddr);

                    int scannerType = ScannerHandler.detectScannerType(device.getDeviceName(), deviceTyp==1, device.getBleServiceType());
                    // Scanner type 37 only logs and skips the genuine-device warning.
                    if (scannerType==37) {
                        SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
                    } else if (bShowWarning) {
                        showGenuineWarning( device);
                    }

                    // With a heartbeat tag set, a stream monitor left at 4 is moved to 1 and
                    // reported on connect. A later disconnect then schedules no delayed reconnect
                    // unless the state returns to 4.
                    if (HeartbeatTag != null && HeartbeatTag.length() > 0) {
                        if (deviceAccessorSpp.getStreamMonitorState(device) == 4) {
                            deviceAccessorSpp.setStreamMonitorState(device, 1);
                            CallbacksSender.getInstance().onDataStreamMonitorState(deviceAddr, 1);
                        }
                    }
                }
                break;

                case 4: // connect failed
                    // Auto-reconnect starts only for device types 1 and 4 with bAutoReconnect on,
                    // and only when no timer exists, so repeated failures never start a second
                    // timer.
                    if ((device.getDeviceType() == 1 || device.getDeviceType() == 4) && devListSingl.getCommonParams().bAutoReconnect) {
                        Object timer = deviceAccessorSpp.getTimerAutoReconnect(device);
                        if(timer == null)
                            StartAutoReconnectSPPandUSB(deviceAddr);
                    }
                    break;
            }

            SdmHandler.gLogger.putt("DeviceManagerActivity.sendConnectionState [%d] %s)\n", state, deviceAddr);
        } else {
            SdmHandler.gLogger.putt("DeviceHandler.CMD_DISMISS if device already removed [%s])\n", deviceAddr);
            // The device is no longer in the list, but progress is still reported for the address
            // with state 4 and an empty message.
            MakeProgress(deviceAddr , 4, "");
        }
    }

    private void disconnectAfterGenuineCheck(String address, String toastMessage, String dialogMessage) {
        SdmHandler.gLogger.putt("DeviceHandler.showGenuineDisconnectDialog.disconnect (500ms)\n");
        sdmHandler.disconnect(address);
        showToast(toastMessage,address);
        showDialog(dialogMessage);
    }

    private String showGenuineDisconnectDialog(String devAddr, String toMsg, String toastMessage) {
        String regKey = sdmHandler.getRegKey();
        int level = sdmHandler.checkRegistrationCode(regKey);
        sdmHandler.getRegisterLevel();
        boolean isAppRegistered = true;

        SdmHandler.gLogger.putt(String.format("isAppRegistered: %B [type: %d]\n",isAppRegistered, level));

        // A toast is shown only for a non-empty address. devAddr must not be null. The
        // registration level is only logged, and the result is always an empty string.
        if (devAddr.length() > 0) {
            showToast(toastMessage, devAddr);
        }

        return "";
    }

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

    private void askDisablCMode(SioDevice device, Context context) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(DeviceManagerActivity.activityInstance);
        // The dialog cannot be dismissed without a choice. OK turns cMode off and disconnects 200
        // ms later. Cancel disconnects at once and leaves cMode on. The dialog is built on
        // activityInstance, not on the context parameter.
        dialog.setCancelable(false);
        dialog.setTitle("Constant Read Mode");
        dialog.setMessage(String.format("%s\nhas cMode ON.\nSet cMode OFF and disconnect?",
                device.getDeviceName()));
        dialog.setPositiveButton(android.R.string.ok,
                (dlg, which) -> {
                    SdmHandler.gLogger.putt("DeviceHandler. askDisablCMode. Selected: OK\n");
                    setConstantRead(device.getDeviceAddr(), false, false);
                    Handler handler = new Handler();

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

    private void writeEPCToBuiltIn(int method, String epc) {
        SdmHandler.gLogger.putt("DeviceHandler.Write EPC to tag = %s\n", epc);
        SdmHandler.gLogger.putHex(BuildInReaderSettingsFragment.tagData);
        BuildInReaderSettingsFragment.sendTagDetected(epc);

        BuiltInReaderManager builtInReaderMgr = sdmHandler.getBuildInReaderManager();
        // sendTagDetected has already run, so a missing manager skips only the write. The write
        // also needs tagData to be set.
        if(builtInReaderMgr == null) return;
        if (BuildInReaderSettingsFragment.tagData != null) {
            byte[] epcByte = DataConverter.hexStringToByteArray(epc);
            SdmHandler.gLogger.putt("DeviceHandler.tagEPC:\n");
            SdmHandler.gLogger.putHex(epcByte);

            builtInReaderMgr.writeTagData(method, epcByte, BuildInReaderSettingsFragment.tagData);
        }
    }

    private void doShowBLEAttachedToBlueSnapDeviceChoice(String bsName, String[] bsProfiles, SioDevice device, int connect) {
        SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice has %d records\n", bsProfiles.length);
        // The selection is reset to index 0 before setBlueSnapType runs, so the first entry of
        // bsProfiles is applied.
        select_type_attached_bluesnap = 0;
        setBlueSnapType( device, bsProfiles, connect);
    }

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
            // After the popup is shown at the bottom, it is resized to 300x80 at offset (0,10).
            m_ConfigurePopup.update(0, 10, 300, 80);
        } else {
            if(m_ConfigurePopup != null && m_ConfigurePopup.isShowing()) {
                m_ConfigurePopup.dismiss();
                String devName = device.getDeviceName();

                // A null name falls back to the 2006 setup message.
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

    private void disableUserDataPost(String deviceAddr) {
        SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost %s\n", deviceAddr);
        ScannerParams scannerParams = sdmHandler.getScannerSettings(deviceAddr);
        if (scannerParams != null) {
            String[] formats = Constants.USER_DATA_POSTING_FORMAT_LIST;
            // formats[0] is treated as the off value. The current format is saved only when it
            // differs from formats[0], so a second call cannot overwrite the saved format. A
            // single field serves every address.
            if (!scannerParams.userdata_posting_format.equals(formats[0])) {
                SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost set off\n");
                lastUserDataFormat = scannerParams.userdata_posting_format;
                scannerParams.userdata_posting_format = formats[0];
                sdmHandler.setScannerSettings(deviceAddr, scannerParams);
            }
        }
    }

    private void enableUserDataPost(String deviceAddr) {
        SdmHandler.gLogger.putt("DeviceHandler. enableUserDataPost %s\n", deviceAddr);
        ScannerParams scannerParams = sdmHandler.getScannerSettings(deviceAddr);
        if (scannerParams != null) {
            // Nothing is restored until disableUserDataPost has saved a format. The saved value is
            // kept after use.
            if (lastUserDataFormat != null) {
                SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost set %s\n", lastUserDataFormat);
                scannerParams.userdata_posting_format = lastUserDataFormat;
                sdmHandler.setScannerSettings(deviceAddr, scannerParams);
            }
        }
    }

    private void ProcessKeyEvent(int keyCode, int keyAction){
        boolean bCmodeAction = checkTriggerKeyCode(0, keyCode, keyAction);

        SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[bCmodeAction: %B]\n", bCmodeAction);
    }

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
                // Addresses are compared case-insensitively. The result is the outcome of
                // unpairing the matching bonded device. It is false when there is no adapter, no
                // connect permission or no match.
                if (blDevice.getAddress().equalsIgnoreCase(deviceAddr)) {
                    isPaired = unpairDevice(blDevice);
                }
            }
        }

        return isPaired;
    }

    private void clearMSGStackIfDeviceConnected() {
        SdmHandler.gLogger.putt("DeviceHandler.clearMSGStackIfDeviceConnected\n");
        // The pending toast messages are dropped.
        if (toastQueue != null) {
            if (toastQueue.size() > 0) {
                toastQueue.clear();
            }
        }
    }

    private void playSoundOnScan(int isSupportedScanner) {
        // A sound plays only when enabled and a non-empty file is configured.
        if(devListSingl.getCommonParams().bSound_on_scan && devListSingl.getCommonParams().strSoundOnScan.length() > 0) {
            String sound_file = devListSingl.getCommonParams().strSoundOnScan;
            if (Build.MODEL.contains("PDT-90P")) {
                // This substitution applies only on that model, when the sound path contains
                // "A9Barcode" and the reader type is 6.
                if (sound_file.contains("A9Barcode") && isSupportedScanner == 6)  // A9 built-in Reader
                    sound_file = context.getExternalFilesDir(null).getAbsolutePath() + "/media/alarms/A9UHF.mp3";
                SdmHandler.gLogger.putt("DeviceHandler.PDT-90P[BuiltInReaderType=%d].soud_file: %s\n", isSupportedScanner, sound_file);
            }
            UtilsSDM.doPlaysound(context, sound_file, true);
        }
    }

    private String doFACfilter(String oData) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        if(pref.getBoolean("filter_fac_enable_sdm", false)) {
            // The data is split at the first colon. With the prefix equal to the stored value and
            // the match value "100", "12:345" becomes "445". A non-numeric match value "AB" gives
            // "AB345". A prefix that differs, or an empty stored value, returns only "345".
            if(oData.contains(":")) {
                SdmHandler.gLogger.putt("doFACfilter %s\n", oData);
                String fac_value = pref.getString("filter_fac_value_sdm","");

                String factment = oData.substring(0, oData.indexOf(":"));
                String serialNum = oData.substring(oData.indexOf(":") + 1);
                if(fac_value != null && fac_value.length() > 0) {

                    if(factment.equals(fac_value)) {
                        SdmHandler.gLogger.putt("doFACfilter fac equals\n", factment);
                        String match_value = pref.getString("filter_match_batch_value_sdm", " ");

                        // The default " " means no match value is set, and the data is returned
                        // untouched.
                        if(match_value == null || match_value.equals(" ")) {
                            return oData;
                        }

                        int add = parseStringToInt(match_value);
                        // CR is removed before parsing, because Integer.valueOf rejects it.
                        // "12:345\r" becomes "445\r".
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


    private byte[] doClip(byte[] byteData) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean clip_state = pref.getBoolean("pref_clip_scan_data_btn", false);

        if(clip_state) {
            SdmHandler.gLogger.putt("doClip byte array\n");
            int stratVal = pref.getInt("filter_clip_at_start_sdm",0);
            int endVal = pref.getInt("filter_clip_at_end_sdm",0);

            // Clipping happens only when start plus end is less than the length, so at least one
            // byte remains. With 10 bytes, start 2 and end 3, bytes 2..6 are kept (5 bytes).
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

    private boolean isFilterNoticeDisabled() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // When the preference was never set, the notice counts as disabled.
        return pref.getBoolean("pref_disable_filter_notice", true);
    }

    private String getFilterMsg(String sMsg) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean filter_enable = pref.getBoolean("filter_see_as_new_sdm", false);
        int filter_value = pref.getInt("filter_see_as_new_value_sdm", 0);

        String message = "Data " + sMsg + " was filtered";

        // The duplicate wording is used only when the filter is enabled with a positive number of
        // seconds.
        if(filter_enable && filter_value > 0) {
            message = "Data " + sMsg + " was filtered as duplicate within " + filter_value + " seconds";
        }
        return message;
    }

    private int parseStringToInt(String in) {
        int out = -1;

        try {
            // Non-numeric text, values outside the int range and null all leave -1. A real "-1"
            // input is indistinguishable from a failure.
            out = Integer.valueOf(in);
        } catch(NumberFormatException ex) {
            // retain -1
        }

        return out;
    }

    /**
     * Only ISO control characters other than CR (0x0D) and LF (0x0A) make this false. Spaces,
     * punctuation and bytes above 0x7F, which are negative as int, all pass. An empty array gives
     * true.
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

    private void showPurchaseScannerDialog(Context context, String buttonPositiveActionText, String device) {

        // sPurchase is a field because the Purchase button lambda reads it later. It is cleared
        // first, so the unknown-device branch leaves it empty and shows only a 5000 ms warning.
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

        if (sPurchase.length() > 0) {

            if (DeviceManagerActivity.isActivityShown()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DeviceManagerActivity.activityInstance);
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

    private void showWarningWithAutoDismiss(String sMsg, int dismiss) {
        callbacks.onShowDialog(sMsg, dismiss);
    }
}
