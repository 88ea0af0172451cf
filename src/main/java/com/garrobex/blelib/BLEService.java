/*
 * Runs an Android bound service that owns every BLE connection, keyed by device address, and turns
 * client requests into queued GATT commands. Client messages enter through IncomingProc, which
 * adds commands to BLEQueueHandler and then drives the queue with triggerNextCommandWpar.
 * Callbacks from BLEConnection (OnBLEData, OnBleConnectionStatus, OnBleOperationTimeout) advance
 * the queue with processNextCommandWpar and become result messages. All outgoing messages pass
 * through SendMessToClient to the single registered BleServiceCmdHandlerInterface, stamped with
 * the client id. initialize, run from onCreate, must come before any command: it creates
 * mConnList, mQueueHandler and DeviceMap, which the other methods share.
 */
package com.garrobex.blelib;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BLEService extends Service implements BLEConnection.iBLEConnection, iBLEScanner
{
    /**
     * Used only for platform Log calls; the detailed trace goes through gLogger.
     */
    static private final String TAG = BLEService.class.getSimpleName();

    /**
     * Static, so it is shared across service instances; setLoggingMode overwrites it.
     */
    public static int iLogMode = LIBHandler.LOG_ON;
    /**
     * Static and shared with any code that refers to BLEService.gLogger. setLogger replaces it,
     * and CMD_LOGGING closes and reopens its file.
     */
    public static Logger gLogger = new Logger();
    /**
     * The same id is passed to every NotificationManager.cancel call, so all of them target one
     * notification slot.
     */
    private static final int NOTIFY_ID = 1234;

    // Binder given to clients
    BLEBinder binder = new BLEBinder();

    /**
     * Set in initialize from the system BluetoothManager. It stays null when no manager or adapter
     * exists, and then connectToQueue does nothing and no scanner is created.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Maps address to device name, and the name may be null. connectToQueue adds entries and
     * CMD_DISCONNECT removes them. FindAndTryToConnect and showNotification walk its keys to pick
     * reconnect candidates and to count devices.
     */
    HashMap<String, String> DeviceMap;

    // section BLE commands
    // These commands can be received and processed by the BLEService
    static final int CMD_REGISTER_CLIENT = 1; 			// Send from Client. Hello message
    /**
     * Each command code doubles as an index into STRING_SERVICE_CMD, so the codes must stay
     * consecutive from 1 in the same order as that array.
     */
    static final int CMD_UNREGISTER_CLIENT = 2; 		// Bye-bye
    static final int CMD_CONNECT = 3;
    static final int CMD_DISCONNECT = 4;
    static final int CMD_CHATACTERISTICS_LIST = 5;

    static final int CMD_SET_NOTIFY = 6;
    static final int CMD_READ_CHARACTERISTIC = 7; 		// Send to BLE device

    static final int CMD_WRITE_DATA_STRING = 8;
    static final int CMD_WRITE_DATA_BINARY = 9;

    static final int CMD_LOGGING = 10;
    static final int CMD_STOP_SERVICE = 11;
    static final int CMD_AUTO_RECONNECT = 12;
    static final int CMD_WRITE_TIMEOUT = 13;

    /**
     * Element 0 is a placeholder so that code N maps to element N; for example, what = 3 logs
     * "CMD_CONNECT". A new command code needs its name appended here.
     */
    static final String[] STRING_SERVICE_CMD =
    {
        "0",
        "CMD_REGISTER_CLIENT",
        "CMD_UNREGISTER_CLIENT",
        "CMD_CONNECT",
        "CMD_DISCONNECT",
        "CMD_CHATACTERISTICS_LIST",
        "CMD_SET_NOTIFY",
        "CMD_READ_CHARACTERISTIC",
        "CMD_WRITE_DATA_STRING",
        "CMD_WRITE_DATA_BINARY",
        "CMD_LOGGING",
        "CMD_STOP_SERVICE",
        "CMD_AUTO_RECONNECT",
        "CMD_WRITE_TIMEOUT"
    };


    // Bluetooth GATT Message Commands
    // These commands are sent from the BLEService to the Client holder
    static final int MSG_ACTION_GATT_ERROR = 103;
    /**
     * These values are the what field of messages handed to SendMessToClient. They sit in a range
     * of their own, apart from the CMD codes that the service echoes back for register, unregister
     * and stop.
     */
    static final int MSG_ACTION_GATT_SERVICES_DISCOVERED = 106;
    static final int MSG_ACTION_DATA_AVAILABLE_READ = 107;
    static final int MSG_ACTION_DATA_AVAILABLE_CHANGED = 108;
    static final int MSG_ACTION_GATT_CHARACTERISTIC_WRITE = 109;
    static final int MSG_ACTION_DATA_DESCRIPTION_WRITE = 110;

    static final int MSG_ON_READ_CHARACTERISTICS = 111;
    static final int MSG_CONNECTION_ERROR = 112;
    static final int MSG_RESULT_OF_COMMAND = 113;
    static final int MSG_ACTION_STATE = 114;
    static final int MSG_NOTIFICATION_OF_CONNECT = 115;

    /**
     * Assigned in onCreate after initialize has run; the null checks cover any use before that.
     */
    NotificationManager mNM;

    // for reconnection timer
    TimerTask task_timer_reconnect;
    /**
     * Created by doTimerReconnect and cancelled and cleared by stopTimerReconnect.
     */
    Timer ReconnectTimer = null;
    /**
     * Created while the service is being constructed, so it posts to that thread's looper. Timer
     * ticks arrive on the Timer's own thread and hop through this handler before they touch the
     * scanner.
     */
    final Handler handler_timer_reconnect = new Handler();

    /**
     * CMD_REGISTER_CLIENT keeps at most one entry here. Results reach the client through
     * mBleServInterface, not through these messengers.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Clients (connects)

    /**
     * The only sink for outgoing messages. While it is null, SendMessToClient recycles each
     * message and drops it.
     */
    BleServiceCmdHandlerInterface mBleServInterface;
    /**
     * Null before initialize and after CloseConnections; most methods check for null and then do
     * nothing.
     */
    BLEConnectionList mConnList = null;
    BLEDevicesScanner mDeviceScanner = null;
    BLEDeviceList mScanList;
    BLEQueueHandler mQueueHandler;
    /**
     * Written into the "id" key of every outgoing message bundle by SendMessToClient.
     */
    long CurClientID = 0;

    /**
     * Returns true when the connection for this address still has pending operations, that is, a
     * pending count above 0. It returns false when nothing is pending or no connection exists.
     * Callers start the next queued command only when it returns false.
     */
    private boolean isOperationComplete(String address)
    {
        BLEConnection pconn = getConnection(address);
        boolean status = false;

        if(pconn != null)
        {
            status = pconn.getPendingCount() > 0;
        }
        if( status) {
            gLogger.putt("BLEService:isOperationWaiting: %B\n", status);
        }

        return status;
    }

    /**
     * Message.getData creates an empty bundle if none is set, so the id can always be added. After
     * this call the caller no longer owns msg: it either goes to the interface or is recycled into
     * the message pool.
     */
    private void SendMessToClient(Message msg) {
        msg.getData().putLong("id", CurClientID);
	    if(mBleServInterface != null) {
			mBleServInterface.BleCmdProcData(msg);
		}else
            {
                gLogger.putt("BLEService:SendMessToClient.msg.recycle()\n");
                msg.recycle();
            }
    }

    /**
     * Sends through a Messenger. A null messenger is ignored, and a RemoteException, raised when
     * the receiving side is gone, is logged and swallowed.
     */
    private void sendMessageToClients(Messenger messenger, int what, int arg1, int arg2, Object obj, Bundle bundle)
    {
        if(messenger == null) {
            return;
        }
        try {
            Message msg = Message.obtain(null, what, arg1, arg2, obj);
            msg.setData(bundle);
            messenger.send(msg);
        }catch (RemoteException e)
        {
            gLogger.putt("BLEService:sendmessagetoclients exception: %s\n", e.toString());
        }
    }

    /**
     * The literal "all" applies the flag to every connection in the list. Any other value targets
     * one address. An unknown address, or a list that is not yet built or already closed, changes
     * nothing.
     */
    public void setAutoConnect(String addr, boolean bAutoReconnect)
    {
        gLogger.putt("BLEService:setAutoConnect. Addr=%s, Reconnect=%B\n", addr, bAutoReconnect);

        if(mConnList != null)
        {
            if(addr.equals("all"))
            {
                for(int i=0; i<mConnList.size(); i++)
                {
                    BLEConnection mConn = mConnList.get(i);
                    if(mConn != null)
                    {
                        mConn.setAutoReconnect(bAutoReconnect);
                    }
                }
            }
            else
            {
                BLEConnection mConn = mConnList.get(addr);
                if(mConn != null)
                {
                    mConn.setAutoReconnect(bAutoReconnect);
                }
            }

        }
    }

    /**
     * Cancels the repeating task and its timer, then stops a scan that is running. Each field is
     * nulled after it is cancelled, so a repeated call only logs.
     */
    public void stopTimerReconnect()
    {
        gLogger.putt("BLEService:Reconnect stopTaskTimerMode\n");

        if( task_timer_reconnect != null) {
            task_timer_reconnect.cancel();
            task_timer_reconnect = null;
        }
        if( ReconnectTimer != null) {
            ReconnectTimer.cancel();
            ReconnectTimer = null;
        }
        if(mDeviceScanner != null) {
            if(mDeviceScanner.isScanning()) {
                mDeviceScanner.scanLeDevice(false);
            }
        }
    }

    private void CheckTimerReconnect()
    {
    }

    /**
     * The task runs first with no delay and then every msInterval ms. Each tick starts a 7000 ms
     * scan unless one is already running. Devices found by the scan come back through
     * onSFoundBLEDevice into FindAndTryToConnect.
     */
    public void doTimerReconnect( int msInterval)
    {
        gLogger.putt("BLEService:doTimerTask_reconnect begin\n");

        // we initiate the timer task
        task_timer_reconnect=new TimerTask() {
            @Override
            public void run() {
                handler_timer_reconnect.post(new Runnable() {
                    public void run() {
                        if( !mDeviceScanner.isScanning()) {
                            mDeviceScanner.scanLeDevice(true, 7000);
                        }
                    }
                });
            }
        };

        try{
            gLogger.putt("BLEService:Reconnect doTimerTask_reconnect: period=%d\n", msInterval);
            ReconnectTimer=new Timer();
            // A period of zero or less makes schedule throw. The exception is logged and no ticks
            // run, although ReconnectTimer has already been assigned.
            ReconnectTimer.schedule(task_timer_reconnect, 0, msInterval);
        }catch (Exception e)
        {
            gLogger.putt("Reconnect doTimerTask_reconnect: Exception: %s\n", e.getMessage());
        }

    }

    // background scan - should be turned off as soon as detect the right device for connect
    private void FindAndTryToConnect(String addr)
    {
        // The addr argument is only logged. The candidates come from DeviceMap, not from the
        // device the scan found, and at most one reconnect starts per call.
        int size = DeviceMap.size();
        gLogger.putt("BLEService:FindAndTryToConnect.[size devices = %d] addr:%s\n", size, addr);

            if(mConnList != null)
            {
                for ( String address : DeviceMap.keySet() )
                {
                    BLEConnection mConn = mConnList.get(address);
                    if(mConn != null)
                    {
                        // reconnect the first idle auto-reconnect device that is not in state 3
                        if(mConn.isAutoReconnect() && !mConn.isBusy() && mConn.getState() != 3)
                        {
                            gLogger.putt("BLEService:reconnect. addr:%s\n", mConn.getAddress());
                            mConn.reconnect();
                            return;
                        }
                    }
                }
            }

            // The size is read before the loop. An empty DeviceMap leaves nothing to reconnect, so
            // the timer and the scan are stopped.
            if(size < 1)
            {
                stopTimerReconnect();
            }
    }

    // section messages

    // BLE dedicated messages

    private void SendMessageToLibHandlerFromConnection(String address, String action, String info, int status, byte[] data)
    {
        Message msg = null;

        // Converts a connection action string into a MSG_ code. Actions not listed here, such as
        // the connected, disconnected and connecting actions, produce no message and are only
        // logged. For example, the state action from OnBleConnectionStatus becomes what 114 with
        // info set to the status name, status set to the new state and data set to null.
        if ("com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action))
        {
            msg = Message.obtain(null, MSG_ACTION_GATT_ERROR);
        } else if ("com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
        {
            msg = Message.obtain(null, MSG_ACTION_GATT_SERVICES_DISCOVERED);
        } else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ".equals(action))
        {
            msg = Message.obtain(null, MSG_ACTION_DATA_AVAILABLE_READ);
        } else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED".equals(action))
        {
            msg = Message.obtain(null, MSG_ACTION_DATA_AVAILABLE_CHANGED);
        } else if ("com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE".equals(action))
        {
            msg = Message.obtain(null, MSG_ACTION_GATT_CHARACTERISTIC_WRITE);
        } else if ("com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE".equals(action))
        {
            // This action string has a different prefix from the others. It must match the string
            // tested in OnBLEData exactly, or the event is dropped here.
            msg = Message.obtain(null, MSG_ACTION_DATA_DESCRIPTION_WRITE);
        } else if ("com.garrobex.ACTION_GATT_STATE".equals(action))
        {
            msg = Message.obtain(null, MSG_ACTION_STATE);
        }

        if(msg != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putString("action", action);
            bundle.putString("info", info);
            bundle.putInt("status", status);
            bundle.putByteArray("data", data);

            msg.setData(bundle);
            SendMessToClient(msg);
        } else {
            gLogger.putt("BLEService:SendMessageToLibHandlerFromConnection: msg == null\n");
        }
    }

    /**
     * Reports the connection's remote command mode flag, or false when no connection exists for
     * the address.
     */
    private boolean TruConnectRemoteCommandMode(String address)
    {
        BLEConnection mConn = getConnection(address);
        if (mConn != null)
        {
            return mConn.isRemoteCommandMode();
        }
        return false;
    }

    /**
     * Packs a finished queue command into an MSG_RESULT_OF_COMMAND message. "data_str" and
     * "data_bytes" are added only when present, so clients must check that those keys exist.
     * "cmd_type" carries the enum ordinal, so reordering BLEcmdType changes the numbers clients
     * receive.
     */
    void SendCommandResult(BLECommand cmd) {
        if (cmd != null) {
            Message msg = Message.obtain(null, MSG_RESULT_OF_COMMAND);
            if( msg != null) {
                Bundle b = new Bundle();
                b.putString("address", cmd.getAddr());
                b.putInt("status", cmd.getStatus());
                b.putString("error_message", cmd.getErrorMessage());
                b.putString("characteristic", cmd.getCharacteristic());
                b.putString("service", cmd.getService());

                String sData = cmd.getStringData();
                if(sData != null) {
                    b.putString("data_str", sData);
                }

                ByteBuffer bData = cmd.getBinaryData();
                if(bData != null) {
                    // array() returns the whole backing array, ignoring the buffer's position and
                    // limit.
                    b.putByteArray("data_bytes", bData.array());
                }

                b.putBoolean("data_bool", cmd.getBoolean());
                b.putInt("cmd_type", cmd.getType().ordinal());
                msg.setData(b);
                SendMessToClient(msg);
            }
        }
    }

    /**
     * Supports local binding only: getService hands back the service object itself, so callers in
     * the same package call its methods directly.
     */
    public class BLEBinder extends Binder {
        BLEService getService()
        {
		    // Return this instance so clients can call public methods
            return BLEService.this;
        }
    }

    // initialize a remote interface
    public void SetDeviceHandlerInterface(BleServiceCmdHandlerInterface ble_intf, long clientID) {
        // Later messages go to the new sink and carry the new id. Passing null makes every later
        // message get dropped.
        mBleServInterface = ble_intf;
		CurClientID = clientID;
    }

    public void setLoggingMode(int mode) {
        iLogMode = mode;
    }

    public void setLogger(Logger logger)
    {
        Log.d(TAG, "setLogger");
       	// The logger must be non-null, because putt is called on it right after the assignment.
       	gLogger = logger;
        gLogger.putt("BLEService.Logging: %B (%s)\n", (gLogger != null), gLogger.getFilename() );
    }

    /**
     * Returns null for a null address, before initialize has run, after CloseConnections, or when
     * the address is unknown.
     */
    BLEConnection getConnection(String addr)
    {
        BLEConnection res = null;

        if(addr != null)
        {
            if(mConnList != null)
            {
               res = mConnList.get(addr);
            }
        }

        return res;
    }

    /**
     * Builds the shared lists, the queue handler and DeviceMap, then registers for adapter on/off
     * broadcasts. It returns false when no adapter is available, and in that case the scanner is
     * never created. Failures to register or to reach the system service are swallowed.
     */
    public boolean initialize()	{	// For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        Log.d(TAG, "initialize");

        mConnList = new BLEConnectionList(new SearchableList<BLEConnection>());
        mScanList = new BLEDeviceList(new SearchableList<iBLEConnectionMsg>());
        // The queue handler is handed this exact list instance, so commands run against the
        // connections that the service adds to it.
        mQueueHandler = new BLEQueueHandler(mConnList);

        DeviceMap = new HashMap<String, String>();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            registerReceiver(mBTReceiver, filter);
        }catch (Exception e)
        {
        }

        BluetoothManager btManager = null;

        try {
            btManager =
			    (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        }catch(Exception e)
        {
        }

        if( btManager != null ) {
            mBluetoothAdapter = btManager.getAdapter();
        }

        if (mBluetoothAdapter == null) {
            return false;
        }

        if(mDeviceScanner == null) {
            mDeviceScanner = new BLEDevicesScanner( mBluetoothAdapter, mScanList, this);
        }

        return true;
    }

	/**
	 * Stops the reconnect timer and any scan, then unregisters the adapter-state receiver.
	 * Unregistering a receiver that is not registered throws; that case is caught and logged.
	 */
	public void deinitialize() {
        Log.d(TAG, "deinitialize");
        // dereg
        gLogger.putt("BLEService:try to unregister BTReceiver\n");

        stopTimerReconnect();

        try {
            if(mBTReceiver != null) unregisterReceiver(mBTReceiver);
        }catch (Exception e)
        {
            gLogger.putt("BLEService:could not release receiver: %s\n", e.toString());
        }

        gLogger.putt("BLEService:deinitialize end\n");
    }

    /**
     * Listens for adapter state changes. On STATE_OFF it stops reconnect scanning and tells every
     * connection. On STATE_ON it calls connect() directly on auto-reconnect connections, which
     * bypasses the command queue. A missing EXTRA_STATE reads as 0 and matches neither branch.
     */
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);

            if(state == BluetoothAdapter.STATE_OFF)
            {
                gLogger.putt("BLEService:BluetoothAdapter.STATE_OFF\n");
                stopTimerReconnect();
                if(mConnList != null)
                {
                    for (int i = 0; i < mConnList.size(); i++) {
                        BLEConnection mConn = mConnList.get(i);
                        mConn.onBluetoothOff();
                    }
                }
            }
            else if (state == BluetoothAdapter.STATE_ON)
            {
                gLogger.putt("BLEService:BluetoothAdapter.STATE_ON\n");

                if(mConnList != null)
                {
                    for (int i = 0; i < mConnList.size(); i++) {
                        BLEConnection mConn = mConnList.get(i);

                        if( mConn != null) {
                            if (mConn.isAutoReconnect()) {
                                mConn.connect();
                            }
                        }
                    }
                }
                CheckTimerReconnect();
            }
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        gLogger.putt("BLEService:onCreate\n");
        // The boolean result is ignored, so the service keeps running even without an adapter.
        initialize();

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Event 0 cancels any earlier notification and sends the client a summary with the current
        // device count.
        showNotification(0, "");
    }

    /**
     * Closes each connection from the last index down to 0, then clears and nulls the list.
     * Afterwards getConnection and most public methods treat the service as closed.
     */
    void CloseConnections() {
        if(mConnList != null) {
            gLogger.putt("BLEService:Close. n=%d\n", mConnList.size());

            for (int i = mConnList.size() - 1; i >= 0; i--) {
                BLEConnection mConn = mConnList.get(i);
                mConn.close();
            }

            mConnList.clear();
            mConnList = null;
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand. flags: " + flags);
        // START_NOT_STICKY tells the system not to recreate the service after it kills the
        // process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        gLogger.putt("BLEService:onDestroy\n");
        // Delegates to releaseResource, which is also reached through CMD_STOP_SERVICE.
        releaseResource();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        gLogger.putt("BLEService:onBind\n");
        return binder;
    }
    
    @Override
    public void onRebind (Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind");
        gLogger.putt("BLEService:onRebind\n");
    }
    
    @Override
    public boolean onUnbind (Intent intent) {
        Log.d(TAG, "onUnbind");
        gLogger.putt("BLEService:onUnbind\n");
        // The base Service returns false here, so the system will not call onRebind on later
        // binds.
        return super.onUnbind(intent);
    }
    
    /**
     * The mConnList check makes only the first call do the teardown; stopSelf runs every time. The
     * order matters: CloseConnections nulls mConnList before showNotification(1), so that final
     * summary reports 0 devices.
     */
    public void releaseResource() {
		if(mConnList != null) {
            Log.d(TAG, "releaseResource()");
            gLogger.putt("BLEService:releaseResource()\n");
            if( mNM != null) {
                 mNM.cancel(NOTIFY_ID);
            }
			CloseConnections();
            deinitialize();
            showNotification(1, "");
        }
        stopSelf();
    }

// section Bluetooth states

    public void getBattery(String addr) {
        gLogger.putt("=== BLEService:getBattery===.[%s]\n", addr);

        if(mConnList != null)
        {
            BLEConnection mConn = mConnList.get(addr);
            if( mConn != null)
            {
                mConn.readBattery();
            }
        }
    }

    /**
     * Does nothing when no scanner exists, which is the case when initialize found no adapter.
     */
    public void setDevScannerParams(boolean filter) {
        if( mDeviceScanner != null) {
            gLogger.putt("BLEService:setScannerParams: %B\n", filter);
            mDeviceScanner.seScanFilter(filter);
        }
    }

// section Bluetooth Gatt and Notification

	public void writeCharacteristicValue(String address, BluetoothGattCharacteristic characteristic) {
        if(mConnList != null)
        {
            BLEConnection mConn = mConnList.get(address);
            if( mConn != null)
            {
                mConn.writeCharacteristic(characteristic);
            }
        }
    }
    
    public void readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        if(mConnList != null)
        {
            BLEConnection mConn = mConnList.get(address);
            if( mConn != null)
            {
                mConn.readCharacteristic(characteristic);
            }
        }
    }
    
    /**
     * Returns the connection's result, or false when no connection exists for the address.
     */
    public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if(mConnList != null)
        {
            BLEConnection mConn = mConnList.get(address);
            if( mConn != null)
            {
                return mConn.setNotification(characteristic, enabled);

            }
        }

        return false;
    }
    
    /**
     * Any existing connection for the address is removed from the list and replaced by a new one.
     * The device name is recorded in DeviceMap, the address's queue is cleared, and a CONNECT
     * command is queued and triggered. Nothing happens without an adapter or before initialize.
     */
    public void connectToQueue(String address, boolean bAutoReconnect) {
        if(mConnList != null && mBluetoothAdapter != null)
        {
            BLEConnection mConn = mConnList.get(address);
            if( mConn != null) {
                mConnList.remove(address);
            }

            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                gLogger.putt("BLEService:Device not found.  Unable to connect.\n");
                return;
            }

            String sDeviceName = device.getName();
            DeviceMap.put(address, sDeviceName );

            mConn = new BLEConnection(device, this, this, bAutoReconnect);
            boolean bRes = mConnList.add(mConn);

            if(bRes)
            {
                mQueueHandler.clearQueue(address);
                // This call takes no address, so it clears the in-progress flag of the whole
                // handler, not only the flag for this device.
                mQueueHandler.setCommandInProgress(false);

                mQueueHandler.addCommand(address, BLEcmdType.CONNECT, bAutoReconnect);
                triggerNextCommandWpar();
            } else {
                gLogger.putt("BLEService:mConnList.add = false\n");
            }
        }
    }

    /**
     * Disconnects at once, unlike CMD_DISCONNECT, which goes through the queue and checks the
     * state first.
     */
    public void disconnect(String address) {
        if( mConnList != null) {
            BLEConnection pBLEConn = mConnList.get(address);
            if (pBLEConn != null) {
                pBLEConn.disconnect();
            }
        }
    }

    /**
     * Finds the nested R class whose simple name, taken after '$', equals className, then reads
     * the static int field name. For example, ("com.garrobex.blelib", "string",
     * "devices_connected") reads R$string.devices_connected. It returns 0 when the class or field
     * is not found.
     */
    public int getResourseIdByName(String packageName, String className, String name) {
        int id = 0;
        try {
            Class<?>[] classes = Class.forName(packageName+".R").getClasses();
            for (int i =0; i < classes.length; i++) {
                if (Class.forName(packageName+".R").getClasses()[i].getName().split("\\$")[1].equals(className)) {
                    if(Class.forName(packageName+".R").getClasses()[i] != null) {
                        // The object passed to getInt is ignored for a static field. A missing
                        // class is swallowed without a log and the method returns 0.
                        id = Class.forName(packageName + ".R").getClasses()[i].getField(name).getInt(
                                Class.forName(packageName + ".R").getClasses()[i]);
                        gLogger.putt(String.format("+++ getResourseIdByName :%d\n", id));
                    }
                    break;
                }
            }
        }
        catch (ClassNotFoundException e1) {
        } catch (IllegalArgumentException e1) {
            gLogger.putt("getResourseIdByName.IllegalArgumentException: %s\n", e1.getMessage());
        } catch (SecurityException e1) {
            gLogger.putt("getResourseIdByName.SecurityException: %s\n", e1.getMessage());
        } catch (IllegalAccessException e1) {
            gLogger.putt("getResourseIdByName.IllegalAccessException: %s\n", e1.getMessage());
        } catch (NoSuchFieldException e1) {
            gLogger.putt("getResourseIdByName.NoSuchFieldException: %s\n", e1.getMessage());
        }
        return id;
    }

    /**
     * Cancels the notification slot, then builds a connection summary and sends it to the client
     * as MSG_NOTIFICATION_OF_CONNECT. Event -1 only cancels and returns. Events 0 to 6 choose a
     * title; any other value leaves it empty. The title, the count text and the host list only go
     * to the log; the bundle carries info, event_type, the count and the device list.
     */
    public void showNotification(int event_type, String info)
    {
        if( mNM != null) {
            try {
                mNM.cancel(NOTIFY_ID);
            }catch (Exception e)
            {
            }
        }

        if(event_type == -1)
        {
            gLogger.putt(String.format("BLEService:showNotification stopSelf\n"));
            return;
        }

        Context context = this.getApplicationContext();
        int n_count = 0;
        String stitle = "";
        String scount = "";
        String sflag = "";

        switch (event_type)
        {
            case 0:
                stitle = "sioBLE started!";
                break;
            case 1:
                stitle = "sioBLE stopped!";
                break;
            case 2:
                stitle = "sioBLE: connected device";
                break;
            case 3:
                stitle = "sioBLE: disconnected device";
                break;
            case 4:
                stitle = "sioBLE: connection failed";
                break;
            case 5:
                stitle = "sioBLE: connection lost";
                break;
            case 6:
                stitle = "sioBLE: gatt_error";
                break;

        }

        ArrayList<DeviceSerializable> listDeviceSerial = new ArrayList<DeviceSerializable>();

        String shost = "";
        // Counts only devices that are both in DeviceMap and in a connection whose state is 3. For
        // example, two such devices give n_count 2 and shost "[addrA] nameA\n[addrB] nameB".
        for ( String address : DeviceMap.keySet() )
        {
            if( mConnList != null )
            {
                BLEConnection mConn = mConnList.get(address);
                if( mConn != null)
                {
                    if(mConn.getState() == 3)
                    {
                        String sDeviceName = mConn.getName();
                        DeviceSerializable newDevice = new DeviceSerializable(address,sDeviceName);

                        listDeviceSerial.add(newDevice);
                        ++n_count;

                        if(n_count > 1) shost += "\n";
                        shost +=  String.format("[%s] %s", address,sDeviceName);

                    }
                }
            }
        }

        if(context != null) {
            try {
                // If the resource lookup returns 0, getString throws; the exception is swallowed
                // and the string stays empty.
                scount = String.format("%d %s", n_count, context.getString(getResourseIdByName("com.garrobex.blelib", "string", "devices_connected")));
            } catch (Exception e) {
            }
        }

        if(context != null) {
            try {
                if(n_count == 0) {
                    sflag = String.format("sioBLE: %s", context.getString(getResourseIdByName("com.garrobex.blelib", "string", "no_connected_devices")));
                }
                else if (n_count == 1) {
                    sflag = String.format("sioBLE: %s", context.getString(getResourseIdByName("com.garrobex.blelib", "string", "one_connected_device")));
                }
                else if (n_count > 1) {
                    sflag = String.format("sioBLE: %d %s", n_count, context.getString(getResourseIdByName("com.garrobex.blelib", "string", "connected_devices")));
                }
            } catch (Exception e) {}
        }
        else
        {
            // Literal English text stands in when there is no application context to read
            // resources from.
            if(n_count == 0) {
                sflag = String.format("sioBLE: no connected device");
            }
            else if (n_count == 1) {
                sflag = String.format("sioBLE: 1 connected device");
            }
            else if (n_count > 1) {
                sflag = String.format("sioBLE: %d connected devices", n_count);
            }
        }

        gLogger.putt(String.format("BLEService.showNotification:%s (%s)\n%s\n",stitle, sflag, shost));

        Message msg = Message.obtain(null, MSG_NOTIFICATION_OF_CONNECT);
        Bundle b = new Bundle();
        b.putString("address", info);
        b.putInt("status", event_type);
        // The key is spelled "cound_device" as written, and clients must read that exact key.
        b.putInt("cound_device", n_count);
        b.putSerializable("devices",listDeviceSerial);
        msg.setData(b);
        SendMessToClient(msg);
    }


    /**
     * Asks the queue for finished or next commands and reports each non-null one to the client. It
     * keeps looping while the status is above 0 and stops on null or on a status of 0 or below.
     * For example, statuses 2 then 0 send two results and end with n = 2. It runs after an
     * operation completes or times out.
     */
    void processNextCommandWpar() {
        boolean bprocFlag = false;
        int n = 0;
        gLogger.putt("BLEService:process NextCommandWpar - Start. \n");

        do{
            ++n;
            BLECommand cmd = mQueueHandler.processNextCommand();
            if(cmd!= null)
            {
                gLogger.putt("BLEService:process NextCommandWpar.cmd.status=%d\n", cmd.getStatus());

                SendCommandResult(cmd);
                bprocFlag = (cmd.getStatus() > 0);
            }else
            {
                bprocFlag = false;

                if( mQueueHandler.isCommandInProgress())
                {
                    gLogger.putt("BLEService:processNextCommandWpar.cmd=null. InProgress\n");
                }
            }
        }while(bprocFlag);
        gLogger.putt("BLEService:process NextCommandWpar - End [cnt: %d]. \n", n);
    }

    /**
     * Used right after a command is queued. It works like processNextCommandWpar but starts work
     * through triggerNextCommand. A positive status loops again, while a null command or a status
     * of 0 or below ends the loop.
     */
    void triggerNextCommandWpar() {
        gLogger.putt("BLEService:triggerNextCommandWpar - Start. \n");
        while(true)
        {
            BLECommand cmd = mQueueHandler.triggerNextCommand();
            if(cmd != null) {
                gLogger.putt("BLEService:triggerNextCommandWpar. cmd.status=%d\n", cmd.getStatus());

                int status = cmd.getStatus();

                // status 8 is reported only on the second retry
                if (status == 8) {
                    // For example, status 8 with mRetryCount at 1 sends no result, but because 8
                    // is positive the loop still continues.
                    if (BLEQueueHandler.mRetryCount == 2) {
                        SendCommandResult(cmd);
                    }
                } else {
                    SendCommandResult(cmd);
                }

                if(status > 0) {
                    continue;
                }
                break;
            }else
            {
                gLogger.putt("BLEService:triggerNextCommandWpar. cmd=null\n");

                if( mQueueHandler.isCommandInProgress())
                {
                    gLogger.putt("BLEService:triggerNextCommandWpar.cmd=null InProgress\n");
                }
                break;
            }
        }

        gLogger.putt("BLEService:triggerNextCommandWpar - End. \n");
    }

    //	------------ section IBleCallback ScanDevice -------------
    @Override
    public void onSFoundBLEDevice(final BluetoothDevice device, final int rssi) {
        // Every scan hit runs one reconnect attempt over the whole DeviceMap; the found device's
        // address is only logged.
        FindAndTryToConnect(device.getAddress());
    }

    /**
     * Scan results delivered this way, scan completion and scan errors are all ignored.
     */
    @Override
    public void onSFoundBLEDevice(final ScanResult pScanResult) {

    }

    @Override
    public void onSFinishedScann() {

    }


    @Override
    public void onSError(final int ecode, final String emsg) {

    }

    //	------------ section Gatt Connection -------------

    @Override
    public void OnBleOperationTimeout(String address)
    {
        gLogger.putt("BLEService:OnBleOperationTimeout: %s\n", address);

        // Lets the queue move on after the connection reports that an operation timed out.
        processNextCommandWpar();
    }

    @Override
    public void OnBleConnectionStatus(final String address, final String status_name, final int newStatus)
    {
        Log.d(TAG, "OnBleConnectionStatus: addr: " + address + "  status:[" + newStatus +"] name: "+ status_name);
        gLogger.putt("BLEService:OnBleConnectionStatus: %s\n", ConstBleLib.getStateString(newStatus));

        // Forwarded as MSG_ACTION_STATE, with the status name as info and the new state as status.
        SendMessageToLibHandlerFromConnection(address, "com.garrobex.ACTION_GATT_STATE", status_name, newStatus, null);
    }

    @Override
    public void OnBLEData(String address, String action, String info, int stat, byte[] data)
    {
        gLogger.putt("BLEService.OnBLEData:[%s] Action:%s:  %s\n", address, action, info);

        if ("com.garrobex.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
	        gLogger.putt("BLEService:ACTION_GATT_CONNECTED\n");
            // Commands queued while the connection was forming, such as the CONNECT from
            // connectToQueue, continue once the link is up.
            processNextCommandWpar();

            CheckTimerReconnect();
            showNotification(2, address);
        } else if (
            "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action) ||
            "com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action) ||
            "com.garrobex.bluetooth.le.ACTION_GATT_FAIL".equals(action) ||
            "com.garrobex.bluetooth.le.ACTION_GATT_LOST".equals(action))
        {
            // clear the queue
            mQueueHandler.clearQueue(address);
            // The queue is cleared before processNextCommandWpar, so commands still waiting for
            // this address are dropped rather than sent to a link that is down.
            CheckTimerReconnect();

            if("com.garrobex.bluetooth.le.ACTION_GATT_LOST".equals(action))
            {
	            gLogger.putt("BLEService:ACTION_GATT_LOST\n");
                showNotification(5, address);
            }

            if("com.garrobex.bluetooth.le.ACTION_GATT_FAIL".equals(action))
            {
	            gLogger.putt("BLEService:ACTION_GATT_FAIL\n");
                showNotification(4, address);
            } else if ("com.garrobex.bluetooth.le.ACTION_GATT_ERROR".equals(action))
            {
	            gLogger.putt("BLEService:ACTION_GATT_ERROR\n");
                showNotification(6, address);
            }else {
	            gLogger.putt("BLEService:ACTION_GATT_DISCONNECTED\n");
                showNotification(3, address);
            }

            processNextCommandWpar();

        } else if ("com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING".equals(action))
        {
            gLogger.putt("BLEService:ACTION_GATT_CONNECTING\n");
        } else if ("com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
        {
	        gLogger.putt("BLEService:ACTION_GATT_SERVICES_DISCOVERED\n");

            // The client receives MSG_ON_READ_CHARACTERISTICS even when the list is null, and
            // then, through the forwarding below, a second MSG_ACTION_GATT_SERVICES_DISCOVERED
            // message.
            ArrayList<ServiceCharacteristic> stringList = null;
            BLEConnection mConn = null;

            if(mConnList != null)
            {
                mConn = mConnList.get(address);
                if(mConn != null) {
                    BluetoothGatt bgatt = mConn.getGatt();
                    stringList = mConn.getServiceCharacteristics(bgatt);
                    // The GATT object obtained above is handed back through BLEConnection.release
                    // once the list has been built.
                    BLEConnection.release(bgatt);

                    if (stringList != null) {
                        gLogger.putt("BLEService:getServices : %d\n", stringList.size());
                    } else {
                        gLogger.putt("BLEService:getServices : NULL\n");
                    }
                }
            }

            Message msg = Message.obtain(null,
                    MSG_ON_READ_CHARACTERISTICS);
            Bundle b = new Bundle();
            b.putString("address", address);
            b.putSerializable("CharacteristicsList", stringList);
            msg.setData(b);

            SendMessToClient(msg);

        } else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ".equals(action))
        {
            gLogger.putt("BLEService:DATA_AVAILABLE_READ\n");

            // Each completion event starts the next queued command only when the connection has no
            // operations still pending.
            if(!isOperationComplete(address))
            {
                processNextCommandWpar();
            }
        } else if ("com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED".equals(action))
        {
            if(!isOperationComplete(address))
            {
                processNextCommandWpar();
            }
        } else if ("com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE".equals(action))
        {
            gLogger.putt("BLEService:WRITE CHARACTERISTIC END. status: %s, L=%d\n", stat, data.length);

            if(!isOperationComplete(address))
            {
                processNextCommandWpar();
            }
        } else if ("com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE".equals(action))
        {

            gLogger.putt("BLEService:WRITE DESCRIPTION END. action: %s\n", action);

            if(!isOperationComplete(address))
            {
                processNextCommandWpar();
            }
        }

        // send it to the app
        SendMessageToLibHandlerFromConnection(address, action, info, stat, data);

    }

	//	------------ section Service incoming data -------------

    public void IncomingProc(final Message msg){
    	Bundle bundle = msg.getData();
	    String sDeviceAddr = "null";

		if (bundle != null) {
            sDeviceAddr = bundle.getString("DeviceAddress", "null");
        }
        gLogger.putt("BLEService:handleMessage [addr=%s] [cmd=%d]: %s\n", sDeviceAddr, msg.what, STRING_SERVICE_CMD[msg.what]);

        switch (msg.what) {
            case CMD_REGISTER_CLIENT:

                Log.d(TAG, "IncomingProc.CMD_REGISTER_CLIENT: " + mClients.size());
                // Any earlier clients are dropped, so only the newest replyTo stays registered.
                // The acknowledgement goes to the interface sink, not to replyTo.
                if(mClients.size() > 0) {
                    gLogger.putt("BLEService:CMD_REGISTER_CLIENT. size=%d\n", mClients.size());
                    mClients.remove(msg.replyTo);
                    mClients.clear();
                }
			    mClients.add(msg.replyTo);

                gLogger.putt("BLEService:handleMessage CMD_REGISTER_CLIENT: %d\n", mClients.size());

                SendMessToClient(Message.obtain(null, CMD_REGISTER_CLIENT));
                break;

            case CMD_UNREGISTER_CLIENT:
                Log.d(TAG, "CMD_UNREGISTER_CLIENT");
                // The acknowledgement is sent even if replyTo was never registered.
                mClients.remove(msg.replyTo);

                gLogger.putt("BLEService:handleMessage CMD_UNREGISTER_CLIENT: %d\n", mClients.size());

                SendMessToClient(Message.obtain(null, CMD_UNREGISTER_CLIENT));
                break;

            case CMD_CONNECT:
                if (bundle != null)	{
                    String address = bundle.getString("DeviceAddress");
                    // A missing "autoReconnect" key reads as false.
                    boolean bAutoReconnect = bundle.getBoolean("autoReconnect");
                    Log.d(TAG, "IncomingProc.CMD_CONNECT. Address:" + address + "  autoReconnect:" + bAutoReconnect);

                    connectToQueue( address, bAutoReconnect );
                }
                break;

            case CMD_DISCONNECT:
                if (bundle != null) {

                    String sDeviceAddress = bundle.getString("DeviceAddress");
                    Log.d(TAG, "IncomingProc.CMD_DISCONNECT. Address: " + sDeviceAddress);

                    // The "disableTxNotification" flag becomes the boolean argument of the queued
                    // DISCONNECT command.
                    boolean bUnbond = bundle.getBoolean("disableTxNotification");
                    BLEConnection mConnection = null;
                    if(mConnList != null) {
                        mConnection = mConnList.get(sDeviceAddress);

                        if(mConnection != null) {
                            int state = mConnection.getState();
                            // A DISCONNECT is queued only when the connection is in state 2 or 3;
                            // in any other state the request is just logged.
                            if (state == 2 || state == 3) {
                                mQueueHandler.addCommand(sDeviceAddress, BLEcmdType.DISCONNECT, bUnbond);
                                triggerNextCommandWpar();
                            } else {
                                gLogger.putt("BLEService:CMD_DISCONNECT not connected");
                            }
                        }else
                        {
                            gLogger.putt("BLEService:CMD_DISCONNECT mConn=null\n");
                        }
                    }else
                    {
                        gLogger.putt("BLEService:CMD_DISCONNECT mConnList=null\n");
                    }
                    // drop anyway
                    DeviceMap.remove(sDeviceAddress);
                }else
                {
                    gLogger.putt("BLEService:CMD_DISCONNECT bundle=null\n");
                }
                break;

            case CMD_SET_NOTIFY:
                if (bundle != null) {

                    String sDeviceAddress = bundle.getString("DeviceAddress");
                    String service = bundle.getString("Service");
                    String pCharacteristicsUUID = bundle.getString("Characteristic");
                    boolean b = bundle.getBoolean("bEnable");
                    gLogger.putt("BLEService:handleMessage CMD_SET_NOTIFY: [%B] %s\n", b, BLEGattAttributes.lookup(pCharacteristicsUUID,pCharacteristicsUUID));

                    // The command is always queued. It starts right away only when nothing is
                    // pending; otherwise the next completion event in OnBLEData picks it up.
                    mQueueHandler.addCommand(sDeviceAddress, BLEcmdType.NOTIFY,
                            service, pCharacteristicsUUID, b);

                    if(!isOperationComplete(sDeviceAddress))
                    {
                        triggerNextCommandWpar();
                    }
                    else
                    {
                        gLogger.putt("BLEService:CMD_SET_NOTIFY - waiting ***** (%s)\n", sDeviceAddress);
                    }
                }
                break;

            case CMD_READ_CHARACTERISTIC:
                if (bundle != null) {

                    String sDeviceAddress = bundle.getString("DeviceAddress");
                    String pCharacteristicsUUID = bundle.getString("Characteristic");
                    String service = bundle.getString("Service");

                    mQueueHandler.addCommand(sDeviceAddress, BLEcmdType.READ,
                            service, pCharacteristicsUUID, "");

                    if(!isOperationComplete(sDeviceAddress))
                    {
                        triggerNextCommandWpar();
                    }else
                    {
                        gLogger.putt("BLEService:CMD_READ_CHARACTERISTIC - waiting ***** (%s)\n", sDeviceAddress);
                    }
                }
                break;

            case CMD_WRITE_DATA_STRING:  // Write: send to bluetooth device
                if (bundle != null) {

                    String sAddress = bundle.getString("DeviceAddress");
                    String pCharacteristics = bundle.getString("Characteristic");
                    String service = bundle.getString("Service");
                    String pData = bundle.getString("data");
                    mQueueHandler.addCommand(sAddress, BLEcmdType.WRITE_STRING,
                            service, pCharacteristics, pData);

                    if(!isOperationComplete(sAddress))
                    {
                        triggerNextCommandWpar();
                    }else
                    {
                        gLogger.putt("BLEService:CMD_WRITE_DATA_STRING - waiting ***** (%s)\n", sAddress);
                    }
                }
                break;


            case CMD_WRITE_DATA_BINARY:  // Write: send to bluetooth device
                if (bundle != null) {

                    String sDeviceAddress = bundle.getString("DeviceAddress");
                    String service = bundle.getString("Service");
                    String pCharacteristicsUUID = bundle.getString("Characteristic");
                    byte[] pData = bundle.getByteArray("data");

                    mQueueHandler.addCommand(sDeviceAddress, BLEcmdType.WRITE_BYTES,
                            service, pCharacteristicsUUID, ByteBuffer.wrap(pData));

                    if(!isOperationComplete(sDeviceAddress))
                    {
                        triggerNextCommandWpar();
                    }else
                    {
                        gLogger.putt("BLEService:CMD_WRITE_DATA_BINARY - waiting ***** (%s)\n", sDeviceAddress);
                    }
                }
                break;

            case CMD_LOGGING:
                if (bundle != null) {

                    boolean isEnabled = bundle.getBoolean("enable");
                    String sFileName = bundle.getString("filename");

                    gLogger.putt("BLEService:Logging: %B (%s)\n", isEnabled, sFileName );

                    // The loop runs once. Enabling closes any open file and reopens sFileName;
                    // disabling only closes a file that is open.
                    do {
                        if (isEnabled) {
                            gLogger.close();

                            boolean isOpen = gLogger.open(sFileName,true);
                            gLogger.putt("LIBHandler:gLogger.isOpened() result=%B\n", isOpen);
                        }
                        else {
                            if (gLogger.isOpened())
                                gLogger.close();
                        }

                    } while (false);

                    gLogger.putt("BLEService:Logging1: %B (%s)\n", isEnabled, sFileName );
                }
                break;


            case CMD_STOP_SERVICE:
                gLogger.putt("BLEService:MSG_STOP_SERVICE.stopSelf\n");
                // The acknowledgement goes out before releaseResource, which closes connections
                // and already calls stopSelf. showNotification(-1) then only cancels the
                // notification slot again.
                SendMessToClient(Message.obtain(null, CMD_STOP_SERVICE));
                releaseResource();
                showNotification(-1, "");
                stopSelf();
                break;

            case CMD_AUTO_RECONNECT:
                if(bundle != null)
                {
                    String sAddress = bundle.getString("DeviceAddress");
                    boolean enable = bundle.getBoolean("autoReconnect");
                    // The address may be "all" to change every connection.
                    setAutoConnect(sAddress, enable);
                }
                break;

            case CMD_WRITE_TIMEOUT:
            {
                if(bundle != null && mQueueHandler != null) {
                    String sAddress = bundle.getString("DeviceAddress");
                    long timeout = bundle.getLong("WriteTimeout");

                   // The timeout is stored per address and is applied by the queue handler.
                   mQueueHandler.setWriteTimeout(sAddress, timeout);
                }
            }
            break;
            // Any other command code is ignored after the log line.
            default:
                break;
        }
	} 

}
