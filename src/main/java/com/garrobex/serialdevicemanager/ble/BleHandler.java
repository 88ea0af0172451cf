/*
 * Connects the app's serial-device layer to the BLE library singleton. The constructor takes that
 * single instance through three interfaces, registers itself for connection and scanner callbacks,
 * and initialises the library. Library callbacks keep listLeDevices keyed by address: a connect
 * (state 3) creates an LeDevice and a disconnect (0 or 4) removes it. Reads, characteristics and
 * BLE-name results go to that LeDevice, to a running HID mode engine or to the device list.
 * Results are forwarded to the DeviceHandler set through setBtHandler. sendBleData,
 * sendBatteryLevel and startFirstCommand use that handler without a null check, so setBtHandler
 * must run before those are reached.
 */
package com.garrobex.serialdevicemanager.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garrobex.blelib.BLECommand;
import com.garrobex.blelib.BLEDeviceList;
import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.DeviceSerializable;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandler;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.blelib.LIBHandlerAPItruconnect;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacksDiscoverBle;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.ArrayList;
import java.util.Objects;

public class BleHandler implements LIBCallbacks, LeDevice.iLeDevice, LIBCallbacksScanner{

    Context mContext;
    CallbacksSender callbacks;

    /**
     * One LeDevice per address, created on connection state 3 and removed on state 0 or 4; get
     * returns null for an address that is not listed, and callers treat that as "not connected".
     */
    protected SearchableList < LeDevice > listLeDevices;
    /**
     * All three fields hold the same object returned by BLEHandlerSingleton.getInstance(), each
     * typed to a different library interface.
     */
    public LIBHandlerAPI mBLEHandler;
    public LIBHandlerAPItruconnect mBLEHandlerTru;
    public LIBHandlerAPIscanner mBLEHandler_scan;

    /**
     * Stays null until setBtHandler is called; most uses here check for null first.
     */
    DeviceHandler BtServiceHandler = null;
    DeviceListSingleton devListSingl;
    iSdmCallbacksDiscoverBle callbacks_discover;
    /**
     * Non-null only while a HID mode read or write runs; the wrapper callbacks built in
     * readHidMode and writeHidMode set it back to null when a result arrives.
     */
    HidModeEngine hidModeEngine;
    iHidModeCallback hidModeInterfaceLocal;
    /**
     * Chooses which device's reads go to hidModeHandler; it is not cleared afterwards, but the
     * diversion also needs hidModeEngine to be non-null.
     */
    String hidModeAddress;
    /**
     * Set once in onBLEServiceDisConnected and never reset here; after that onNotification returns
     * without logging.
     */
    boolean bBLEServiceDisConnected = false;
    public boolean bRegistredInService = false;

    /**
     * Callbacks are registered with the library before init is called; a non-zero init result is
     * turned into text by SdmError and shown as a toast.
     */
    public BleHandler(Context context){
        mContext = context;
        callbacks = CallbacksSender.getInstance();

        listLeDevices = new SearchableList < LeDevice > ();

        mBLEHandler = BLEHandlerSingleton.getInstance();
        mBLEHandlerTru = BLEHandlerSingleton.getInstance();
        mBLEHandler_scan = BLEHandlerSingleton.getInstance();

        mBLEHandler.SetCallbacks(this);
        mBLEHandler_scan.SetCallbacksScanner(this);
        devListSingl = DeviceListSingleton.getInstance();

        if(null != mBLEHandler){
            mBLEHandler.setLogger(SdmHandler.gLogger);
            int initResult = mBLEHandler.init(mContext);
            if(initResult != 0)
                showToast("BleLib init:" + SdmError.getErrorString(initResult), null);
        }
    }

    /**
     * Goes through the SdmSingleton's DeviceHandler and does nothing if either the manager or its
     * handler is null, so a toast can be dropped silently.
     */
    private void showToast(String msg, String msgTitle) {
        SdmHandler manger = SdmSingleton.getInstance();
        if (null == manger)
            return;
        DeviceHandler dev = manger.getDeviceHandler();
        if (null == dev)
            return;
        dev.showToast(msg, msgTitle);
    }

    /**
     * A connectionState above 0 connects and 0 or below disconnects. A missing BLUETOOTH_CONNECT
     * permission, or a non-zero library result, reports BLE state 1 for the address to the
     * DeviceHandler.
     */
    public void ConnectDisconnect(String address, int connectionState, boolean bRetry){
        if (!CheckPermissionsBluetooth.hasBluetoothConnectPermissions(mContext)) {
            if(null != BtServiceHandler )
                BtServiceHandler.setBLEState(address, 1);
            ToastSdm.toastInfo(mContext, "BLUETOOTH_CONNECT permission is needed", Toast.LENGTH_SHORT);
            return;
        }

        if (connectionState > 0){
            int error = mBLEHandler.connect(address, bRetry);
            if(error != 0){
                if(null != BtServiceHandler )
                    BtServiceHandler.setBLEState(address, 1);
            }
        }
        else{
            int error = mBLEHandler.disconnect(address, false);
            if(error != 0){
                if(null != BtServiceHandler )
                    BtServiceHandler.setBLEState(address, 1);
            }
        }
    }

    /**
     * Does nothing when the address has no LeDevice; the level arrives later through
     * sendBatteryLevel.
     */
    public void ReadBatteryLevel(String address){
        LeDevice dev = listLeDevices.get(address);
        if(dev != null)
            dev.ReadBatteryLevel();
    }

    /**
     * Marks the handler registered, tells the DeviceHandler that init is finished, then broadcasts
     * onInitIsFinished, in that order.
     */
    @Override
    public void RegistredInService() {
        SdmHandler.gLogger.putt("BleHandler.RegistredInService()\n");
        bRegistredInService = true;
        if(null != BtServiceHandler )
            BtServiceHandler.setInitFinished();
        callbacks.onInitIsFinished();
    }

    /**
     * Writes mode 1 to the LeDevice; onTruBleName writes mode 0 after failed name reads.
     */
    public void SetCmdMode(String address){
        LeDevice dev = listLeDevices.get(address);
        if (dev != null)
            dev.writeMode(1);
    }

    /**
     * The library is deinitialised before both callback registrations are removed.
     */
    public void deinit(){
        SdmHandler.gLogger.putt("BleHandler.deinit()\n");
        mBLEHandler.deinit();
        mBLEHandler.UnregisterCallbacks(this);
        mBLEHandler_scan.UnregisterCallbacksScanner(this);
    }

    /**
     * Returns the library's int result directly; for status 6 onTruBleName calls this again as its
     * delayed retry.
     */
    public int getTruBleName(String address){
        return mBLEHandlerTru.getTruBleName(address);
    }

//*************************************************************************************************
//***************************** Callbacks From BLE library *****************************************
//*************************************************************************************************

    @Override
    public void onBLEServiceConnected() {

    }

    @Override
    public void onBLEServiceDisConnected() {
        bBLEServiceDisConnected = true;
        SdmHandler.gLogger.putt("--- onBLEServiceDisConnected ---\n");
    }

    /**
     * Both name variants below are logged under their own tag and then handled the same way by
     * onTruBleName.
     */
    @Override
    public void onBleNameBB2e(String address, int status, String bleNameHEX) {
        SdmHandler.gLogger.putt("--- onBleNameBB2e ---\n");
        onTruBleName( address,  status,  bleNameHEX);
    }

    @Override
    public void onBleName1862(String address, int status, String bleNameHEX) {
        SdmHandler.gLogger.putt("--- onBleName1862 ---\n");
        onTruBleName( address,  status,  bleNameHEX);

    }

    /**
     * Status 4 stores the received name, status 0 counts a failed read and returns, and status 6
     * on a connected device chooses between a retry and starting the first command. In all other
     * cases the status is finally passed to ParseTruBleName.
     */
    @Override
    public void onTruBleName(String address, int status, String bleNameHEX) {
        SioDevice dev = devListSingl.getDevice(address);
        // Stays empty unless status 4 updates the name, so other statuses forward an empty
        // newBLENAME.
        String newBLENAME = "";
        String Message = "";
        if(null != bleNameHEX)
            Message = "BleName: " + bleNameHEX;



        // The failed-read count is logged as -1 when dev is not known.
        SdmHandler.gLogger.putt("BleHandler.onTruBleName[%s]: status[%d]  [failed_cnt:%d]:%s  %s\n",
            address, status, (dev != null) ? SioDeviceAccessorBle.getDevice().getReadBleNameFailed(dev) : -1, LIBHandler.getStatusBLENAME(status), Message);

        if(dev != null){
            if(status == 4){
                String oldNameAscii = dev.getDeviceName();
                // The device name is read before and after this update so that a change of name
                // can be detected.
                newBLENAME = devListSingl.updateBleName(address, bleNameHEX);
                String newNameAscii = dev.getDeviceName();
                if(!oldNameAscii.equals(newNameAscii)){
                    // The new name may change the detected scanner type
                    int oldType = ScannerHandler.detectScannerType(oldNameAscii, true, dev.getBleServiceType());
                    int newType = ScannerHandler.detectScannerType(newNameAscii, true, dev.getBleServiceType());
                    // A changed name alone is not pushed to the BT service; only a change in the
                    // scanner type detected from it is.
                    if(oldType != newType){
                        SdmHandler.gLogger.putt("BleHandler.onTruBleName[%s]: oldName:%s  newNmae:%s [Type: %d -> %d]\n", address, oldNameAscii, newNameAscii, oldType, newType);
                        DeviceHandler handler = SdmSingleton.getInstance().getDeviceHandler();
                        handler.updateDeviceInBtService(address, newBLENAME, dev.getBleName());
                    }
                }
                // requireNonNull throws if status 4 arrives with a null name. A hex name shorter
                // than 3 characters, e.g. 2 characters, counts as blank: the need-name counter is
                // incremented and saved to the DB.
                if (Objects.requireNonNull(bleNameHEX).length() < 3) {
                    int i = SioDeviceAccessorBle.getDevice().getNeedBleName(dev);
                    SioDeviceAccessorBle.getDevice().setNeedBleName(dev, ++i);
                    devListSingl.updateNeedToReadBleNameInDB(address, i);


                    String newMessage = String.format("Detected blank name, checking genuine of device %s", dev.getDeviceName());
                    SdmHandler.gLogger.putt("BleHandler.onTruBleName. BleNmae is empty:\n%s\n", newMessage);
                    final String msg = newMessage;
                    // Posted to the main looper with a 1000 ms delay; callbacks is checked again
                    // inside because the lambda runs later.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        if(callbacks != null) {
                            callbacks.onScannerToast(address, msg);
                            callbacks.onShowDialog(msg, 0);
                        }
                    }, 1000);
                }
                else {
                    // A name of 3 or more characters resets the need-name counter to 0, both in
                    // memory and in the DB.
                    SioDeviceAccessorBle.getDevice().setNeedBleName(dev, 0);
                   devListSingl.updateNeedToReadBleNameInDB(address, 0);
                }
            }else
            if(status == 0){
                // Status 0 adds one to the failed count. It then returns early, so
                // ParseTruBleName is not called for this status.
                int cntFailed = SioDeviceAccessorBle.getDevice().getReadBleNameFailed(dev);
                SioDeviceAccessorBle.getDevice().setReadBleNameFailed(dev, cntFailed + 1);
                return;
            }
        }

        // Only status 6 for a device that is both in the device list and connected as an LeDevice
        // reaches the branch below.
        LeDevice remDev = listLeDevices.get(address);
        if(remDev != null && dev != null && status == 6){
            if(dev == null) throw new AssertionError();
            int cntFailed = SioDeviceAccessorBle.getDevice().getReadBleNameFailed(dev);
            String name = dev.getBleName();
            SdmHandler.gLogger.putt("BleHandler.onTruBleName.BLENAME_FINISHED. Failed attempts=%d\n", cntFailed);

            // cntFailed 1 or 2 with an empty name retries (ParseTruBleName with 8, a new name
            // request after 100 ms, then return). With 3 or 4, or 1 or 2 with a name, mode 0 is
            // written and the first command starts. With 0 only the first command starts, and with
            // 5 or more neither happens.
            if ((cntFailed > 0 && cntFailed <=2) && ((name == null) || (name.length() == 0)) ){
                SdmHandler.gLogger.putt("--- RETRY TO READ THE BlE NAME ---\n");
                if(null != BtServiceHandler)
                    BtServiceHandler.ParseTruBleName(8, address, newBLENAME, bleNameHEX);// 8 - Retry is needed
                // This Handler binds to the calling thread's looper, so that thread must have one.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    SdmHandler.gLogger.putt("BleHandler.getTruBleName.postDelayed 100mc\n");
                    getTruBleName(address);
                }, 100);
                return;
            }else if(cntFailed < 5) {
                if (cntFailed > 0) {
                    SdmHandler.gLogger.putt("BleHandler.onTruBleName.BLENAME_FINISHED.\nFailed to get BLE_NAME. Need to set STREAM MODE\n");

                    remDev.writeMode(0);
                }
                // Starts the first command after 500 ms with test set to true; see
                // startFirstCommand below.
                startFirstCommand(address, 500, true);
            }
        }

        // Reached for every status except status 0 on a known device and the status-6 retry
        // branch, both of which return early.
        if(null != BtServiceHandler)
            BtServiceHandler.ParseTruBleName(status, address, newBLENAME, bleNameHEX);

    }

    /**
     * States 0 and 4 tear down the LeDevice, states 1, 2 and 5 are only forwarded, state 3 creates
     * a new LeDevice, and any other value is ignored.
     */
    @Override
    public void onConnectionStatus(String address, String namedev, int connectionState) {
        LeDevice dev;
        switch (connectionState){

            case 0:
            case 4:
            {
                // The SioDevice's link to its LeDevice is cleared as well, so it does not keep the
                // removed object.
                SioDevice sdi = devListSingl.getDevice(address);
                //*** Set BleDevice to NULL on BLE disconnection
                if(sdi != null)
                    SioDeviceAccessorBle.getDevice().setBleDevice(sdi, null);

                listLeDevices.remove(address);

                if(null != BtServiceHandler )
                    BtServiceHandler.setBLEState(address, connectionState);
                break;
            }

            case 1:
            case 2:
            case 5:
            {
                if(null != BtServiceHandler )
                    BtServiceHandler.setBLEState(address, connectionState);
                break;
            }
            // Reports process step 1 and replaces any LeDevice left for this address, so each
            // connection starts with a fresh object linked to its SioDevice.
            case 3: {
                if(null != BtServiceHandler )
                    BtServiceHandler.setBLEProcess(address, 1);
                dev = listLeDevices.get(address);
                if(dev != null){
                    SdmHandler.gLogger.putt("LeDevice already in list!!! Removed. [%s]\n", address);
                    listLeDevices.remove(address);

                }
                dev = new LeDevice(address, this);
                listLeDevices.add(dev);
                SioDevice sdi = devListSingl.getDevice(address);
                if(sdi != null)
                    SioDeviceAccessorBle.getDevice().setBleDevice(sdi, dev);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Ignored for addresses not in the list. Otherwise the LeDevice parses the characteristics
     * first, so the service type it then reports can be stored in the device list before the HID
     * engine is told about the connection.
     */
    @Override
    public void onCharacteristics(String address, ArrayList<ServiceCharacteristic> allServCharUuids){
        LeDevice dev = listLeDevices.get(address);
        if (dev != null){
            if(null != BtServiceHandler )
                BtServiceHandler.setBLEProcess(address, 2);
            dev.onCharacteristics(allServCharUuids);
            devListSingl.setBleServiceType(address, dev.getBleServiceType());
            if(hidModeEngine != null)
                hidModeEngine.onConnectedDevice(address);
        }
    }

    @Override
    public void onDataRead(String address, String service, byte[] data){
        LeDevice dev = listLeDevices.get(address);
        if (dev != null){
            // While a HID mode operation is running for this address, its reads go to
            // hidModeHandler and none reach the LeDevice.
            if(hidModeEngine != null && address.equals(hidModeAddress))
                hidModeHandler(service, data);
            else
                dev.onDataRead(service, data);
            
        }
        else
            SdmHandler.gLogger.putt("***** onDataRead.NULL device. Address: %s", address);
    }

    @Override
    public void onDataWrite(String address, String char_uuid) {

    }

    /**
     * For errCode 8 with a known device, a bound-failure count of 3 or more shows a 5000 ms
     * dialog, while 2 is only logged. The check below on device state 3 applies to every errCode.
     */
    @Override
    public void onError(String address, int errCode, String errMsg) {
        if(errCode == 8){
            SioDevice sdi = devListSingl.getDevice(address);
            if(sdi != null){
                int iBoundStateFailed = sdi.getCountBoundFailed();
                SdmHandler.gLogger.putt("BleHandler.onError.GATT_ERROR[%s]: iBoundStateFailed = %d\n",address, iBoundStateFailed);
                if(iBoundStateFailed >= 3){
                    String dlgMsg = String.format("Please power cycled the %s to connect", sdi.getDeviceName());
                    SdmHandler.gLogger.putt("BleHandler.onError.GATT_ERROR[%s] onShowDialog:\n%s\n",address, dlgMsg);
                    callbacks.onShowDialog(dlgMsg, 5000);
                }
            }
        }

        SioDevice sdi = devListSingl.getDevice(address);
        if(sdi != null && sdi.getDeviceState() == 3) {
            callbacks.onError(address, errCode, errMsg);
            // The error is forwarded first, then a disconnect is requested through
            // ConnectDisconnect, which also checks permissions.
            ConnectDisconnect(address, 0, false);
        }
    }

    /**
     * The caller's callback is wrapped so that the engine is cleared after any result, and
     * hidModeAddress makes onDataRead divert this device's reads. This always returns 0, even when
     * no LeDevice exists and nothing starts.
     */
    public int  readHidMode(String address, iHidModeCallback callback){
        SdmHandler.gLogger.putt("BleHandler.readHidMode [%s]\n",address);
        LeDevice dev = listLeDevices.get(address);
        if (dev != null){
            hidModeInterfaceLocal = new iHidModeCallback() {
                @Override
                public void onReadHidModeResult(String address, int iHidMode) {
                    SdmHandler.gLogger.putt("BleHandler.onReadHidModeResult [%s]. iHidMode: %d\n", address, iHidMode);
                    callback.onReadHidModeResult(address, iHidMode);
                    if(hidModeEngine != null)
                        hidModeEngine = null;
                }

                @Override
                public void onWriteHidModeResult(String address, int result) {
                    callback.onWriteHidModeResult(address, result);
                    if(hidModeEngine != null)
                        hidModeEngine = null;
                }
            };
            hidModeAddress = address;
            hidModeEngine = new HidModeEngine(address, mBLEHandler, this.mContext, hidModeInterfaceLocal);
            hidModeEngine.readHidMode();
        }
        return 0;
    }

    /**
     * Works like readHidMode but queues a write, and returns 4 when the address has no LeDevice
     * instead of starting an engine.
     */
    public int writeHidMode(String address, final int iHidMode,  boolean rebootNeeded, iHidModeCallback callback){
        SdmHandler.gLogger.putt("BleHandler.writeHidMode [%s]: HidMode: %d\n", address, iHidMode);
        LeDevice dev = listLeDevices.get(address);
        int result = 0;
        if (dev != null){
            hidModeInterfaceLocal = new iHidModeCallback() {
                @Override
                public void onReadHidModeResult(String address, int iHidMode) {
                    callback.onReadHidModeResult(address, iHidMode);
                    if(hidModeEngine != null)
                        hidModeEngine = null;
                }

                @Override
                public void onWriteHidModeResult(String address, int result) {
                    SdmHandler.gLogger.putt("BleHandler.writeHidMode [%s]. result: %d\n", address, result);
                    callback.onWriteHidModeResult(address, result);
                    if(hidModeEngine != null)
                        hidModeEngine = null;
                }
            };
            hidModeAddress = address;
            hidModeEngine = new HidModeEngine(address, mBLEHandler, this.mContext, hidModeInterfaceLocal);
            hidModeEngine.queueHidModeWrite(iHidMode, rebootNeeded);
        }else
            result = 4;
        return result;
    }

    /**
     * For the first UUID only the first byte is passed on, and a null or empty value is ignored.
     * For the second UUID the whole array is passed as it is. Reads from any other UUID are
     * dropped while the engine runs.
     */
    void hidModeHandler(String uuid, byte[] val){
        if(hidModeEngine == null)
            return;
        if("20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(uuid)){
            if((val != null) && (val.length > 0)) {
                hidModeEngine.onTruconnectMode(val[0] );
            }
        }else if("cacc07ff-ffff-4c48-8fae-a9ef71b75e26".equals(uuid)){
            hidModeEngine.setCmdModeData(val);
        }
    }

    /**
     * Scanner results are forwarded only after setCallbacksDiscover has set a listener; otherwise
     * they are dropped.
     */
    @Override
    public void onScanFinished() {
        if(callbacks_discover != null)
            callbacks_discover.onScanFinishedBLE();
    }

    @Override
    public void onFoundBLEDevice(BluetoothDevice device_scan, int rssi, BLEDeviceList advertisingUsids) {
        if(callbacks_discover != null)
            callbacks_discover.onFoundDeviceBLE(device_scan,rssi);
    }

    /**
     * The ScanResult overload is left empty, so only the BluetoothDevice overload reaches the
     * discovery listener.
     */
    @Override
    public void onFoundBLEDevice(ScanResult sc, BLEDeviceList advertisingUsids){
    }

    @Override
    public void onErrorScanner(String errMsg) {
        if(callbacks_discover != null)
            callbacks_discover.onErrorDiscoverBLE(errMsg);
    }

    /**
     * Only logs the state and the number of devices; a null list counts as 0.
     */
    @Override
    public void onNotification(String address, int numb, ArrayList<DeviceSerializable> devicesList) {
        if(bBLEServiceDisConnected){
            return;
        }
        int size = (devicesList != null)? devicesList.size() : 0;
        String devParamNotification = String.format("BleHandler.onBleNotification: Address:%s State:%d Connected device: %d\n", address, numb, size);
        SdmHandler.gLogger.putt(devParamNotification);
    }

    /**
     * Called by LeDevice through iLeDevice; BtServiceHandler must already be set.
     */
    @Override
    public void sendBleData(String addr, String serv_char_key, byte[] data, int wait_response_ms) {
        BtServiceHandler.sendBleData(addr, serv_char_key, data, wait_response_ms);
    }

//*************************************************************************************************

    @Override
    public void onResultOfCommand(String address, int state, BLECommand cmd) {
        if(state > 0){
            String logmsg = String.format("onResultOfCommand: Address:%s State:%d\nErrorMessage:%s\n",address, state, cmd.toString());
            SdmHandler.gLogger.putt(logmsg);
            callbacks.onError(address, state, String.format("BLE error: %s", cmd.toString()));
        }
    }

//*************************************************************************************************
//****************************Callbacks To SIO service *****************************************
    @Override
    public void sendBatteryLevel(String address, int batteryLevel) {
        SdmHandler.gLogger.putt("sendBatteryLevel [%s]: %d\n", address, batteryLevel );
        BtServiceHandler.onBatteryLevel(address,  batteryLevel);
    }
//*************************************************************************************************


///*********************************************************************************
///*********************** Maintenance **********************************************
    public void setBtHandler( DeviceHandler handler){

        BtServiceHandler = handler;
    }

    public void setCallbacksDiscover(iSdmCallbacksDiscoverBle callbacks_discover){
        this.callbacks_discover = callbacks_discover;
    }

    /**
     * The address "all" applies the auto-reconnect setting to every device in the library.
     */
    public void setAutoReConnect(boolean  bAutoReConnect){
        mBLEHandler.setAutoConnect("all", bAutoReConnect);
    }

    /**
     * Sets BLE state 3 and requests the battery level before the DeviceHandler starts the command,
     * passing delay and test through unchanged.
     */
    @Override
    public void startFirstCommand(String address, int delay, boolean test){
        BtServiceHandler.setBLEState(address, 3);
        ReadBatteryLevel(address);
        BtServiceHandler.startFirstCommand(address, delay, test);
    }

    /**
     * The value is passed to the library as the write timeout for this address.
     */
    public void setDelayBleBlock(String address, int delayBleBlo){
        mBLEHandler.setWriteTimeout(address, delayBleBlo);
    }

}
