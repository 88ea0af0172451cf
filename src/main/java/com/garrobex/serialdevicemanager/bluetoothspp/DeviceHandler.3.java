package com.garrobex.serialdevicemanager.bluetoothspp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the connection progress dialogs, retry and auto-reconnect timers, bond events and
 * Bluetooth-type switching for the devices in DeviceListSingleton.
 */
public class DeviceHandler {
    int                 CountAttemptConnection;
    int                 CoutAttemmptToCheckBTstck;
    Timer               timerBadStack ;
    String              ProgressConnBTAddress,   /* address of Device what show in this moment on ProgressBar */
            TitleProgress,
            MessageProgress;
    String              strCurrentAddrReconnect;    /* addr that was clicked for reconnect */
    boolean             bWasConnected;

    BluetoothService mBTServiceBinder;
    Boolean         bBounded;
    Context context;
    Handler         handlerStartCofig;

    private final Handler mHandlerCloseProgress;

    /* callback for send message About state to Application */
    CallbacksSender callbacks;

    DeviceListSingleton devListSingl;
    SioDeviceAccessorSpp deviceAccessorSpp;

    LeDevice leDevConf;
    SdmHandler sdmHandler;

    Runnable             runnableCloseProgress;
    Runnable             runnableStartCofig;

    protected void ChoiceBLEAttachedDeviceType(final SioDevice device, final int mode_reconnect){
        DeviceManagerActivity activity = DeviceManagerActivity.instance;
        if(activity != null) {
            DeviceManagerActivity.FloatingWindow floatingWindow = activity.floatingWindow;
            if(floatingWindow != null) floatingWindow.dismiss();
        }

        // The shared constant array is copied so that putting the device name in slot 0 does not
        // change it for later callers.
        String [] res = Arrays.copyOf(ConstantsSdm.BlE_ATTACHED_DEVICE, ConstantsSdm.BlE_ATTACHED_DEVICE.length);
        res[0] = device.getDeviceName();
        String title_for_dialog = context.getString(R.string.select_type_of_attached_bluesnap_sdm);
        doShowBLEAttachedToBlueSnapDeviceChoice(title_for_dialog, res, device, mode_reconnect);
    }

    public void CloseProgressConnBT()
    {
        SioDevice dev;

        // Fired when a progress timeout expires. Setting bWasConnected makes the next failure in
        // TryToReconnectAfterFail skip the retry timer, and any Bluetooth-type switch in progress
        // is rolled back.
        CountAttemptConnection = 0;
        bWasConnected = true;
        dev = devListSingl.getDevice(ProgressConnBTAddress);
        if(dev != null) {
            deviceAccessorSpp.setReadBleNameFailed(dev, 5);
            ReturnOldBluetoothType(dev);
        }
        callbacks.HideProgress(ProgressConnBTAddress, 0);
    }

    void MakeProgress(String addr, int stateProgress, String strTextMessage){
        // Fields and dialogs are only touched on the main thread; callers on any thread get their
        // update queued there rather than applied at once.
        Handler handler =  new Handler(Looper.getMainLooper());
        handler.post(() -> {

            String name_device = "";

            ProgressConnBTAddress = addr;

            CallbacksSender callSnd = CallbacksSender.getInstance();
            SioDevice d = devListSingl.getDevice(addr);
            if(d != null) name_device = d.getDeviceName(); /*name*/
            if(name_device == null) name_device = "";

            switch(stateProgress) {
                case 1:    // In progress of connection
                    String deviceType = "";
                    if(d != null) deviceType = SioDevice.getDeviceTypeString(d.getDeviceType());
                    TitleProgress = String.format("Connection%s: %s",
                            ((deviceType != null) && (deviceType.length() > 0)) ? "[" + deviceType + "]" : deviceType, addr);

                    if(name_device.length() > 0)
                        TitleProgress = TitleProgress + "\n" + name_device;
                    if(CountAttemptConnection > 0) MessageProgress = String.format("retrying connect[%d]...", CountAttemptConnection);
                    else MessageProgress = "connecting...";
                    callSnd.ShowProgress(addr, 0, TitleProgress, MessageProgress);
                    callSnd.ProgressMessage(addr, 0, 0, TitleProgress, MessageProgress);

                    int connect_timeout = 11000;
                    // On models whose name contains "Nomad 5" the connect progress auto-closes
                    // after 1 s instead of 11 s.
                    if(Build.MODEL.contains("Nomad 5")) connect_timeout = 1000;

                    SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show ConnectProgress. %d msec\n", connect_timeout);
                    if(mHandlerCloseProgress != null) {
                        // Only one close-progress timeout may be pending; a tap on a second device
                        // must cancel the first device's timeout before arming its own.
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

                case 4:      // Dismiss Progress of connection or disconnection device
                    if(mHandlerCloseProgress != null) {
                        mHandlerCloseProgress.removeCallbacks(runnableCloseProgress); // Killing a message after successfully connected
                    }
                    callSnd.HideProgress(addr, 0);
                    callSnd.ProgressMessage(addr, 0, 2, TitleProgress, MessageProgress);
                    // Hiding the connection progress also ends the BLE-name progress and fills in
                    // a placeholder name.
                    ParseTruBleName(6, addr, "", "");
                    break;

                case 3:  // Message already displayed. It is just Changed information in it
                    // Only the message text changes; the title from the earlier show is kept.
                    MessageProgress = strTextMessage;
                    callSnd.UpdateProgress(addr, 0, strTextMessage);
                    CallbacksSender.getInstance().ProgressMessage(addr, 0, 1, TitleProgress, MessageProgress);
                    break;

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
        // The posted block has not run yet when this line executes, so the log shows the title and
        // message left from the previous progress update.
        SdmHandler.gLogger.putt("DeviceHandler.MakeProgress.\nTitle:%s  Message:%s\n", TitleProgress, MessageProgress);
    }

    boolean CheckNeedAutoreconnect(String addr) {
        boolean result = false;
        SioDevice dev = devListSingl.getDevice(addr);
        if(dev != null) {
            // Only device types 1 and 4 reconnect automatically, and only while the preference is
            // on and the device is not in state 3.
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

                // A tick that finds the device in state 2 does nothing, so a connect already
                // running is not started again.
                if(dev.getDeviceState() == 2){
                    SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB.run() (%s) Connecting\n", Address);
                    return;
                }

                // The conditions are checked again on every tick; the timer stops itself once the
                // preference is off or the device is in state 3.
                if(!CheckNeedAutoreconnect(Address)) {
                    stopAutoReconnectTimer(Address);
                } else {
                    connectDisconnectLocal(dev, 2, context);
                }
            }
        };
        deviceAccessorSpp.setTaskAutoReconnect(dev, tTask);
        Timer timer = new Timer();
        // The first attempt runs 6 s after start, then every 6 s; task and timer are stored on the
        // device so they can be cancelled later.
        timer.scheduleAtFixedRate(tTask, 6000, 6000);
        deviceAccessorSpp.setTimerAutoReconnect(dev, timer);
    }

    /* In case the connection Failed. Run Timer and update Additional information into Progress */
    public boolean TryToReconnectAfterFail(String sAddress) {
        boolean result = true;
        SdmHandler.gLogger.putt("DeviceHandler. TryToReconnectAfterFail [%s] [bAutoReconnectProcess=%d] CoutAttemmptToCheckBTstck=%d\n",
                sAddress, CountAttemptConnection, CoutAttemmptToCheckBTstck);

        // A retry timer is started only while fewer than two attempts are counted and the last
        // attempt did not end in CloseProgressConnBT or a connection; returns true only in that
        // case.
        if((CountAttemptConnection < 2) && !bWasConnected) {
            startReconecTimer(sAddress);
        }
        else {
            if(CountAttemptConnection == 2) { // in third connection attempt we checking if Device pairing and try unpair if needed
                checkIsDevicePairedAndTryUnpair(sAddress);
            }

            // Once retries are given up, both counters go back to their start values so the next
            // manual connect begins a fresh round.
            CountAttemptConnection = 0;
            bWasConnected = false;

            // After more than three failed rounds (four or more), and only while no bad-stack
            // timer is running, a 15 s warning is shown once for device types 1 and 2; the counter
            // restarts from zero.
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
        // Runs only during a type switch. The mode-change state is set to 2 before the type is
        // restored, so a later state 3 still sees a switch in progress but compares against the
        // restored type.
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
        SdmHandler.gLogger.putt("[Addr=%s] SendDataFromBLE[MsgID=%d]\n", addr, msgID);
        if(strData != null) SdmHandler.gLogger.putt("str=%s\n", strData);

        Message msg = Message.obtain(null, msgID, iData, arg2, strData);

        Bundle bundleSDM = new Bundle();; // for both transport strData and information about Device
        bundleSDM.putString("address", addr);

        if (strData != null) {
            // The payload travels twice: as the message object and as bytes in the bundle, encoded
            // with the platform default charset.
            bundleSDM.putByteArray("data", strData.getBytes());
        }
        bundleSDM.putBoolean("ble_service", true);
        msg.setData(bundleSDM);
        // When the service is not bound the command is dropped without notice.
        if (bBounded) mBTServiceBinder.IncomingProc(msg);
    }

    /*  Sending Message from App to BT service to Connect or Disconnect
  */
    public void SendConnectDisconnectToBTservice(SioDevice dev, int mode_reconnect) {
        Message msg = Message.obtain(null, 102);
        // arg1 carries the reconnect mode to the service; arg2 is always -1 here.
        msg.arg1 = mode_reconnect;
        msg.arg2 = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("device_type", dev.getDeviceType());

        bundle.putString("name", dev.getDeviceName());
        bundle.putString("ble_name", dev.getBleName());
        // Stays -1 for a device with no BLE device attached.
        int bleServiceType = -1;
        if(dev.getBleDevice() != null) {
            bleServiceType = dev.getScannerParams().bleServiceType;
        }
        bundle.putInt("bleServiceType", bleServiceType);
        bundle.putString("address", dev.getDeviceAddr());
        SdmHandler.gLogger.putt("DeviceHandler.SendConnectDisconnectToBTservice: service_type = %d \n", bleServiceType);

        msg.setData(bundle);
        mBTServiceBinder.IncomingProc(msg);
    }


    // Updates the BT Bond State of a device
    public void SetBoundState(int newState, String bond_address) {
        SdmHandler.gLogger.putt("DeviceHandler.SetBoundState. Bond_Addr:%s - Cur_Addr:%s\n", bond_address, strCurrentAddrReconnect);

        SioDevice dev = devListSingl.getDevice(bond_address);
        if(dev != null) deviceAccessorSpp.setBoundState(dev, newState);

        switch(newState) {
            // While bonding, the close timeout is cancelled so the progress stays up during
            // pairing.
            case BluetoothDevice.BOND_BONDING:
                if(mHandlerCloseProgress != null) {
                    mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                }
                break;
            case BluetoothDevice.BOND_BONDED:
                if(dev != null) leDevConf = deviceAccessorSpp.getBleDevice(dev);
                if(leDevConf != null) {
                    stopFirstCommandTimers();
                    SdmHandler.gLogger.putt("BOND_BONDED. Need to start ConfigBLEdevice\n");
                    // Any pending configuration start is cancelled before a new one is posted 700
                    // ms later, so repeated bond events start it only once.
                    if (handlerStartCofig != null) {
                        SdmHandler.gLogger.putt("BOND_BONDED. removeCallbacks(runnableStartCofig)\n");
                        handlerStartCofig.removeCallbacks(runnableStartCofig);
                    }
                    if (handlerStartCofig != null)
                        handlerStartCofig.postDelayed(runnableStartCofig, 700L);
                }
                break;
        }
    }

    /**
     * idType is the stage of reading the BLE name: 0 failed, 1 start, 2 command mode, 5 stream
     * mode, 3 reading, 8 retry, 4 received, 6 finished. This dialog uses progress kind 2; the
     * connection dialog uses kind 0.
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
            case 8: // retry reading the ble name
                strMessageToast ="Retry to read ble name";
                callbacks.UpdateProgress(addr, 2, strMessageToast);
                callbacks.ProgressMessage(addr, 2, 1, "", strMessageToast);

                SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show ConnectProgress. 11 sec(BLENAME_RETRY)\n");
                if( mHandlerCloseProgress != null ) {
                    mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                    // A retry of the name read restarts the 11 s close timeout from now.
                    mHandlerCloseProgress.postDelayed(runnableCloseProgress, 11000L);
                }
                break;
            case 4: // ble name received
                strMessageToast = String.format("%s\nBLE name:%s",addr, strData );
                showToast(strMessageToast,addr);
                // hide progress when all will completed
                SdmHandler.gLogger.putt("DeviceHandler. updateProgressNameBLE[%s] [BLENAME_RECEIVED=%s]\n", addr, strData);

                devListSingl.updateBleName(addr, bleNameFromEProm);
                // The stored list is updated even with a null name; the device itself is renamed
                // only with a non-null name.
                if (bleNameFromEProm != null ) {
                    setBleName(addr, bleNameFromEProm);
                }
                // The progress stays open here; it is hidden later by the finishing step 6.
                callbacks.ProgressMessage(addr, 2, 1, "", "");
                break;
            case 6: // finished: take the name from the adapter if the device is still unnamed
                dev = devListSingl.getDevice(addr);
                // Only a device still carrying the placeholder "BLE device" takes the adapter's
                // name, and only if that name is non-empty.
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

        // State 1 for the address being reconnected is a failed attempt; other addresses reaching
        // state 1 only get their progress hidden.
        if((newDeviceState == 1) && (strCurrentAddrReconnect.equals(addr))){
            if(!TryToReconnectAfterFail(addr)){
                boolean bNeedChangeDeviceType = true;

                // The other Bluetooth type is tried only once per failure round: the mode-change
                // state must still be 0, and it is set to 1 before the new connect starts.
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

                // With no type switch started, any earlier switch is undone and the failure is
                // reported.
                if (bNeedChangeDeviceType) {
                    ReturnOldBluetoothType(dev);
                    showToast("Connection to device " + devListSingl.getDevice(addr).getDeviceName() + " failed", addr);
                }
            } else {
                // A retry is scheduled, so the device is put in state 6 and the application is
                // told.
                if(dev != null){
                    deviceAccessorSpp.setDeviceState(dev, 6);
                    callbacks.onConnectionStatus(addr, 6);
                }
            }
        }
        // State 3 ends a round: counters reset, the retry timer stops, and a finished type switch
        // is reported and cleared to 0.
        if(newDeviceState == 3) {
            CountAttemptConnection = 0;
            CoutAttemmptToCheckBTstck = 0;
            bWasConnected = true;
            stopReconecTimer();
            if(dev != null){
                if(deviceAccessorSpp.getStateChangeBtModeProc(dev) > 0){
                    int oldType = deviceAccessorSpp.geOldDeviceType(dev);
                    int newType = dev.getDeviceType();
                    if(oldType != newType) {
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

}
