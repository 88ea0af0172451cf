/*
 * Connects client code to a bound BLEService. Public calls check a 17-character device address,
 * pack the request into a Message Bundle and hand it to the service binder. Service replies arrive
 * through mBleInterface, are filtered by the session ID, posted to the main looper and turned into
 * LIBCallbacks calls. ListConnectedDevice holds the shared record of connected devices: service
 * state messages fill it, teardown empties it, and every address check reads it. Scanner events
 * from BLEDevicesScanner go separately to LIBCallbacksScanner clients. init must run first, since
 * it stores the Context, creates the scanner and binds the service, and a BLENAME_* step machine
 * reads a Tru device's name by chaining writes and parsed replies.
 */
package com.garrobex.blelib;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garrobex.blelib.truconnect.TruCommands;
import com.garrobex.blelib.truconnect.TruconnectParser;
import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements three client-facing interfaces plus iBLEScanner. The same instance therefore receives
 * the scanner events from the BLEDevicesScanner it creates in init and relays them to scanner
 * clients.
 */
public class LIBHandler implements LIBHandlerAPI, LIBHandlerAPIscanner, LIBHandlerAPItruconnect, iBLEScanner
{
    /**
     * Logging levels accepted by setLoggingMode and kept in the static iLogMode.
     */
    public static final int LOG_OFF = 0;
    public static final int LOG_ON = 1;
    public static final int LOG_MORE = 2;

    /**
     * Static, so it is shared by every instance. Each constructor replaces it with a fresh Logger,
     * and setLogger replaces it again with the caller's logger.
     */
    public static Logger gLogger;

    /**
     * Steps of the name-reading sequence, stored per device through setTruStatus and reported to
     * clients through onTruBleName. ParseResBle advances a step with (state + 1) % 6, so stored
     * values stay in 0 to 5. FINISHED and BAD_RESULT only appear as values sent to clients.
     */
    public static final int    BLENAME_FAILED        = 0;
    public static final int    BLENAME_START         = 1;
    public static final int    BLENAME_SEND_CMD      = 2;
    public static final int    BLENAME_READ_NAME     = 3;
    public static final int    BLENAME_RECEIVED      = 4;
    public static final int    BLENAME_SEND_STREAM   = 5;
    public static final int    BLENAME_FINISHED      = 6;
    public static final int    BLENAME_BAD_RESULT    = 7;
    public static final int    BLENAME_RETRY         = 8;

    /**
     * Names for getStatusBLENAME, indexed by state value; the array holds eight entries, for
     * indexes 0 to 7.
     */
    public static final String[] strBLENAME = new String[] { "BLENAME_FAILED",              //0
                                                        "BLENAME_START",                    //1
                                                        "BLENAME_SEND_CMD",                 //2
                                                        "BLENAME_READ_NAME",                //3
                                                        "BLENAME_RECEIVED",                 //4
                                                        "BLENAME_SEND_STREAM",              //5
                                                        "BLENAME_FINISHED",                 //6
                                                        "BLENAME_BAD_RESULT"};              //7

    private final static String TAG = BLEService.class.getSimpleName();

    Context   mContext;
    boolean   mIsBound;
    private   BluetoothAdapter  mBluetoothAdapter;
    /**
     * Service object taken from the binder in onServiceConnected. It receives IncomingProc
     * messages and direct calls such as releaseResource and setDevScannerParams.
     */
    BLEService                  mBleServiceBinder;
    BLEDevicesScanner           mDeviceScanner;
    /**
     * Devices the service has reported with status 3, in arrival order. No duplicate check is made
     * when adding, and every lookup returns the first entry whose address matches.
     */
    ArrayList<BLEDevice>        ListConnectedDevice;
    /**
     * Each setter clears its list before adding, so each of these two lists holds at most one
     * client at a time.
     */
    ArrayList<LIBCallbacks>     LIBCallbacksList;
    ArrayList<LIBCallbacksScanner> LIBCallbacksScannerList;
    /**
     * Shared with the scanner created in init and passed along with every found-device callback.
     */
    BLEDeviceList    mScanList;
    LIBCallbacks callbacksfn;
    LIBCallbacksScanner callbacks_scannerfn;

    /**
     * Per-MAC records that setGenuine updates or creates.
     */
    public SearchableList<LoggerRestrict> listLoggerRestrict;

    Calendar Cal;
    /**
     * Codes for SendCallbackCmdToClient. As final ints with constant initializers they are
     * compile-time constants, which the switch there needs for its case labels.
     */
    public final int CMD_FOUD_BLE_DEVICE     = 1;
    public final int CMD_SCAN_FINISHED       = 2;
    public final int CMD_ERROR_SCANNER       = 3;
    public final int CMD_FOUD_BLE_DEVICE_RAW = 4;
    /**
     * Session ID that every service reply must carry in its "id" extra. It starts at 1 and is
     * replaced by the wall-clock time in milliseconds on each onServiceConnected, so replies meant
     * for an earlier binding are dropped.
     */
    long CurrentID             = 1;
    public static int iLogMode = LOG_ON;

    /**
     * Package-private. The no-argument Handler created here attaches to the Looper of the
     * constructing thread, so construction must happen on a thread that has one, such as the main
     * thread; otherwise Handler throws.
     */
    LIBHandler(BLEDeviceList ScanList)
    {
        gLogger = new Logger();
        gLogger.putt("LIBHandler:constructor\n");
        Log.d(TAG, "LIBHandler:constructor");

        mScanList            = ScanList;
        ListConnectedDevice  = new ArrayList<BLEDevice>();
        LIBCallbacksList     = new ArrayList<>();
        LIBCallbacksScannerList =  new ArrayList<>();
        listLoggerRestrict   = new SearchableList<>();
        mHandlerBleName      = new Handler();
    }

    /**
     * Handed to the service together with CurrentID in onServiceConnected. The service delivers
     * each event by calling BleCmdProcData.
     */
    BleServiceCmdHandlerInterface mBleInterface  = new BleServiceCmdHandlerInterface()
    {
        @Override
        public void BleCmdProcData(Message msg)
        {
            gLogger.putt("LIBHandler:BleCmdProcData. Msg=%d\n", msg.what);

            // The common extras are read before the ID check, for every message type. A missing
            // key gives null for strings and arrays and 0 for ints.
            Bundle data = msg.getData();
            String addr              = data.getString("address");
            int status               = data.getInt("status");
            String charactType       = data.getString("info");
            byte[] dd                = data.getByteArray("data");

            // A reply with no id gets 0. That never equals CurrentID, which starts at 1 and later
            // holds a millisecond timestamp, so such a message is dropped here.
            long iRecID  = data.getLong("id", 0);
            if(iRecID != CurrentID)
            {
                gLogger.putt("LIBHandler:Wrong ID: our id=%d, recieved id=%d\n", CurrentID, iRecID);
                return;
            }

            // The work moves to the main looper, so client callbacks and every ListConnectedDevice
            // update run on one thread.
            mainLoopHandler.post(() -> {
            switch (msg.what)
            {
                case BLEService.CMD_REGISTER_CLIENT:
                {
                    gLogger.putt("LIBHandler:MSG_REGISTER_CLIENT\n");
                    // The service's answer to the register message sent from onServiceConnected;
                    // clients receive it as RegistredInService.
                    SendCallbackScannerCmdToClient(1, null, null, null);
                    break;
                }
                case BLEService.CMD_UNREGISTER_CLIENT:
                {
                    gLogger.putt("LIBHandler:MSG_UNREGISTER_CLIENT\n");
                    break;
                }
                case BLEService.MSG_ACTION_GATT_ERROR:
                {
                    gLogger.putt("LIBHandler:MSG_ACTION_GATT_ERROR: %d\n", status);
                    // The device is removed first, so later address checks for it fail with 4.
                    // Clients then get onError with code 8 and the info text.
                    RemoveDeviceFromList(addr);
                    SendCallbackScannerCmdToClient(0, addr, 8, charactType);
                    break;
                }
                case BLEService.MSG_CONNECTION_ERROR:
                {
                    gLogger.putt("LIBHandler:MSG_CONNECTION_ERROR\n");
                    // Reported as onError code 9; unlike the GATT error case, the connected list
                    // is left unchanged.
                    SendCallbackScannerCmdToClient(0, addr, 9, charactType);
                    break;
                }
                case BLEService.CMD_STOP_SERVICE:
                {
                    gLogger.putt("LIBHandler:MSG_STOP_SERVICE\n");
                    // Runs the same teardown as an unexpected service disconnect: all listed
                    // devices are reported with status 0 and removed, and clients get
                    // onBLEServiceDisConnected.
                    ServiceDisconnected();
                    mIsBound = false;
                    break;
                }
                case BLEService.MSG_ACTION_GATT_CHARACTERISTIC_WRITE:
                {
                    gLogger.putt("LIBHandler:MSG_ACTION_GATT_CHARACTERISTIC_WRITE\n");
                    // Writes made by the name sequence in states START to READ_NAME are hidden
                    // from clients. Any other write is reported through onDataWrite with the
                    // characteristic taken from info.
                    if(!isReadingBLEname(addr))
                        SendCallbackScannerCmdToClient(7, addr, charactType, null);
                    break;
                }
                case BLEService.MSG_ACTION_DATA_DESCRIPTION_WRITE:
                {
                    gLogger.putt("LIBHandler:MSG_ACTION_DATA_DESCRIPTION_WRITE\n");
                    break;
                }
                case BLEService.MSG_ACTION_DATA_AVAILABLE_READ:
                {
                    gLogger.putt("LIBHandler:MSG_ACTION_DATA_AVAILABLE_READ\n");
                    ProcData(addr, charactType, dd);
                    break;
                }
                case BLEService.MSG_ACTION_DATA_AVAILABLE_CHANGED:
                {
                    ProcData(addr, charactType, dd);
                    break;
                }
                case BLEService.MSG_ACTION_STATE:
                {
                    gLogger.putt("LIBHandler:MSG_ACTION_STATE Status:%d\n", status);

                    // The whole block sits inside this check. With no LIBCallbacks client, a state
                    // change is ignored entirely, including the list update.
                    if(LIBCallbacksList.size() > 0)
                    {
                        boolean ToClient = true;
                        BLEDevice bleDev = getBleDevice(addr);
                        // Status 0 and 1 remove the device. Status 3 adds a new BLEDevice named
                        // from info. Status 4 removes the device and reaches clients only if it
                        // was in the list. Any other status passes straight to onConnectionStatus.
                        switch (status) {
                            case 0:
                            case 1: {
                                RemoveDeviceFromList(addr);
                                break;
                            }
                            case 3: {
                                BLEDevice ConnectedDevice = new BLEDevice(addr, charactType);
                                ListConnectedDevice.add(ConnectedDevice);
                                ConnectedDevice.setConnectionStatus(status);
                                break;
                            }
                            case 4: {
                                if (bleDev == null) {
                                    ToClient = false;
                                    gLogger.putt("--- LIBHandler:STATE_CONNECTION_LOST when device not connected\n");
                                }
                                RemoveDeviceFromList(addr);
                                break;
                            }
                        }

                        if (ToClient)
                            SendCallbackScannerCmdToClient(4, addr, charactType, status);  //двойной статус, который дает нам ЛИБ
                    }
                    break;
                }
                case BLEService.MSG_ON_READ_CHARACTERISTICS:
                {
                    gLogger.putt("LIBHandler:MSG_ON_READ_CHARACTERISTICS\n");
                    if(data != null)
                    {
                        // The list arrives as a Serializable. A null or empty list counts as a
                        // failed read: clients get onError 9 and the device is asked to disconnect
                        // with the flag false.
                        ArrayList<ServiceCharacteristic> ListChar = (ArrayList<ServiceCharacteristic> )data.getSerializable("CharacteristicsList");
                        if(ListChar == null || ListChar.size() == 0)
                        {
                            gLogger.putt("LIBHandler:Couldn't read characteristics\n");
                            SendCallbackScannerCmdToClient(0, addr, 9, "Couldn't read characteristics");
                            disconnect(addr, false);
                        }
                        else
                        {
                            BLEDevice bleDev = getBleDevice(addr);
                            if(bleDev != null)
                            {
                                // Stored on the BLEDevice if it is listed. Clients get
                                // onCharacteristics whether or not the device is in the connected
                                // list.
                                bleDev.setServiceCharacteristic(ListChar);
                            }
                            SendCallbackScannerCmdToClient(5, addr, ListChar, null);
                        }
                    }
                    break;
                }
                case BLEService.MSG_ACTION_GATT_SERVICES_DISCOVERED:
                {
                    gLogger.putt("LIBHandler:STATE_SERVICES_DISCOVERED\n");

                    break;
                }
                case BLEService.MSG_NOTIFICATION_OF_CONNECT:
                {
                    if(data != null)
                    {
                        gLogger.putt("LIBHandler:MSG_NOTIFICATION_OF_CONNECT. status=%d cound_device=%d\n",
                                            status, data.getInt("cound_device", 0));

                        // The device list and the status are forwarded to onNotification.
                        ArrayList<BLEDevice> listDev = (ArrayList<BLEDevice> )data.getSerializable("devices");
                        SendCallbackScannerCmdToClient(9, addr, status, listDev);
                    }
                    break;
                }
                case BLEService.MSG_RESULT_OF_COMMAND:
                {
                    String addrFull          = data.getString("address");
                    // cmd_type must be a valid BLEcmdType ordinal. An out-of-range value throws
                    // ArrayIndexOutOfBoundsException inside the main-looper task.
                    BLEcmdType cmdReq        = BLEcmdType.values()[data.getInt("cmd_type")];
                    int err_num              = data.getInt("status");
                    String error_str         = data.getString("error_message");
                    String service_cmd       = data.getString("service");
                    String charact_cmd       = data.getString("characteristic");
                    String res_str_data      = data.getString("data_str");
                    boolean res_boll_data    = data.getBoolean("data_bool");
                    byte[] res_bytes         = data.getByteArray("data_bytes");
                    ByteBuffer res_byte_data = null;

                    // A missing byte array leaves the binary data null. Otherwise ByteBuffer.wrap
                    // shares the received array rather than copying it.
                    if(res_bytes != null)
                        res_byte_data = ByteBuffer.wrap(res_bytes);

                    // The reply is rebuilt as one BLECommand carrying the address, type, service,
                    // characteristic, string result, error text, status and bytes, which goes to
                    // onResultOfCommand.
                    BLECommand bleCmdAnswer = new BLECommand(addrFull, cmdReq, service_cmd, charact_cmd, res_str_data);
                    bleCmdAnswer.setErrorMessage(error_str);
                    bleCmdAnswer.setStatus(err_num);
                    bleCmdAnswer.setBinaryData(res_byte_data);

                    gLogger.putt("LIBHandler:MSG_RESULT_OF_COMMAND:\n[%s] type:%d status:%d\n",
                                         addrFull, cmdReq.ordinal(), err_num);
                    SendCallbackScannerCmdToClient(10, addr, status, bleCmdAnswer);  //двойной статус, который дает нам ЛИБ
                    break;
                }
            }//switch (msg.what)
            // Recycled only after the switch, because the lambda still reads msg.what. Recycling
            // earlier would let the pooled Message be reused before it is read.
            msg.recycle();
        });
        }
    };

    //---------------------------------------------------------------------------------------------- iBLEScanner

    @Override
    public void onSFoundBLEDevice(BluetoothDevice bd, int rssi)
    {
        // rssi is boxed into an Object here and unboxed by the int cast in
        // SendCallbackCmdToClient; the shared scan list goes with it.
        SendCallbackCmdToClient(CMD_FOUD_BLE_DEVICE, bd, rssi);
    }

    @Override
    public void onSFinishedScann()
    {
        SendCallbackCmdToClient(CMD_SCAN_FINISHED, null, null);
    }

    @Override
    public void onSError(int iError, String strError)
    {
        // iError travels in o1, but the receiving case passes only strError to onErrorScanner.
        SendCallbackCmdToClient(CMD_ERROR_SCANNER, iError, strError);
    }

    @Override
    public void onSFoundBLEDevice(ScanResult result)
    {
        SendCallbackCmdToClient(CMD_FOUD_BLE_DEVICE_RAW, result, null);
    }

    //---------------------------------------------------------------------------------------------

    private void ClearAllConnections()
    {
        // Each listed device is reported with status 0 and its stored name. clear() comes after
        // the loop because changing the list inside a for-each would throw
        // ConcurrentModificationException.
        for (BLEDevice ITER : ListConnectedDevice)
        {
            disconnect(ITER.getAddress(), false);
            SendCallbackScannerCmdToClient(4, ITER.getAddress(), ITER.getName(), 0);
        }
        ListConnectedDevice.clear();
    }

    /**
     * Returns true only when the service was found running while this instance was not bound; the
     * service has then been stopped and the caller must wait before binding again. When bound, it
     * unbinds, which also stops the service, and returns false. When neither holds, it does
     * nothing and returns false.
     */
    boolean checkIsMyServiceRunning()
    {
        boolean bBLEServiceRunning = isMyServiceRunning(mContext, BLEService.class);
        gLogger.putt("++++++++++++++++++ LIBHandler:checkIsMyServiceRunning.bBLEServiceRunning = %B +++++++++++++++++++\n", bBLEServiceRunning);
        boolean bRet = false;
        if (bBLEServiceRunning || mIsBound )
        {
            if (mIsBound)
            {
                unbindGattService();
            }
            else if(bBLEServiceRunning)
            {
                Intent in = new Intent(mContext, BLEService.class);
                boolean bRet2 = mContext.stopService(in);
                gLogger.putt("LIBHandler:FreeBleResourse.stopService bRet=%b\n", bRet2);
                bRet = true;
            }
            // Runs on both branches, so the bound flag and the connected list are reset even after
            // unbindGattService has already done so.
            FreeBleResourse();
        }
        return bRet;
    }

    private void FreeBleResourse()
    {
        gLogger.putt("LIBHandler:FreeBleResourse\n");
        mIsBound = false;
        ListConnectedDevice.clear();
    }

    void ServiceDisconnected()
    {
        gLogger.putt("LIBHandler:onServiceDisconnected !!!!\n");
        // mIsBound goes false, every connected device is reported with status 0 and removed, and
        // then clients get onBLEServiceDisConnected, code 3.
        mIsBound = false;
        ClearAllConnections();
        SendCallbackScannerCmdToClient(3, null, null, null);
    }

    private boolean isMyServiceRunning(Context context, Class<?> serviceClass)
    {
        // Looks for a running service whose class name equals serviceClass. On newer Android
        // releases getRunningServices lists only the caller's own services, which includes a
        // service started through an explicit Intent to its own class as here.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean bFind = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                bFind = true;
                break;
            }
        }
        return bFind;
    }

    //---------------------------------------------------------------------------------------------- добавление/удаление callbacks-ов
    @Override
    public void SetCallbacks(LIBCallbacks ff)
    {
        gLogger.putt("LIBHandler:SetCallbacks1. Clients:%d \n", LIBCallbacksList.size());
        // Clearing first means a new client replaces the previous one instead of being added
        // beside it, and registering the same client twice still leaves one entry.
        LIBCallbacksList.clear();
        LIBCallbacksList.add(ff);
        gLogger.putt("LIBHandler:SetCallbacks2. Clients:%d \n", LIBCallbacksList.size());
    }

    @Override
    public void SetCallbacksScanner(LIBCallbacksScanner ff)
    {
        gLogger.putt("LIBHandler:SetCallbacksScanner1. Clients:%d \n", LIBCallbacksScannerList.size());
        LIBCallbacksScannerList.clear();
        LIBCallbacksScannerList.add(ff);
        gLogger.putt("LIBHandler:SetCallbacksScanner2. Clients:%d \n", LIBCallbacksScannerList.size());
    }

    @Override
    public void UnregisterCallbacks(LIBCallbacks ff)
    {
        // Removal uses equals; a client that is not registered is ignored.
        LIBCallbacksList.remove(ff);
        if(BLEService.iLogMode == LOG_MORE)
           gLogger.putt("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d\n", LIBCallbacksList.size());
    }

    @Override
    public void  UnregisterCallbacksScanner(LIBCallbacksScanner ff)
    {
        LIBCallbacksScannerList.remove(ff);
    }

    //---------------------------------------------------------------------------------------------- callbacks
    private void SendCallbackCmdToClient(int iCmd, Object o1, Object o2)
    {
        // o1 and o2 must hold the types each case casts to, such as a BluetoothDevice and a boxed
        // int for CMD_FOUD_BLE_DEVICE. Otherwise a ClassCastException, or a NullPointerException
        // on unboxing null, is thrown. An unknown code does nothing.
        for (LIBCallbacksScanner ITER : LIBCallbacksScannerList)
        {
            switch(iCmd)
            {
                case CMD_FOUD_BLE_DEVICE:
                {
                    ITER.onFoundBLEDevice((BluetoothDevice)o1, (int)o2, mScanList);
                    break;
                }
                case CMD_SCAN_FINISHED:
                {
                    ITER.onScanFinished();
                    break;
                }
                case CMD_ERROR_SCANNER:
                {
                    ITER.onErrorScanner((String)o2);
                    break;
                }
                case CMD_FOUD_BLE_DEVICE_RAW:
                {
                    ITER.onFoundBLEDevice((ScanResult)o1, mScanList);
                    break;
                }
            }
        }
    }

    /**
     * Maps an internal code to one LIBCallbacks method: 0 onError(int, String), 1
     * RegistredInService, 2 onBLEServiceConnected, 3 onBLEServiceDisConnected, 4
     * onConnectionStatus(String, int), 5 onCharacteristics, 6 onDataRead(String, byte[]), 7
     * onDataWrite(String), 8 onTruBleName(int, String), 9 onNotification(int, list) and 10
     * onResultOfCommand(int, BLECommand). bundle1 and bundle2 must match these types.
     */
    private void SendCallbackScannerCmdToClient(int iCom, String addr, Object bundle1, Object bundle2)
    {
        if(BLEService.iLogMode == LOG_MORE)
            gLogger.putt("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d [%s] CMD:%d\n", LIBCallbacksList.size(), addr, iCom);

        for (LIBCallbacks ITER : LIBCallbacksList)
        {
            switch(iCom)
            {
                case 4:
                {
                    ITER.onConnectionStatus(addr, (String)bundle1, (int)bundle2);
                    break;
                }
                case 7:
                {
                    ITER.onDataWrite(addr, (String)bundle1);
                    break;
                }
                case 6:
                { //Data read from BLE characteristic
                    ITER.onDataRead(addr, (String)bundle1, (byte[])bundle2);
                    break;
                }
                case 0:
                {
                    ITER.onError(addr, (int)bundle1, (String)bundle2);
                    break;
                }
                case 10:
                {
                    ITER.onResultOfCommand(addr, (int)bundle1, (BLECommand)bundle2);
                    break;
                }
                case 2:
                {
                    ITER.onBLEServiceConnected();
                    break;
                }
                case 3:
                {
                    ITER.onBLEServiceDisConnected();
                    break;
                }
                case 1:
                {
                    ITER.RegistredInService();
                    break;
                }
                case 8:
                {//GET US BLENAME/r/n
                    ITER.onTruBleName(addr, (int) bundle1, (String) bundle2);
                    break;
                }
                case 9:
                {
                    ITER.onNotification(addr, (int) bundle1, (ArrayList<DeviceSerializable>)bundle2);
                    break;
                }
                case 5:
                {
                    ITER.onCharacteristics(addr, (ArrayList<ServiceCharacteristic> )bundle1);
                    break;
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    private void unbindGattService()
    {
        gLogger.putt("LIBHandler:Unbind&StopGattService. mIsBound:%B\n", mIsBound);
        Intent in = new Intent(mContext, BLEService.class);
         if (mIsBound)
         {
             // The unregister message is sent while mIsBound is still true, because
             // SendMessToBLEservice forwards only while bound. Clearing the flag first would drop
             // the message.
             Message msg = Message.obtain(null, BLEService.CMD_UNREGISTER_CLIENT);
             SendMessToBLEservice(msg);
             mIsBound = false;
             ServiceDisconnected();
             try {
                 if (mBleServiceBinder != null)
                 {
                     // releaseResource runs before unbindService. Both sit in one try, so an
                     // exception from either is only logged and the method still goes on to
                     // stopService.
                     mBleServiceBinder.releaseResource();
                     mContext.unbindService(mConnection);
                 }
             } catch (Exception e) {
                 gLogger.putt("unbindService exception: %s\n", e.getMessage());
             }
        }
        try
        {
            // Runs even when not bound, so a service kept alive by the startService in
            // connectToService is stopped as well.
            mContext.stopService(in);
        }
        catch (Exception e)
        {
            gLogger.putt("unbindGattService.stopService exception: %s\n", e.getMessage());
        }
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public void deinit()
    {
        gLogger.putt("LIBHandler:deinit\n");
        // Unbinding happens while clients are still registered, so they still receive the
        // per-device status 0 reports and onBLEServiceDisConnected. The callback lists are cleared
        // only after that.
        unbindGattService();
        LIBCallbacksList.clear();
        LIBCallbacksScannerList.clear();
    }

    @Override
    public int init(Context context)
    {
        // The Context is stored before anything else because binding, the running-service check
        // and teardown all use it. Return codes: 2 when there is no BluetoothManager, 3 when it
        // has no adapter, 5 when binding fails, 0 otherwise.
        mContext = context;
        gLogger.putt("LIBHandler:init\n");
        // The adapter and the scanner are created once and kept across later init calls.
        if (mBluetoothAdapter == null)
        {
            final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null)
            {
                return 2;
            }
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null)
            {
                return 3;
            }
        }

        if(mDeviceScanner == null)
        {
            mDeviceScanner = new BLEDevicesScanner(mBluetoothAdapter, mScanList, this);
        }

        // A 0 result does not mean the service is connected yet. onServiceConnected reports that
        // later through onBLEServiceConnected.
        if (!bindGattService())
        {
            return 5;
        }
        gLogger.putt("LIBHandler.clear():LIBCallbacksList:%d  LIBCallbacksScannerList:%d\n", LIBCallbacksList.size(),  LIBCallbacksScannerList.size());

        return 0;
    }

    @Override
    public void  setLogger(Logger l)
    {
        // The logger is static, so this replaces it for every instance; the following lines write
        // the library header into the new log.
        LIBHandler.gLogger = l;

        gLogger.putt("\nblelib-infos:\nblelib ver: %s\n\n", "4.73");
        gLogger.putt("LIBHandler:Logging: %B (%s)\n", true, l.getFilename());
    }

    @Override
    public void  setLoggingMode(int opt)
    {
        // Stores opt, normally LOG_OFF, LOG_ON or LOG_MORE, in the static field shared by all
        // instances.
        iLogMode = opt;
    }

    public boolean bindGattService()
    {
        gLogger.putt("LIBHandler:bindgattService(). mIsBound=%b\n", mIsBound);
        boolean bRet = false;

        // start and bind to our service
        if(checkIsMyServiceRunning())
        {
            Handler AfterStopServiceHandler = new Handler();
            AfterStopServiceHandler.postDelayed(() -> {
                boolean bRet2 = connectToService();
                gLogger.putt("LIBHandler:bindgattService().postDelayed 250mc. bRet=%b\n", bRet2);
                }, 250);
            bRet = true;
        }
        else
        {
            bRet = connectToService();
        }
        gLogger.putt("LIBHandler:bindgattService(). bRet=%b\n", bRet);

        return bRet;
    }

    /**
     * Binds with BIND_AUTO_CREATE and also starts the service, so it keeps running after unbinding
     * until stopService. The result is the bindService result, false on SecurityException; a
     * failed startService is only logged.
     */
    boolean connectToService()
    {
        boolean bInternalRet;
        Intent in = new Intent(mContext, BLEService.class);
        try
        {
            bInternalRet = mContext.bindService(in, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (SecurityException e)
        {
            bInternalRet = false;
            gLogger.putt("LIBHandler:bindgattService. SecurityException: %s\n", e.getMessage());
        }

        try
        {
            mContext.startService(in);
        }
        catch(Exception e)
        {
            gLogger.putt("LIBHandler:startService. Exception: %s\n", e.getMessage());
        }

        return bInternalRet;
    }

    private void SendMessToBLEservice(Message m)
    {
        // Messages are dropped silently when not bound. The 0 returned by the API methods
        // therefore means only that the request was built, not that the service received it.
        if (mIsBound)
        {
            mBleServiceBinder.IncomingProc(m);
        }
    }

    /**
     * Always bound to the main looper, whatever thread constructed this object, so every service
     * event is handled on the main thread.
     */
    private final Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            gLogger.putt("LIBHandler:onServiceConnected !!!!\n");
            mIsBound = true;
            BLEService.BLEBinder mLocalBinder = ((BLEService.BLEBinder) service);
            mBleServiceBinder = mLocalBinder.getService();

            if(mBleServiceBinder != null)
            {
                // A fresh CurrentID taken from the current time is registered with the service
                // along with mBleInterface. Replies from this binding carry it, and replies
                // carrying an older ID fail the check in BleCmdProcData.
                Cal = Calendar.getInstance();
                CurrentID = Cal.getTimeInMillis();
                gLogger.putt("LIBHandler:Set client ID: %d\n", CurrentID);
                mBleServiceBinder.SetDeviceHandlerInterface(mBleInterface, CurrentID);
                mBleServiceBinder.setLogger(gLogger);
                gLogger.putt("LIBHandler. onBleServiceConnected\n");
            }
            else
            {
                gLogger.putt("LIBHandler. BleServiceBinder == null !!!\n");
            }

            // Clients hear onBLEServiceConnected first. The register message follows, and its
            // reply arrives later as RegistredInService.
            SendCallbackScannerCmdToClient(2, null, null, null);
            Message m = Message.obtain(null, BLEService.CMD_REGISTER_CLIENT);
            SendMessToBLEservice(m);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mIsBound = false;
            gLogger.putt("LIBHandler:onServiceDisconnected\n");
            // Same teardown as CMD_STOP_SERVICE: the listed devices are reported as status 0 and
            // cleared, then clients are told the service is gone.
            ServiceDisconnected();
        }
    };

    /**
     * Removes at most one entry, the first whose address contains the given text. The break right
     * after remove keeps the for-each from continuing over the changed list, which would throw
     * ConcurrentModificationException.
     */
    private void RemoveDeviceFromList(String address)
    {
        for (BLEDevice ITER : ListConnectedDevice)
        {
            if (ITER.getAddress().contains(address))
            {
                ListConnectedDevice.remove(ITER);
                break;
            }
        }
    }

    /**
     * Needs a 17-character address such as AA:BB:CC:DD:EE:FF and an exactly matching entry flagged
     * as a Tru device. An unknown or malformed address gives false.
     */
    private boolean isTruConnectDevice(String address)
    {
        boolean bisTru = false;
        if(address != null && address.length() == 17)
        {
            for (BLEDevice ITER : ListConnectedDevice)
            {
                if (ITER.getAddress().equals(address) && ITER.isTruConnectDevice())
                {
                    bisTru = true;
                    break;
                }
            }
        }
        return bisTru;
    }

    /**
     * Exact address match against the connected list. A null address gives false, because
     * equals(null) is false for every entry.
     */
    private boolean isDeviceConnected(String address)
    {
        boolean bRet = false;
        for (BLEDevice ITER : ListConnectedDevice)
        {
            if (ITER.getAddress().equals(address))
            {
                bRet = true;
                break;
            }
        }
        gLogger.putt("isDeviceConnected[%s]: %B\n", address, bRet);
        return bRet;
    }

    //----------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------- LIBHandlerAPItruconnect
    @Override
    public int prepareForConsole(String address)
    {
        // Checks run in order and the first failure code is returned: 1 for a bad address, 4 when
        // not connected, 11 when not a Tru device. The response header is switched on before echo,
        // and echo is not tried if the header write fails.
        if(address == null || address.length() != 17)
            return 1;

        if (!isDeviceConnected(address))
            return 4;

        if (!isTruConnectDevice(address))
            return 11;

        gLogger.putt("LIBHandler:prepForConsole\n");
        int ret = setResponseHeader(address, true);
        if(ret != 0)
            return  ret;

        return setEcho(address, true);
    }

    @Override
    public int prepareForTilt(String address)
    {
        // Skips the length and Tru checks and relies on setResponseHeader for them. A null address
        // returns 4 here. If all writes are queued it turns the header off and echo and prompt on.
        gLogger.putt("LIBHandler:prepForTilt[%s]\n", address);
        if (!isDeviceConnected(address))
            return 4;

        int ret = setResponseHeader(address, false);
        if(ret != 0)
            return  ret;

        ret = setEcho(address, true);
        if(ret != 0)
            return  ret;

        return setPrompt(address, true);
    }

    @Override
    public int setEcho(String address, boolean bTru)
    {
        if(address == null || address.length() != 17)
            return 1;

        if (!isDeviceConnected(address))
            return 4;

        gLogger.putt("LIBHandler:setEcho[%s] = %B\n", address, bTru);
        // Sends the TruCommands text to the same characteristic that later receives the name
        // query, with an empty service string. The result is writeData's code, and 0 means the
        // message was built.
        return writeData(address, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", TruCommands.EchoStr(bTru));
    }

    @Override
    public int setResponseHeader(String address, boolean bTru)
    {
        if(address == null || address.length() != 17)
            return 1;

        if (!isDeviceConnected(address))
            return 4;

        // Unlike setEcho and setPrompt, this also requires the device to be flagged as a Tru
        // device.
        if (!isTruConnectDevice(address))
            return 11;

        gLogger.putt("LIBHandler:setResponseHeader[%s] = %B\n", address, bTru);
        return writeData(address, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", TruCommands.ResponseHeaderStr(bTru));
    }

    @Override
    public int setPrompt(String address, boolean bTru)
    {
        if(address == null || address.length() != 17)
            return 1;

        if (!isDeviceConnected(address))
            return 4;

        gLogger.putt("LIBHandler:setPrompt[%s] = %B\n", address, bTru);
        return writeData(address, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", TruCommands.PromptStr(bTru));
    }

    @Override
    public int readMode(String address)
    {
        if(address == null || address.length() != 17)
            return 1;

        if (!isDeviceConnected(address))
            return 4;

        // The mode byte comes back later through ProcData, which stores it only while a Tru
        // device's name status is above FAILED. The return is 0 once these checks pass; readData's
        // own code is not passed on.
        readData(address, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
        return 0;
    }

    @Override
    public int writeMode(String address, int iMode)
    {
        if(address == null || address.length() != 17)
            return 1;

        if (!isDeviceConnected(address))
            return 4;

        // The mode is narrowed to one byte, keeping the low 8 bits: 3 becomes 0x03 and 257 becomes
        // 0x01.
        byte data[] = {(byte) iMode};
        ByteBuffer bb = ByteBuffer.wrap(data);
        writeData(address, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", bb);
        return 0;
    }

    @Override
    public int getTruBleName(String address)
    {
        gLogger.putt("LIBHandler:getTruBleName[%s]\n", address);
        if(address == null || address.length() != 17)
            return 1;

        // Starts at 1, so if neither branch below sets it, no timeout is armed and 1 is returned.
        int iRet = 1;
        BLEDevice bleDev = getBleDevice(address);

        if(bleDev == null)
            return 4;

        if (!bleDev.isTruConnectDevice())
        {
            return 11;
        }

        // Partial replies from an earlier run are dropped so parsing starts from an empty buffer.
        bleDev.truParcer.m_strTotalBuffer = "";

        SendCallbackScannerCmdToClient(8, address, BLENAME_START, null);
        // Status starts at FAILED so that the ParseResBle call below advances it to START (1) when
        // the mode write is queued.
        bleDev.setTruStatus(BLENAME_FAILED);

        int CurMode = bleDev.getTruMode();
        gLogger.putt("LIBHandler:Current TruMode: %d\n", CurMode);
        // When the mode is not 3, mode 3 is written and ParseResBle sends SEND_CMD and moves to
        // START; the device's mode reply of 3 then triggers setResponseHeader in ProcData. When it
        // is already 3, the header is set at once and ParseResBle sends READ_NAME and moves to
        // SEND_CMD.
        if(CurMode != 3)
        {
            bleDev.setTruName("");
            iRet = writeMode(address, 3);
            ParseResBle(address, bleDev, BLENAME_FAILED, iRet, null);
        }
        else if(CurMode == 3)
        {
            iRet = setResponseHeader(address, true);
            ParseResBle(address, bleDev, BLENAME_START, iRet, null);
        }

        // Arms a single 6500 ms timeout for this address. Any earlier pending timeout is removed
        // first, so only the latest name read is timed.
        if(iRet == 0)
        {
            gLogger.putt("LIBHandler:postDelayed(rWaitingBleName, 6500) [%s]\n", address);
            AdressBleName = address;
            mHandlerBleName.removeCallbacks(rWaitingBleName);
            mHandlerBleName.postDelayed(rWaitingBleName, 6500);
        }
        return iRet;
    }

    void ProcData(String addr, String charactType, byte[] bytes)
    {
        // Devices missing from the connected list are only logged; their data reaches no client.
        BLEDevice bleDev = getBleDevice(addr);
        if(bleDev == null)
        {
            int b= bytes == null? 0 : bytes.length;
            gLogger.putt("LIBHandler:ProcData. bleDev == null (addr: %s, Len = %d, "
                    + " Charact: %s)\n", addr, b, charactType);
            return;
        }

        int iTruStatus = bleDev.getTruStatus();

        // Data from non-Tru devices, or from a Tru device not reading its name, goes straight to
        // clients as onDataRead.
        if(!bleDev.isTruConnectDevice() || iTruStatus <= BLENAME_FAILED)
        { // not tru connect or not reading bleName:

            SendCallbackScannerCmdToClient(6, addr, charactType, bytes);
            return;
        }

        //---------------------------------------------------- tru connect:
        if("20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(charactType))
        {
            // Any non-empty value from the mode characteristic updates the stored mode, in
            // whatever name state the device is.
            if(bytes != null && bytes.length > 0)
            {
                bleDev.setTruMode(bytes[0]);
            }
        }

        // In states START to SEND_STREAM the data is consumed by the name sequence and not
        // forwarded. In those states, data from any characteristic other than the two checked
        // below is not forwarded either. From FINISHED upward it is forwarded as onDataRead.
        int iCurrentMode = bleDev.getTruMode();
        gLogger.putt("LIBHandler:ProcData[%s] TruStatus=%d TruMode=%d\n", addr, iTruStatus, iCurrentMode);
        //answer for read & notification mode
        if(iTruStatus >= BLENAME_START && iTruStatus <= BLENAME_SEND_STREAM)
        {
            if ("20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(charactType))
            {
                if(bytes != null && bytes.length > 0)
                {
                    // Mode 1 ends the sequence if the stream switch was the step in progress, but
                    // fails it if mode 3 was expected. Mode 3 during START sends the
                    // response-header command. Other values are ignored.
                    switch (bytes[0])
                    {
                        case 1:
                        {// stream mode
                            gLogger.putt("LIBHandler:ProcData.Received STREAM_MODE\n");
                            if(iTruStatus == BLENAME_SEND_STREAM)
                            {
                                ParseResBle(addr, bleDev, iTruStatus, 0, null);
                                bleDev.truParcer.m_strTotalBuffer = "";
                            }
                            else if(iTruStatus == BLENAME_START)
                            {
                                gLogger.putt("LIBHandler:ProcData.Received STREAM_MODE. But we tried to set REMOTE_COMMAND_MODE!!!!\n");
                                BleNameFailed(bleDev);
                            }
                            break;
                        }
                        case 3:
                        {// remote command mode
                            gLogger.putt("LIBHandler:ProcData.Received REMOTE_COMMAND_MODE\n");
                            if(iTruStatus == BLENAME_START)
                            {
                                int iRet = setResponseHeader(addr, true);
                                ParseResBle(addr, bleDev, iTruStatus, iRet, null);
                            }
                            break;
                        }
                    }
                }
            }
            else if ("cacc07ff-ffff-4c48-8fae-a9ef71b75e26".equals(charactType))
            {
                // The bytes are decoded with the platform default charset.
                String s = new String(bytes);
                gLogger.putt("LIBHandler:ProcData. Received string: %s\n", s);

                // Partial replies accumulate in m_strTotalBuffer until parseResponse returns an
                // array. The buffer is then emptied so the next reply starts fresh. truAnswer[1]
                // is the result code compared with CODE_STRING[0], and truAnswer[0] holds the name
                // in the RECEIVED step.
                if (iCurrentMode == 3)
                {
                    //поддержка склеивания строк в Parse()
                    bleDev.truParcer.m_strTotalBuffer = bleDev.truParcer.m_strTotalBuffer + s;
                    String[] truAnswer = bleDev.truParcer.parseResponse(iTruStatus, bleDev.truParcer.m_strTotalBuffer);
                    if(truAnswer != null)
                    {
                        bleDev.truParcer.m_strTotalBuffer = "";
                        switch (iTruStatus)
                        {
                            case BLENAME_SEND_CMD:
                            {
                                // The timeout is cancelled at the first complete reply; the later
                                // steps run without one.
                                mHandlerBleName.removeCallbacks(rWaitingBleName);
                                int iRet = setEcho(addr, true);
                                ParseResBle(addr, bleDev, iTruStatus, iRet, truAnswer);
                                break;
                            }
                            case BLENAME_READ_NAME:
                            {
                                // Sends this literal command string. Its reply is handled in the
                                // BLENAME_RECEIVED case.
                                int iRet = writeData(addr, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", "get us v\r\n");
                                ParseResBle(addr, bleDev, iTruStatus, iRet, truAnswer);
                                break;
                            }
                            case BLENAME_RECEIVED:
                            {
                                // The name is stored and sent only when the result code matches.
                                // Otherwise BAD_RESULT is sent with the code. Either way the
                                // device is switched back to mode 1.
                                if(truAnswer[1].equals(TruconnectParser.CODE_STRING[0]))
                                {
                                    bleDev.setTruName(truAnswer[0]);
                                    SendCallbackScannerCmdToClient(8, addr, BLENAME_RECEIVED, truAnswer[0]);
                                }
                                else
                                {
                                    SendCallbackScannerCmdToClient(8, addr, BLENAME_BAD_RESULT,truAnswer[1]);
                                }
                                int iRet = writeMode(addr, 1);
                                ParseResBle(addr, bleDev, iTruStatus, iRet, truAnswer);
                                break;
                            }
                        }

                   } //truAnswer != null
                }
                else if(iCurrentMode == 0)
                {
                    // A text reply while the stored mode is still 0 means the switch to mode 3 did
                    // not take effect, so the sequence fails.
                    gLogger.putt("LIBHandler:ProcData.MODE still = 0\n");
                    BleNameFailed(bleDev);
                }
            }
        } //state
        else
        {
            gLogger.putt("LIBHandler:ProcData[%s] --------\n", addr);
            SendCallbackScannerCmdToClient(6, addr, charactType, bytes);
        }
    }
    //---------------------------------------------------------------------------------------------- BLE name
    //region BLE name
    private final Handler mHandlerBleName;
    /**
     * Address the pending timeout refers to. Because the runnable is shared, a new getTruBleName
     * call for another address redirects it.
     */
    String  AdressBleName = "";

    /**
     * Resets the status to FAILED, cancels the timeout and sends two onTruBleName events, FAILED
     * then FINISHED, so clients see FINISHED on failure as well as on success.
     */
    void BleNameFailed(BLEDevice bleDev)
    {
        if(bleDev != null)
        {
            String addr = bleDev.getAddress();
            gLogger.putt("LIBHandler:BleNameFailed [%s] \n", addr);
            bleDev.setTruStatus(BLENAME_FAILED);
            SendCallbackScannerCmdToClient(8, addr, BLENAME_FAILED, null);
            mHandlerBleName.removeCallbacks(rWaitingBleName);
            SendCallbackScannerCmdToClient(8, addr, BLENAME_FINISHED, null);
        }
    }

    /**
     * Runs 6500 ms after getTruBleName unless cancelled. It fails the device named by
     * AdressBleName and does nothing if that device has left the list.
     */
    Runnable rWaitingBleName = () -> {
        gLogger.putt("LIBHandler:rWaitingBleName[%s]!!!!\n", AdressBleName);

        BLEDevice bleDev = getBleDevice(AdressBleName);
        if(bleDev != null)
            BleNameFailed(bleDev);
    };

    /**
     * True only for a listed Tru device in states START to READ_NAME. Write confirmations in those
     * states are hidden from clients.
     */
    boolean isReadingBLEname(String addr)
    {
        BLEDevice bleDev = getBleDevice(addr);
        if(bleDev == null)
            return false;

        if (bleDev.isTruConnectDevice())
        {
            int iTruStatus = bleDev.getTruStatus();

            if (iTruStatus >= BLENAME_START && iTruStatus <= BLENAME_READ_NAME)
            {
                gLogger.putt("LIBHandler:isReadingBLEname [%s]: TRUE\n", addr);
                return true;
            }
        }
        gLogger.putt("LIBHandler:isReadingBLEname [%s]: FALSE\n", addr);
        return false;
    }

    /**
     * Exact address match; returns the first matching entry, or null when none matches.
     */
    BLEDevice getBleDevice(String addr)
    {
        BLEDevice bleDev  = null;
        for (BLEDevice ITER : ListConnectedDevice)
        {
            if (ITER.getAddress().equals(addr))
            {
                bleDev = ITER;
                break;
            }
        }
        return bleDev;
    }

    /**
     * Negative values or values of 8 and above give INVALID_STATE instead of throwing.
     */
    static public String getStatusBLENAME(int iState)
    {
        if(iState < 0 || iState >= strBLENAME.length)
            return "INVALID_STATE";

        return strBLENAME[iState];
    }

    /**
     * Called with the state whose command was just sent and that command's return code. On 0 it
     * reports the next state to clients and advances the stored status by one. Any other code
     * fails the whole sequence.
     */
    private void ParseResBle(String addr, BLEDevice bleDev, int iCurStateBleName, int retValue, String[] truAnswer)
    { //iCurStateBleName = TRU status of CMD
        gLogger.putt("LIBHandler:ParseResBle[%s] CurCmd=%d retValue=%d\n", addr, iCurStateBleName, retValue);
        if(retValue == 0)
        {
            switch (iCurStateBleName)
            {
                case BLENAME_FAILED:
                {
                    SendCallbackScannerCmdToClient(8, addr, BLENAME_SEND_CMD, null);
                    break;
                }
                case BLENAME_START: // cmd mode
                {
                    SendCallbackScannerCmdToClient(8, addr, BLENAME_READ_NAME, null);
                    break;
                }
                case BLENAME_SEND_CMD:
                case BLENAME_READ_NAME:
                {
                    // truAnswer must be non-null in these two states. A bad result code is
                    // reported, but the status still advances and the sequence goes on.
                    if(!truAnswer[1].equals(TruconnectParser.CODE_STRING[0]))
                        SendCallbackScannerCmdToClient(8, addr, BLENAME_BAD_RESULT, truAnswer[1]);
                    break;
                }
                case BLENAME_RECEIVED:
                {
                    SendCallbackScannerCmdToClient(8, addr, BLENAME_SEND_STREAM, null);
                    break;
                }
                case BLENAME_SEND_STREAM:
                {
                    SendCallbackScannerCmdToClient(8, addr, BLENAME_FINISHED, null);
                    mHandlerBleName.removeCallbacks(rWaitingBleName);
                    break;
                }
            }
            // Worked values: FAILED 0 becomes START 1, RECEIVED 4 becomes SEND_STREAM 5, and
            // SEND_STREAM 5 wraps to (5 + 1) % 6 = 0, FAILED, ready for the next run.
            bleDev.setTruStatus((iCurStateBleName+1)%6);
        }
        else
        {
            BleNameFailed(bleDev);
        }
        gLogger.putt("LIBHandler:end__ParseResBle[%s] CurCmd=%d retValue=%d\n", addr, iCurStateBleName, retValue);
    }
    //endregion BLE name
    //---------------------------------------------------------------------------------------------- LIBHandlerAPI

    @Override
    public int writeData(String addr, String charUUID, ByteBuffer data)
    {
        // The empty service string is passed on to the service unchanged in the "Service" extra.
        return writeData(addr, "", charUUID, data);
    }

    @Override
    public int writeData(String addr, String serviceUUID, String charUUID, ByteBuffer data)
    {
        gLogger.putt("LIBHandler:writeDataB [%s]\n", addr);
        // Returns 1 for a null or non-17-character address or an empty characteristic, and 4 when
        // the device is not listed.
        if(addr == null || addr.length() != 17 || charUUID == null || charUUID.length() < 1)
            return 1;

        if (!isDeviceConnected(addr))
            return 4;

        Message m = Message.obtain(null, BLEService.CMD_WRITE_DATA_BINARY);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putString("Service", serviceUUID);
        b.putString("Characteristic", charUUID);
        // Only the bytes between position and limit are sent.
        ByteBuffer bb = data.duplicate();
        // duplicate() shares the content but has its own position, so the caller's buffer is left
        // as it was. For example, position 2 and limit 5 copy 3 bytes. A null data argument throws
        // NullPointerException.
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        b.putByteArray("data", bytes);
        m.setData(b);
        SendMessToBLEservice(m);
        return 0;
    }

    @Override
    public int writeData(String addr, String charUUID, String data)
    {
        return writeData(addr, "", charUUID, data);
    }

    @Override
    public int writeData(String addr, String serviceUUID, String charUUID, String data)
    {
        gLogger.putt("LIBHandler:writeDataS [%s] %s\n", addr, data);
        if(addr == null || addr.length() != 17 || charUUID == null || charUUID.length() < 1)
            return 1;

        if (!isDeviceConnected(addr))
            return 4;

        // Same checks as the binary variant. The string goes to the service as it is under "data".
        Message m = Message.obtain(null, BLEService.CMD_WRITE_DATA_STRING);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putString("Service", serviceUUID);
        b.putString("Characteristic", charUUID);
        b.putString("data", data);
        m.setData(b);
        SendMessToBLEservice(m);
        return 0;
    }

    @Override
    public int readData(String addr, String serviceUUID, String charUUID)
    {
        gLogger.putt("LIBHandler:readData [%s] from %s\n", addr, BLEGattAttributes.lookup(charUUID, charUUID));
        if(addr == null || addr.length() != 17 || charUUID == null || charUUID.length() < 1)
            return 1;

        if (!isDeviceConnected(addr))
            return 4;

        // The value comes back through MSG_ACTION_DATA_AVAILABLE_READ and is routed by ProcData.
        Message m = Message.obtain(null, BLEService.CMD_READ_CHARACTERISTIC);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putString("Service", serviceUUID);
        b.putString("Characteristic", charUUID);
        m.setData(b);
        SendMessToBLEservice(m);
        return 0;
    }

    @Override
    public int readData(String addr, String charUUID)
    {
        return readData(addr, "", charUUID);
    }

    @Override
    public int setNotify(String addr, String serviceUUID, String charUUID, boolean bEnable)
    {
        if(addr == null || addr.length() != 17 || charUUID == null || charUUID.length() < 1)
            return 1;

        if (!isDeviceConnected(addr))
            return 4;

        // Changed values then arrive through MSG_ACTION_DATA_AVAILABLE_CHANGED and take the same
        // ProcData path as reads.
        Message m = Message.obtain(null, BLEService.CMD_SET_NOTIFY);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putString("Service", serviceUUID);
        b.putString("Characteristic", charUUID);
        b.putBoolean("bEnable", bEnable);
        m.setData(b);
        SendMessToBLEservice(m);
        return 0;
    }

    @Override
    public int setWriteTimeout(String addr, long timeout)
    {
        gLogger.putt("LIBHandler:setWriteTimeout [%s] %d\n", addr, timeout);
        // Only a null address or a negative timeout is rejected. Zero passes, and there is no
        // length or connection check, so a timeout can be sent for an address that is not
        // connected.
        if(addr == null || timeout < 0)
            return 1;

        Message m = Message.obtain(null, BLEService.CMD_WRITE_TIMEOUT);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putLong("WriteTimeout", timeout);
        m.setData(b);
        SendMessToBLEservice(m);
        return 0;
    }

    @Override
    public int setNotify(String addr, String charUUID, boolean bEnable)
    {
        return setNotify(addr, "", charUUID, bEnable);
    }

    @Override
    public int connect(String addr, boolean autoReconnect)
    {
        gLogger.putt("LIBHandler:connect to [%s] reconnect=%B\n", addr, autoReconnect);
        if(addr == null || addr.length() != 17)
            return 1;

        // Returns 6 when the address is already listed. The device is added only when the service
        // later reports status 3, so until then repeated calls all pass this check.
        if (isDeviceConnected(addr))
            return 6;

        gLogger.putt("LIBHandler:BLEService.CMD_CONNECT\n");
        Message m = Message.obtain(null, BLEService.CMD_CONNECT);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putBoolean("autoReconnect", autoReconnect);
        m.setData(b);
        SendMessToBLEservice(m);
        return 0;
    }

    @Override
    public void setAutoConnect(String addr, boolean autoReconnect)
    {
        gLogger.putt("LIBHandler:setAutoConnect [%s] reconnect=%B\n", addr, autoReconnect);
        // No validation and no result: the request is sent as given whenever the service is bound.
        Message m = Message.obtain(null, BLEService.CMD_AUTO_RECONNECT);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putBoolean("autoReconnect", autoReconnect);
        m.setData(b);
        SendMessToBLEservice(m);
    }

    @Override
    public int disconnect(String addr, boolean notifyDisconnected)
    {
        gLogger.putt("LIBHandler:disconnect from [%s]\n", addr);
        if(addr == null || addr.length() != 17)
            return 1;

        // There is no connected check. The list is updated only when the service later reports
        // status 0, 1 or 4. The flag travels under the "disableTxNotification" key.
        Message m = Message.obtain(null, BLEService.CMD_DISCONNECT);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putBoolean("disableTxNotification", notifyDisconnected);
        m.setData(b);
        SendMessToBLEservice(m);
        return 0;
    }

    /**
     * Matches only the characteristic UUID, ignoring the service; a null list gives false.
     */
    boolean isCharacteristicPresent(String charUUID, ArrayList<ServiceCharacteristic> ListServiceDevice)
    {
        boolean bRet = false;
        if(ListServiceDevice != null)
        {
            for (int j = 0; j < ListServiceDevice.size(); j++)
            {
                ServiceCharacteristic servChar = ListServiceDevice.get(j);
                if (servChar.getCharacteristic().equals(charUUID))
                {
                    bRet = true;
                    break;
                }
            }
        }
        gLogger.putt("LIBHandler:isCharacterisicPresent [%s] : %B\n", BLEGattAttributes.lookup(charUUID, charUUID), bRet);
        return bRet;
    }

    /**
     * With a null or empty servUUID, any service counts. Otherwise one entry must match both.
     * Example: for entries (S1,C1) and (S2,C2), a query for (S2,C1) finds C1 under S1, sees the
     * service differ and keeps looking, finds no other C1 and returns false.
     */
    public boolean isCharacteristicPresent(String servUUID, String charUUID, ArrayList<ServiceCharacteristic> ListServiceDevice)
    {
        boolean bServicePresent = false;
        boolean bCharactirtisticPresent = false;
        boolean bRet = false;

        boolean bValidService = ((servUUID != null) && (servUUID.length() > 0));
        if(ListServiceDevice != null)
        {
            ServiceCharacteristic servChar;
            for (int j = 0; j < ListServiceDevice.size(); j++)
            {
                String serv = ListServiceDevice.get(j).getService();
                servChar = ListServiceDevice.get(j);
                if (servChar.getCharacteristic().equals(charUUID))
                {
                    bCharactirtisticPresent = true;
                    if(!bValidService)
                    {
                        break;
                    }

                    if(serv.equals(servUUID))
                    {
                        bServicePresent = true;
                        break;
                    }
                }
            }

            // A characteristic found under the wrong service gives false unless no service was
            // requested.
            if ((bCharactirtisticPresent && bServicePresent) || (bCharactirtisticPresent && !bValidService))
            {
                bRet = true;
            }
        }
        gLogger.putt("LIBHandler:isCharacteristicPresent[serv:%B, char:%B]:res:%B  char: %s\n", bServicePresent, bCharactirtisticPresent, bRet, BLEGattAttributes.lookup(charUUID, charUUID));
        return bRet;
    }

    @Override
    public boolean startBLEScan(long iTimeout)
    {
        // All scan calls return false before init has created the scanner.
        if (mDeviceScanner == null)
            return false;
        return mDeviceScanner.scanLeDevice(true, iTimeout);
    }

    @Override
    public boolean startBLEScan()
    {
        if (mDeviceScanner == null)
            return false;
        return mDeviceScanner.scanLeDevice(true);
    }

    @Override
    public boolean stopBLEScan()
    {
        if (mDeviceScanner == null)
            return false;
        return mDeviceScanner.scanLeDevice(false);
    }

    @Override
    public boolean isScanning()
    {
        if (mDeviceScanner == null)
            return false;
        else
            return mDeviceScanner.isScanning();
    }

    @Override
    public void seScanFilter(boolean bSet)
    {
        // The filter setting goes to the local scanner and, when bound, to the service's own
        // scanner parameters.
        gLogger.putt("LIBHandler:seScanFilter: %B\n", bSet);
        if (mDeviceScanner != null)
            mDeviceScanner.seScanFilter(bSet);
        if (mBleServiceBinder != null)
            mBleServiceBinder.setDevScannerParams(bSet);
    }

    @Override
    public void seScanRecordLogging(boolean bSet)
    {
        gLogger.putt("LIBHandler:seScanRecordLogging: %B\n", bSet);
        if (mDeviceScanner != null)
            mDeviceScanner.seScanRecordLogging(bSet);
    }

    @Override
    public void  setGenuine(String mac, boolean isGenuine)
    {
        // An existing record for the MAC is updated in place, otherwise a new one is created;
        // either way it is then passed to add.
        LoggerRestrict log_restrict = listLoggerRestrict.get(mac);

        if(log_restrict != null)
            log_restrict.isGenuine = isGenuine;
        else
            log_restrict = new LoggerRestrict(mac, isGenuine);
        listLoggerRestrict.add(log_restrict);
    }

    //---------------------------------------------------------------------------------------------
}
