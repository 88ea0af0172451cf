/*
 * Runs an Android bound service that keeps a SearchableList of BtDevice entries keyed by address,
 * turns client command messages into connect, disconnect and scanner operations, and relays
 * transport and scanner events back to one client sink. Client commands enter through IncomingProc
 * or IncomingProcLoc. Transport threads (BluetoothThread, SioUSB and the SdmSingleton opener)
 * report status and raw bytes to mHandler. A status of 3 builds a ScannerHandler plus a parsing
 * thread for the device, and states 0 and 4 tear them down. Everything outbound goes through
 * sendDataToClients to mDHInterface, so SetContext and SetDeviceHandlerInterface must be called
 * before connecting; otherwise context-dependent calls get null and client messages are dropped.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.scanners.ScannerCallbacks;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.sioutils.RS4ContactlessConfig;

import java.util.Arrays;

/**
 * Implements ParseThread.IPacketListener because processConnected passes this service to
 * device.startParsingThread, so each parsing thread hands its parsed packets back through
 * sendDataToClients(ByteArrayBuffer, String).
 */
public class BluetoothService extends Service implements ParseThread.IPacketListener
{
    /**
     * Stays null until startService runs from onCreate, and releaseResources sets it back to null.
     * WaitConnectionStatus and processConnected use it only to look up a remote device's name by
     * its address.
     */
    private BluetoothAdapter m_BtAdapter          = null;
    /**
     * Registry of every device the service knows, searched by address string; get returns null for
     * unknown addresses, which makes most commands silent no-ops. Entries are added by connect
     * commands (102) or by WaitConnection under the literal key "wait_connection", and removed
     * only by processNone or releaseResources.
     */
    SearchableList<BtDevice> ListDevices    = new SearchableList<>();
    /**
     * A single callback object shared by every ScannerHandler created in processConnected, so
     * scanner events from all devices funnel into ScannerLibCallbacks.SendMessage.
     */
    ScannerLibCallbacks scannerCallbacks    = new ScannerLibCallbacks();
    /**
     * The same binder instance is returned from every onBind call.
     */
    BTServiceBinder binder                  = new BTServiceBinder();
    /**
     * Passed to every BluetoothThread, to SioUSB and to the SdmSingleton USB opener, so their
     * status (113) and data (112) messages land in IncomingHandler.handleMessage. The no-argument
     * Handler constructor binds it to the looper of the thread that builds the service.
     */
    final Handler mHandler                  = new IncomingHandler();
    /**
     * Null until SetContext is called. ScannerHandler construction, SioUSB.getInstance in the USB
     * connect/disconnect paths, and the local broadcast in SendMessage case 163 all read it.
     */
    Context mContext = null;
    // <editor-fold default state="collapsed" desc="IncomingHandler">
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The defaults matter: with no "address" key the empty string makes the status branch
            // skip the message, and a missing "wait_connection" flag means normal status handling.
            Bundle b = null;
            int iState = 0;
            String strAddress = "";
            boolean bWaitConn = false;

            // Message.getData creates an empty Bundle when none was set, so absent keys fall back
            // to the defaults passed to getString and getBoolean.
            b = msg.getData();
            if (b != null)
            {
                strAddress = b.getString("address", "");
                bWaitConn  = b.getBoolean("wait_connection", false);
            }

            switch(msg.what)
            {
                // Answers a register request by echoing code 100 to the client sink with no
                // address or arguments.
                case 100:
                    SdmHandler.gLogger.putt("BluetoothService.IncomingHandler.handleMessage: MSG_REGISTER_CLIENT\n");
                    sendDataToClients(100, "", -1, -1, null, null);
                    break;
                case 101:
                    SdmHandler.gLogger.putt("BluetoothService.handleMessage: MSG_UNREGISTER_CLIENT\n");
                    break;
                // Status messages carry the new state in arg1. The wait_connection flag sends them
                // to WaitConnectionStatus, which notifies clients itself with code 1113. Otherwise
                // the status is applied only when the address is non-empty.
                case 113:
                    iState = msg.arg1;
                    if (bWaitConn)
                    {
                        if (SdmHandler.gLogger != null)
                            SdmHandler.gLogger.putt("BluetoothService.IncomingHandler.MSG_CONNECTION_STATUS.bWaitConn. Address=%s\n", strAddress );
                        WaitConnectionStatus( iState, strAddress );
                    }
                    else
                    {
                        if (strAddress.length() > 0)
                        {
                            if (SdmHandler.gLogger != null)
                                SdmHandler.gLogger.putt("BluetoothService.IncomingHandler.MSG_CONNECTION_STATUS [%s] State=%s\n", strAddress, BluetoothThread.getStateName(iState) );
                            processConnectionStatus(iState, strAddress);
                            // Clients are told after processConnectionStatus has run. When the
                            // state is 3, this means the scanner exists and its packet flags (154)
                            // were already sent before the 113 message goes out.
                            sendDataToClients(113, strAddress, iState, -1, null, null);
                        }
                    }
                    break;
                // Raw bytes from a transport thread: arg1 is the count of valid bytes in "data",
                // so only that prefix is copied. For example, a 1024-byte read buffer with arg1 =
                // 12 becomes a 12-byte ByteArrayBuffer that is handed to processData.
                case 112:
                    if (b != null)
                    {
                        final byte[] data = b.getByteArray("data");

                        if (strAddress != null)
                        {
                            final ByteArrayBuffer baf = new ByteArrayBuffer(0);
                            baf.append(data, 0, msg.arg1);
                            processData(strAddress, baf);
                        }
                    }
                    break;
                // Any other code is passed to the base Handler, which does nothing with it.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    // </editor-fold>

    private void WaitConnection(boolean bStart)
    {
        SdmHandler.gLogger.putt("BluetoothService.WaitConnection. bStart\n", bStart );
        BtDevice device = null;
        if (bStart)
        {
            device = ListDevices.get("wait_connection");
            if (device == null)
            {
                SdmHandler.gLogger.putt("BluetoothService: Create BtDevice\n");
                // The constructor arguments follow the order used in IncomingProcLoc case 102:
                // address, name, BLE name, device type, service type. Type 1 places the
                // placeholder on the BluetoothThread paths in disconnectFrom and sendTo.
                device = new BtDevice("wait_connection", "wait_connection", "", 1, -1);
                ListDevices.add(device);
                // Built with mHandler so its status messages reach IncomingHandler; those flagged
                // wait_connection are routed to WaitConnectionStatus.
                final BluetoothThread m_BluetoothThread = new BluetoothThread(mHandler, "wait_connection", SdmHandler.gLogger);
                m_BluetoothThread.logDebug(ConstantsSdm.bLogging, ConstantsSdm.LOG_FULLPATH);
                device.setBtService(m_BluetoothThread);
                device.getBtService().start();
            }
            else SdmHandler.gLogger.putt("BluetoothService.WaitConnection: not null\n");
        }
        else processNone("wait_connection");

    }

    /**
     * Handles status for the waiting placeholder. On state 3 it asks the adapter for the remote
     * device at the reported address and copies that device's name, the real address and the state
     * into the placeholder. The address is written before processConnectionStatus runs its lookup
     * by that same address. Clients always get code 1113 with the name in "string", which is empty
     * for any state other than 3.
     */
    void WaitConnectionStatus(int iState, String address)
    {
        SdmHandler.gLogger.putt("BluetoothService.WaitConnectionStatus: Address=%s State=%s\n", address, SioDevice.getStateString(iState));
        BtDevice device;
        BluetoothDevice remoteDevice;
        String strName;
        // Short-circuit order matters: the placeholder lookup and getRemoteDevice run only when
        // the state is 3. Android's getRemoteDevice throws IllegalArgumentException for a
        // malformed hardware address.
        if (iState == 3
                && (device = ListDevices.get("wait_connection")) != null
                && (remoteDevice = m_BtAdapter.getRemoteDevice(address)) != null)
        {
            strName = remoteDevice.getName();
            device.setName(strName);
            SdmHandler.gLogger.putt("BluetoothService.WaitConnectionStatus.Updated: Address=%s Name=%s\n", address, strName);
            device.setAddress(address);
            device.setDeviceState(iState);
        }
        else strName = "";

        sendDataToClients(1113, address, iState, -1, strName, null);
        processConnectionStatus(iState, address);
    }

    /**
     * Stops any existing BluetoothThread before replacing it, so two threads never drive the same
     * device at once. The new thread is stored on the device before connect is called, which lets
     * disconnectFrom and sendTo find it right away. Unknown addresses are ignored.
     */
    private void connectTo(String address)
    {
        SdmHandler.gLogger.putt("BluetoothService.connectTo: %s\n", address);

        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            final BluetoothThread oldThread = device.getBtService();
            if (oldThread != null) oldThread.stop();
            final BluetoothThread m_BluetoothThread = new BluetoothThread(mHandler, address, SdmHandler.gLogger);
            m_BluetoothThread.logDebug(ConstantsSdm.bLogging, ConstantsSdm.LOG_FULLPATH);
            device.setBtService(m_BluetoothThread);
            device.getBtService().connect(device.getAddress(), true);
        }
    }

    /**
     * Hands the address straight to the SioLLRP singleton. No BtDevice lookup is done here; the
     * entry was already added by case 102.
     */
    private void connectToLLRPDevice(String address)
    {
        SdmHandler.gLogger.putt("BluetoothService.connectToLLRPDevice: %s\n", address);
        SioLLRP.getInstance().connectLLRP(address);
    }

    /**
     * Offers the device first to SdmSingleton's USB opener. Only when that returns false does
     * SioUSB connect it. Both paths get mHandler, the BLE name, the address and the name, so
     * status and data from either come back through IncomingHandler.
     */
    private void connectToUSBDevice(String address)
    {
        SdmHandler.gLogger.putt("BluetoothService.connectToUSBDevice: %s\n", address);
        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            final SdmSingleton daoSdm = SdmSingleton.getInstance();
            if (!daoSdm.openTrimbleUsbEM(mHandler, device.getBleName(), device.getAddress(), device.getName()))
                SioUSB.getInstance(mContext).connect(mHandler, device.getBleName(), device.getAddress(), device.getName());
        }
    }

    /**
     * Asks the device's BluetoothThread to disconnect when one exists. Cleanup of the scanner and
     * list entry is left to processConnectionStatus when a later status message arrives. Unknown
     * addresses are ignored.
     */
    private void disconnectFrom(String address)
    {
        SdmHandler.gLogger.putt("BluetoothService.disconnectFrom: %s\n", address);
        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            if (device.getAddress().length() >= 0 )
            {
                final BluetoothThread m_BluetoothThread = device.getBtService();
                if (m_BluetoothThread !=null) m_BluetoothThread.disconnect();
            }
            else SdmHandler.gLogger.putt("can't disconnect because it is already disconnected\n");
        }
    }

    /**
     * Logs the request and takes no other action.
     */
    private void disconnectFromLLRP(String address)
    {
        SdmHandler.gLogger.putt("BluetoothService.disconnectFromLLRP: %s\n", address);
    }

    /**
     * Sends the disconnect through SioUSB, keyed by the device's BLE name and address, with
     * mHandler for any reply.
     */
    private void disconnectFromUSB(String address)
    {
        SdmHandler.gLogger.putt("BluetoothService.disconnectFromUSB: %s\n", address);
        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            if (device.getAddress().length() >= 0 )
            {
                SioUSB.getInstance(mContext).disconnect(mHandler, device.getBleName(), device.getAddress());
            }
            else SdmHandler.gLogger.putt("can't disconnect because it is already disconnected\n");
        }
    }

    /**
     * Builds a ScannerHandler for a device that just reached state 3. Type 1 passes -1 as the last
     * constructor argument; every other type passes getServiceType. The scanner is stored on the
     * device and a parsing thread is started with this service as the packet listener, then
     * clients receive the packet framing bytes. Empty addresses or unknown devices do nothing.
     */
    private void processConnected(String address)
    {
        BtDevice device = ListDevices.get(address);
        if (device != null && address != null && address.length() > 0)
        {
            int iDeviceType = device.getDeviceType();
            ScannerHandler scanner = null;

            SdmHandler.gLogger.putt("BluetoothService.processConnected Address:%s DeviceType=%d\n", address, iDeviceType);
            SdmHandler.gLogger.putt("BluetoothService.Param ScannerHandler\nAddd=%s\nName=%s\nBleName=%s\nDeviceType=%d\nEnableLogging=%B\nPath=%s\n",
                                    address,
                                    device.getName(),
                                    device.getBleName(),
                                    iDeviceType,
                                    ConstantsSdm.bLogging,
                                    ConstantsSdm.LOG_FULLPATH);

            if (iDeviceType == 1)
            {
                // A type-1 device created without a "name" key gets its name from the adapter
                // here. Storing it on the device means later rebuilds (case 160) and reconnects
                // reuse it.
                String strBtName = device.getName();
                if (strBtName == null || strBtName.length() == 0)
                {
                    final BluetoothDevice dev = m_BtAdapter.getRemoteDevice(address);
                    strBtName = dev.getName();
                    device.setName(strBtName);
                }

                SdmHandler.gLogger.putt("BluetoothService.new ScannerHandler SPP 1\n");
                scanner  = new ScannerHandler(address, strBtName, device.getBleName(), scannerCallbacks, iDeviceType, SdmHandler.gLogger, mContext, -1);
                SdmHandler.gLogger.putt("BluetoothService.new ScannerHandler SPP 2\n");
            }
            else
            {
                SdmHandler.gLogger.putt("BluetoothService.new ScannerHandler BLE\\USB 1\n");
                scanner = new ScannerHandler(address, device.getName(), device.getBleName(), scannerCallbacks, iDeviceType, SdmHandler.gLogger, mContext, device.getServiceType());
                SdmHandler.gLogger.putt("BluetoothService.new ScannerHandler BLE\\USB 2\n");
            }
            // Logging is configured before the scanner is published on the device. setScanner must
            // come before SendPacketFlagsToClient, which reads the scanner back from the device
            // and would send nothing otherwise.
            scanner.Logging(ConstantsSdm.bLogging, ConstantsSdm.LOG_FULLPATH);
            device.setScanner(scanner);
            device.startParsingThread(scanner, this);
            SendPacketFlagsToClient(address);
        }
    }



    /**
     * Records the new state on the device first, because processData and
     * ScannerLibCallbacks.SendMessage use that stored state (3) to decide whether to pass data
     * along. States 0 and 4 trigger teardown, 3 triggers setup, and any other value is only
     * stored. A status for an address not in ListDevices changes nothing here.
     */
    private void processConnectionStatus(int iStatus, String address)
    {
        LoggerSinglton.getInstance().putt("BluetoothService.processConnectionStatus Address:%s iStatus=%d\n", address, iStatus);
        int iStateNew = 0;

        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            device.setDeviceState(iStatus);

            iStateNew = iStatus;

            switch (iStateNew)
            {
                case 0:
                    processNone(address);
                    break;
                case 3:
                    processConnected(address);
                    break;
                case 4:
                    processNone(address);
                    break;
            }

            // The local device reference stays valid even after processNone removed it from
            // ListDevices, so whatever scanner it still returns is told about the status as well.
            final ScannerHandler scanner = device.getScanner();
            if (scanner != null)
            {
                scanner.notifyConnection(iStatus);
            }
        }
    }



    /**
     * Forwards bytes to the device's parsing thread only when its stored state is 3. An unknown
     * device reads as state 0, so its data is logged and dropped. For example, bytes that arrive
     * before the 113 status with state 3 is processed are discarded. dev_name tells the parser
     * which BLE characteristic sent the data.
     */
    private void processData(String addr, String dev_name, ByteArrayBuffer buff)
    {
        boolean bConnected = false;
        int iState = 0;
        BtDevice device = ListDevices.get(addr);
        if (device != null) iState = device.getDeviceState();
        bConnected = ( iState == 3 );

        if (bConnected)
        {
            if (device != null)
            {
                final ParseThread pt = device.getParsingThread();
                if (pt != null) pt.putData(dev_name, buff);
            }
        }
        else SdmHandler.gLogger.putt("BluetoothService.processData. Device [%s] is not connected yet!!!!!!!!!!!!!\n", addr);
    }

    /**
     * Used for the serial byte stream from IncomingHandler, where there is no characteristic, so
     * an empty source name is passed.
     */
    private void processData(String addr, ByteArrayBuffer buff)
    {
        processData(addr, "", buff);
    }

    /**
     * Tears down one device: stops its parser, releases its scanner, then removes it from
     * ListDevices. Calling it again for the same address finds nothing and does nothing.
     */
    private void processNone(String address)
    {
        SdmHandler.gLogger.putt("BluetoothService.processNone Address:%s\n", address);
        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            device.stopParsingThread();

            final ScannerHandler scanner = device.getScanner();
            if (scanner != null)
            {
                scanner.releaseResource();
            }
            ListDevices.remove(address);
        }
    }

    /**
     * Shuts down every device in the order scanner notice, transport disconnect, parser stop,
     * scanner release. disconnectFrom runs for every device but acts only where a BluetoothThread
     * exists, and type 4 also gets a USB disconnect. Clearing after the loop keeps the list
     * unchanged while it is iterated.
     */
    private void releaseResources()
    {
        SdmHandler.gLogger.putt("BluetoothService.releaseResources\n");

        for(BtDevice device: ListDevices)
        {
            final ScannerHandler scanner = device.getScanner();
            if (scanner != null) scanner.startDisconnect();
            disconnectFrom(device.getAddress());
            if (device.getDeviceType() == 4) disconnectFromUSB(device.getAddress());
            device.stopParsingThread();
            if (scanner != null) scanner.releaseResource();
        }

        ListDevices.clear();
        m_BtAdapter = null;
    }

    /**
     * Sends code 41 with the scanner's batch barcodes under "scans" and both args set to 0.
     * Nothing is sent when the device or its scanner is missing.
     */
    private void sendBatchToClients(String address)
    {
        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            final ScannerHandler scanner = device.getScanner();
            if (scanner != null)
            {
                Bundle b = new Bundle();
                b.putStringArrayList("scans", scanner.getBatchBarcodes());
                sendDataToClients(41, address, 0, 0, null, b);
            }
        }
    }

    /**
     * Routes outbound bytes by transport. Addresses accepted by SdmSingleton.isTrimbleDevice go to
     * the client as code 184 regardless of type. Type 2 goes to the client as code 143 with the
     * delay in arg1. Type 4 is written through SioUSB by BLE name. Type 5 is not written. Any
     * other type uses the device's BluetoothThread, but only when that thread reports state 3.
     */
    private void sendTo(String address, int iParam, byte[] data)
    {
        // The -1 length only marks a null array in the log line.
        int iLen = (data != null ? data.length : -1);
        SdmHandler.gLogger.putt("BluetoothService.sendTo: %s  iParam=%d Len=%d\n", address, iParam, iLen);
        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            final SdmSingleton daoSdm = SdmSingleton.getInstance();
            if (daoSdm.isTrimbleDevice(address))
            {
                Bundle b = new Bundle();
                b.putByteArray("data", data);
                sendDataToClients(184, address, iParam, -1, null, b);
            }
            else if (device.getDeviceType() == 2)
            {
                final Bundle b = new Bundle();
                b.putByteArray("data", data);
                sendDataToClients(143, address, iParam, -1, null, b);
            }
            else if (device.getDeviceType() == 4)
            {
                final Bundle b = new Bundle();
                b.putByteArray("data", data);
                final SioUSB sioUSB = SioUSB.getInstance(this);
                sioUSB.write(device.getBleName(), data);
            }
            else if (device.getDeviceType() == 5)
            {
                final Bundle b = new Bundle();
                b.putByteArray("data", data);
            }
            else
            {
                final BluetoothThread m_BluetoothThread = device.getBtService();
                // A positive iParam sends one byte at a time with a wait of iParam milliseconds
                // after each, holding up the caller. For example, 5 bytes with iParam = 20 takes
                // at least 100 ms. wait() needs this service's monitor, hence the synchronized
                // block. An interrupt ends the loop, so the remaining bytes are not sent.
                if (m_BluetoothThread != null && m_BluetoothThread.getState() == 3)
                {
                    //send char by char
                    if (iParam > 0)
                    {
                        try
                        {
                            for (int z = 0; z < data.length; z++)
                            {
                                m_BluetoothThread.write(data[z]);
                                synchronized (this) { wait(iParam); }
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else m_BluetoothThread.write(data);
                }
            }
        }
    }

    /**
     * Reports the scanner's start byte and action byte to clients as code 154 so they can frame
     * packets. It runs after each scanner build and on request code 153, and sends nothing until
     * the device has a scanner.
     */
    void SendPacketFlagsToClient(String address)
    {
        SdmHandler.gLogger.putt("BluetoothService:SendPacketFlagsToClient\n");
        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            ScannerHandler scanner = device.getScanner();
            if (scanner != null)
            {
                final int iStartByte  = scanner.getStartByte();
                final int iActionByte = scanner.getActionByte();
                final Bundle b = new Bundle();
                b.putInt("start_byte",  iStartByte);
                b.putInt("action_byte", iActionByte);
                sendDataToClients(154, address, 0, -1, null, b);
            }
        }
    }

    /**
     * Fetches the default adapter only when none is held. getDefaultAdapter returns null on
     * hardware without Bluetooth, which leaves the adapter lookups in WaitConnectionStatus and
     * processConnected with nothing to call.
     */
    private void startService()
    {

        SdmHandler.gLogger.putt("BluetoothService.startService\n");

        if (m_BtAdapter == null)
            m_BtAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    // <editor-fold default state="collapsed" desc="IncomingProcTask">

    private class IncomingProcTask extends AsyncTask<Message, Void, Boolean>
    {
        @Override
        protected void onPreExecute() 
        {
            SdmHandler.gLogger.putt("BluetoothService.IncomingProcTask.Begin\n");
        }

		@Override
		protected Boolean doInBackground(Message... params) 
		{
			// A task cancelled before it starts returns null and skips the command.
			if (isCancelled()) return null;
            IncomingProcLoc(params[0]);
			return true;
		}
		
		@Override
	    protected void onPostExecute(Boolean result) 
	    {
			super.onPostExecute(result);
            SdmHandler.gLogger.putt("BluetoothService.IncomingProcTask.End\n");
	    } 
	}

    // </editor-fold>


    @Override
    public void sendDataToClients(ByteArrayBuffer data, String address)
    {
        String s = String.valueOf(data);
        Bundle b = new Bundle();
        byte[] str = data.toByteArray();
        b.putByteArray("data", str);
        sendDataToClients(112, address, s.length(), -1, s, b);
    }

    /**
     * Must be called before any connect that builds a ScannerHandler, uses SioUSB, or triggers the
     * case-163 broadcast, since all of those read mContext.
     */
    public void SetContext(Context context)
    {
        mContext = context;
    }

    /**
     * Returns null for an unknown address, and also for a known device whose connection has not
     * yet reached state 3.
     */
    public ScannerHandler getScanner(String address)
    {
        BtDevice device = ListDevices.get(address);
        if (device != null)
        {
            return device.getScanner();
        }

        return null;
    }
    /**
     * Every binding client receives the same BTServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        SdmHandler.gLogger.putt("BluetoothService.onBind\n");
        return binder;
    }

    /**
     * Grabs the Bluetooth adapter as soon as the service is created, before any command can arrive
     * through the binder.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        SdmHandler.gLogger.putt("BluetoothService.onCreate\n");
        startService();
        SdmHandler.gLogger.putt("adapter initialized\n");
    }

    /**
     * Disconnects and releases every device and drops the adapter.
     */
    @Override
    public void onDestroy()
    {
        SdmHandler.gLogger.putt("BluetoothService.onDestroy\n");
        releaseResources();
    }

    /**
     * Returns the base Service result, which is false by default, so Android will not call
     * onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        SdmHandler.gLogger.putt("BluetoothService.onUnbind\n");
        return super.onUnbind(intent);
    }

    /**
     * Sets the single sink for every outbound message. Until it is set, sendDataToClients builds
     * messages and discards them.
     */
    public void SetDeviceHandlerInterface(BtServiceCmdHandlerInterface pDHInterface)
    {
        mDHInterface = pDHInterface;
    }

    /**
     * Null until SetDeviceHandlerInterface runs. Both sendDataToClients and SendMessage cases
     * 168/177 check it before use.
     */
    BtServiceCmdHandlerInterface mDHInterface = null;

    /**
     * Synchronous entry point: the command runs on the caller's thread, unlike IncomingProcTask.
     */
    public void IncomingProc(Message theMessage)
    {
        IncomingProcLoc(theMessage);
    }

    // <editor-fold default state="collapsed" desc="IncomingProcLoc">
    public void IncomingProcLoc(Message theMessage)
    {
        Bundle b = theMessage.getData();
        String strAddress = "";
        String strNewTag = "";
        String strBleName = "";
        String strDeviceName = "";
        if (b != null)
            strAddress = b.getString("address", "");

        SdmHandler.gLogger.putt("BluetoothService.IncomingProcLoc. handleMessage: addr: %s, cmd: %d\n", strAddress, theMessage.what);
        switch (theMessage.what)
        {
            // Register and unregister requests are only logged here; the register acknowledgment
            // comes from IncomingHandler case 100.
            case 100:
            {
                SdmHandler.gLogger.putt("BluetoothService.IncomingProc.MSG_REGISTER_CLIENT\n");
                break;
            }
            case 101:
            {
                SdmHandler.gLogger.putt("BluetoothService.IncomingProc.MSG_UNREGISTER_CLIENT\n");
                break;
            }
            // Hands a contactless configuration object to the scanner for writing. A missing or
            // null "rs4_contactless_config" entry skips the call.
            case 164:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_WRITING\n");
                if (b != null)
                {
                    final RS4ContactlessConfig contactlessConfig = (RS4ContactlessConfig) b.getSerializable("rs4_contactless_config");
                    
                    final BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        if (contactlessConfig != null)
                        {
                            final ScannerHandler scanner = device.getScanner();
                            if (scanner != null)
                            {
                                scanner.setupRS4ContactlessConfig(contactlessConfig);
                            }
                        }
                    }
                }
                break;
            }
            // Only starts the read on the scanner. Anything the scanner reports back arrives later
            // through ScannerLibCallbacks.SendMessage.
            case 165:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_READING\n");
                if (b != null)
                {
                    final BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        final ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.startRS4ContactlessConfigReading();
                        }
                    }
                }
                break;
            }
            // "remote_addr" is reused through strNewTag and passed with the pin and the two flags
            // to the scanner. Both flags default to false when absent.
            case 155:
            {
                SdmHandler.gLogger.putt("BluetoothService:MSG_BLUESNAP_SETUP\n");
                if (b != null)
                {
                    strNewTag = b.getString("remote_addr");
                    final String pin = b.getString("pin");
                    final boolean auto_connect = b.getBoolean("auto_connect", false);
                    final boolean authen = b.getBoolean("authen", false);
                    SdmHandler.gLogger.putt("BluetoothService:MSG_BLUESNAP_SETUP Address:%s remote_addr=%s pin=%s auto_connect=%B authen=%B\n", strAddress, strNewTag, pin, auto_connect, authen);
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.BlueSnapSetup(strNewTag, pin, auto_connect, authen);
                        }
                    }
                }
                break;
            }
            // Updates the BLE name on both the device and its live scanner, so a later rebuild in
            // processConnected picks up the new name too.
            case 144:
            {
                SdmHandler.gLogger.putt("BluetoothService:MSG_SET_NAME_FOR_BLE_DEVICE\n");
                if (b != null)
                {
                    strBleName = b.getString("ble_name");
                    SdmHandler.gLogger.putt("BluetoothService:MSG_SET_NAME_FOR_BLE_DEVICE Address:%s ble_name=%s\n", strAddress, strBleName);
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        device.setBleName(strBleName);
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.setBleName(strBleName);
                        }
                    }
                }
                break;
            }

            case 153:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_GET_PACKET_FLAGS\n");
                SendPacketFlagsToClient(strAddress);
                break;
            }
            // Asks the scanner to fire a scan (issueBeam); ignored until the device has a scanner.
            case 122:
            {
                SdmHandler.gLogger.putt("BluetoothService:MSG_SCAN Address:%s\n", strAddress);
                BtDevice device = ListDevices.get(strAddress);
                if (device != null)
                {
                    ScannerHandler scanner = device.getScanner();
                    if (scanner != null) scanner.issueBeam();
                }
                break;
            }
            // arg1 > 0 connects and anything else disconnects. A missing "device_type" means 1. A
            // missing "service_type" reads as 0, and because only -1 is skipped, reusing a device
            // applies 0 in that case. Types 1, 4 and 5 are connected here; any other type is only
            // registered or updated.
            case 102:
            {
                int iConnect = theMessage.arg1;
                int iDeviceType = b.getInt("device_type", 1);
                SdmHandler.gLogger.putt("BluetoothService:MSG_CONNECT_DISCONNECT Address:%s  iConnect=%d  deive_type=%d\n", strAddress, iConnect, iDeviceType);
                final int serviceType = b.getInt("service_type");

                if (iConnect > 0)
                {
                    BtDevice device = ListDevices.get(strAddress);

                    if (device == null)
                    {
                        SdmHandler.gLogger.putt("BluetoothService: Create BtDevice\n");
                        // The constructor reads "service_type" again from the bundle, so a new
                        // device gets the same value held in serviceType, including 0 when the key
                        // is absent.
                        device = new BtDevice(
                                strAddress,
                                b.getString("name"),
                                b.getString("ble_name"),
                                iDeviceType,
                                b.getInt("service_type")
                        );
                        ListDevices.add(device);
                    }
                    else
                    {
                        SdmHandler.gLogger.putt("BluetoothService: Try to reuse BtDevice\n");
                        device = ListDevices.get(strAddress);
                        device.setDeviceType(iDeviceType);
                        if (serviceType != -1) device.setBleServiceType(serviceType);
                    }



                    // The type is read back from the device so a reused entry follows the type
                    // just set from this message.
                    if (device.getDeviceType() == 1)
                        connectTo(device.getAddress());
                    else if (device.getDeviceType() == 4)
                        connectToUSBDevice(device.getAddress());
                    else if (device.getDeviceType() == 5)
                        connectToLLRPDevice(device.getAddress());
                }
                else
                {
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        // startDisconnect runs before the transport is closed, so the scanner
                        // learns of the disconnect before the link goes down.
                        final ScannerHandler scanner = device.getScanner();
                        if (scanner != null) scanner.startDisconnect();

                        if (device.getDeviceType() == 1)
                            disconnectFrom(device.getAddress());
                        else if (device.getDeviceType() == 4)
                            disconnectFromUSB(device.getAddress());
                        else if (device.getDeviceType() == 5)
                            disconnectFromLLRP(device.getAddress());
                    }
                }
                break;
            }
            // Rebuilds the scanner with new names: the old parser and scanner are torn down, names
            // are replaced, and processConnected creates fresh ones. The device state is not
            // checked. A name left null by a missing "name" key makes a type-1 rebuild fetch the
            // name from the adapter.
            case 160:
            {
                SdmHandler.gLogger.putt("BluetoothService:MSG_UPDATE_DEVICE\n");
                if (b != null)
                {
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        strDeviceName = b.getString("name");
                        strBleName = b.getString("ble_name");

                        device.stopParsingThread();
                        final ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.releaseResource();
                        }

                        device.setName(strDeviceName);
                        device.setBleName(strBleName);

                        processConnected(strAddress);
                    }

                }

                break;
            }
            // Tells the scanner to stop its tag search.
            case 105:
            {
                SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_STOP_SEARCHTAGS\n");
                SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_STOP_SEARCHTAGS Address:%s\n", strAddress);
                BtDevice device = ListDevices.get(strAddress);
                if (device != null)
                {
                    ScannerHandler scanner = device.getScanner();
                    if (scanner != null)
                    {
                        scanner.sendStopSearchTags();
                    }
                }
                break;
            }
            // Starts an RFID tag search with only the search-related fields filled in; every other
            // ScannerParams field keeps the value set by its constructor.
            case 104:
            {
                if (b != null)
                {
                    final ScannerParams scannerParams = new ScannerParams();
                    scannerParams.rfid_constant_read		= b.getBoolean("rfid_constant_read");
                    scannerParams.tag_type					= b.getString("tag_type");
                    scannerParams.epc_posting_format		= b.getString("epc_posting_format");
                    scannerParams.pc_posting_format			= b.getString("pc_posting_format");
                    scannerParams.crc_posting_format		= b.getString("crc_posting_format");
                    scannerParams.tid_posting_format		= b.getString("tid_posting_format");
                    scannerParams.utidu_posting_format		= b.getString("utidu_posting_format");
                    scannerParams.userdata_posting_format	= b.getString("userdata_posting_format");
                    scannerParams.write_id_format			= b.getString("write_id_format");
                    scannerParams.rfid_delimiter			= b.getString("rfid_delimiter");

                    SdmHandler.gLogger.putt("BluetoothService.setTidPostingFormat: %s\n", scannerParams.tid_posting_format);
                    SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_START_SEARCHTAGS Address:%s\nbConstantRead=%B strTAG=%s strEpcPostingFormat=%s strpcPostingFormat=%s strcrcPostingFormat=%s strTidPostingFormat=%s strUTidUPostingFormat=%s strUserDataPostingFormat=%s strDelimiter=%s\n",
                                            strAddress, scannerParams.rfid_constant_read,
                                            scannerParams.tag_type, scannerParams.epc_posting_format, scannerParams.pc_posting_format,
                                            scannerParams.crc_posting_format, scannerParams.tid_posting_format,
                                            scannerParams.utidu_posting_format, scannerParams.userdata_posting_format,
                                            scannerParams.rfid_delimiter);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.StartRfidSearchTag(scannerParams);
                        }
                    }
                }
                break;
            }
            // Copies the full settings bundle into one ScannerParams and applies it with
            // StartConfig. Absent keys take Bundle defaults of 0, false or null, except
            // auto_off_time (300), bleServiceType (-1), fixed_number_digits, antennas,
            // watch_dog_timer and id_bit_count (0). For example, a bundle without "auto_off_time"
            // configures 300.
            case 120:
            {
                SdmHandler.gLogger.putt("BluetoothService.MSG_RFID_SET_SETTINGS\n");
                if (b != null)
                {
                    final ScannerParams scannerParams = new ScannerParams();
                    final boolean bConstantRead 	       	= b.getBoolean("rfid_constant_read");
                    final boolean bRssiPost 		   		= b.getBoolean("rfid_rssi_post");
                    final boolean bShowBatt 				= b.getBoolean("show_batt");
                    final int iTimeSearching 				= b.getInt("rfid_scanning_time");
                    final int iTimeInterval 				= b.getInt("rfid_interval_time");
                    final int iReaderPower 					= b.getInt("rfid_reader_power");
                    final String strRfidScanfobNfcMode 		= b.getString("rfid_scanfob_nfc_mode");
                    scannerParams.epc_posting_format		= b.getString("epc_posting_format");
                    scannerParams.pc_posting_format			= b.getString("pc_posting_format");
                    scannerParams.crc_posting_format		= b.getString("crc_posting_format");
                    scannerParams.byteOrderPost				= b.getString("byte_order_post");
                    scannerParams.tid_posting_format		= b.getString("tid_posting_format");
                    scannerParams.utidu_posting_format 		= b.getString("utidu_posting_format");
                    final String strUserDataPostingFormast 	= b.getString("userdata_posting_format");
                    scannerParams.write_id_format			= b.getString("write_id_format");
                    final String userdata_size				= b.getString("userdata_size");
                    final String strTagType					= b.getString("tag_type");
                    final String strRFIDDelimiter 			= b.getString("rfid_delimiter");
                    final int iStartByte					= b.getInt("start_byte");
                    final int iActionByte					= b.getInt("action_byte");
                    final boolean bBeep						= b.getBoolean("beep");
                    final boolean bBatchMode				= b.getBoolean("batch_mode");
                    final boolean bAutoclearBatch			= b.getBoolean("autoclear_batch");
                    final boolean bSetupTime				= b.getBoolean("setup_time");
                    final boolean bRawMode					= b.getBoolean("raw_mode");
                    final int iPacketByTimer				= b.getInt("packet_by_timer");
                    final boolean RS4BLEMode				= b.getBoolean("rs4_ble_mode");
                    final int iAutoOffTime					= b.getInt("auto_off_time", 300);
                    final String RS4PACSCredentialFormat	= b.getString("rs4_pacs_credential_format");
                    final int iFixedNumberDigits			= b.getInt("fixed_number_digits", 0);
                    final int iAntennas						= b.getInt("antennas", 0);
                    final int iWatchDogTimer				= b.getInt("watch_dog_timer", 0);
                    final int bleServiceType        		= b.getInt("bleServiceType", -1);
                    final int iidBitCount        			= b.getInt("id_bit_count", 0);

                    final boolean bnf4fac        			= b.getBoolean("nf4_fac_post");
                    final boolean bGroup        			= b.getBoolean("bGroup");
                    final String scannerWorkingMode         = b.getString("scanner_working_mode");
                    final boolean byIDNameSide				= b.getBoolean("id_bit_count_side");
                    final boolean showTechInfo              = b.getBoolean("show_tech_info");
                    final boolean keyboard_mode				= b.getBoolean("keyboard_mode");
                    final int iSearchTagDelay				= b.getInt("nf4_search_tag_delay");

                    scannerParams.rfid_constant_read 		= bConstantRead;
                    scannerParams.rfid_rssi_post 			= bRssiPost;
                    scannerParams.show_batt 				= bShowBatt;
                    scannerParams.rfid_scanning_time        = iTimeSearching;
                    scannerParams.rfid_interval_time 		= iTimeInterval;
                    scannerParams.rfid_reader_power   		= iReaderPower;
                    scannerParams.rfid_scanfob_nfc_mode 	= strRfidScanfobNfcMode;
                    scannerParams.userdata_posting_format 	= strUserDataPostingFormast;
                    scannerParams.userdata_size       		= userdata_size;
                    scannerParams.tag_type					= strTagType;
                    scannerParams.rfid_delimiter          	= strRFIDDelimiter;
                    scannerParams.iStartByte				= iStartByte;
                    scannerParams.iActionByte				= iActionByte;
                    scannerParams.bBeep						= bBeep;
                    scannerParams.batch_mode                = bBatchMode;
                    scannerParams.autoclear_batch			= bAutoclearBatch;
                    scannerParams.setup_time				= bSetupTime;
                    scannerParams.bRawMode					= bRawMode;
                    scannerParams.packet_by_timer			= iPacketByTimer;
                    scannerParams.RS4BLEMode				= RS4BLEMode;
                    scannerParams.auto_off_time				= iAutoOffTime;
                    scannerParams.RS4PACSCredentialFormat	= RS4PACSCredentialFormat;
                    scannerParams.fixed_number_digits		= iFixedNumberDigits;
                    scannerParams.antennas					= iAntennas;
                    scannerParams.watch_dog_timer			= iWatchDogTimer;
                    scannerParams.bleServiceType 			= bleServiceType;
                    scannerParams.id_bit_count              = iidBitCount;
                    scannerParams.nf4_fac_post 				= bnf4fac;
                    scannerParams.bGroup 					= bGroup;
                    scannerParams.scanner_working_mode      = scannerWorkingMode;
                    // Read straight from the bundle into the params, defaulting to 0 when absent.
                    scannerParams.iNeed_to_read_ble_name    = b.getInt("need_to_read_ble_name");
                    scannerParams.id_bit_count_side			= byIDNameSide;
                    scannerParams.show_tech_info	        = showTechInfo;
                    scannerParams.keyboard_mode				= keyboard_mode;
                    scannerParams.nf4_search_tag_delay		= iSearchTagDelay;

                    SdmHandler.gLogger.putt("\nBluetoothService:MSG_RFID_SET_SETTINGS Address:%s\nrfid_constant_read=%B\nbeep=%B\nrfid_rssi_post=%B\nshow_batt=%B\nrfid_scanning_time=%d\nrfid_interval_time=%d\nrfid_reader_power=%d\nrfid_scanfob_nfc_mode=%s\nepc_posting_format=%s\npc_posting_format=%s\ncrc_posting_format=%s\ntid_posting_format=%s\nutidu_posting_format=%s\nstrUserDataPostingFormast=%s\nuserdata_size=%s\ntag_type=%s\nrfid_delimiter=%s\nstart_byte=%d\naction_byte=%d\nbatch_mode=%B\nautoclear_batch=%B\nsetup_time=%B\npacket_by_timer=%B\nrs4_BLE_Mode=%B\nauto_off_time=%d\nRS4PACSCredentialFormat=%s\nbyte_order_post = %s\nfixed_number_digits = %d\nantennas = %d\nwatch_dog_timer = %d\nbleServiceType = %d\nid_bit_count = %d\nnf4_fac_post = %B\nbGroup = %B\nscanner_working_mode=%s\nid_bit_count_side=%s\nshow_tech_info= %B\nkeyboard_mode= %B\nnf4_search_tag_delay= %d\n",
                                            strAddress, scannerParams.rfid_constant_read, scannerParams.bBeep, scannerParams.rfid_rssi_post,
                                            scannerParams.show_batt, scannerParams.rfid_scanning_time, scannerParams.rfid_interval_time,
                                            scannerParams.rfid_reader_power, scannerParams.rfid_scanfob_nfc_mode, scannerParams.epc_posting_format,
                                            scannerParams.pc_posting_format, scannerParams.crc_posting_format, scannerParams.tid_posting_format,
                                            scannerParams.utidu_posting_format, scannerParams.userdata_posting_format, scannerParams.userdata_size,
                                            scannerParams.tag_type, scannerParams.rfid_delimiter, scannerParams.iStartByte,
                                            scannerParams.iActionByte, scannerParams.batch_mode, scannerParams.autoclear_batch,
                                            scannerParams.setup_time, scannerParams.packet_by_timer, scannerParams.RS4BLEMode,
                                            scannerParams.auto_off_time, scannerParams.RS4PACSCredentialFormat, scannerParams.byteOrderPost,
                                            scannerParams.fixed_number_digits, scannerParams.antennas, scannerParams.watch_dog_timer,
                                            scannerParams.bleServiceType, scannerParams.id_bit_count, bnf4fac, bGroup, scannerParams.scanner_working_mode,
                                            byIDNameSide, showTechInfo, keyboard_mode,iSearchTagDelay);

                    // The settings are applied only when the device already has a scanner;
                    // otherwise the parsed values are discarded.
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.StartConfig(scannerParams);
                        }
                    }

                }

                break;
            }

            // Search responses from clients are only logged.
            case 106:
            {
                    SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_START_SEARCHTAGS_RESP Address:%s\n", strAddress);
                break;
            }
            case 107:
            {
                SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_STOP_SEARCHTAGS_RESP\n");
                break;
            }
            // Sets the battery display flag on the scanner, defaulting to false when the key is
            // absent.
            case 108:
            {
                SdmHandler.gLogger.putt("BluetoothService.MSG_SET_SHOW_BATTERY\n");
                if (b!= null)
                {
                    SdmHandler.gLogger.putt("BluetoothService:MSG_SET_SHOW_BATTERY Address:%s\n", strAddress);
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        final boolean bShowBatt = b.getBoolean("show_batt", false);

                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.setShowBatt(bShowBatt);
                        }
                    }
                }
                break;
            }
            // Starts batch collection on the scanner; the batch later reaches clients through
            // SendMessage case 41 and sendBatchToClients.
            case 114:
            {
                SdmHandler.gLogger.putt("BluetoothService:MSG_START_BATCH Address:%s\n", strAddress);

                BtDevice device = ListDevices.get(strAddress);
                if (device != null)
                {
                    ScannerHandler scanner = device.getScanner();
                    if (scanner != null)
                    {
                        scanner.startBatch();
                    }
                }

                break;
            }
            // Forwards a write-EPC timeout to the scanner.
            case 157:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_TIMEOUT_WRITE_EPC Address:%s \n", strAddress);
                BtDevice device = ListDevices.get(strAddress);
                if (device != null)
                {
                    ScannerHandler scanner = device.getScanner();
                    if (scanner != null)
                    {
                        scanner.TimeoutWriteEPC();
                    }
                }
                break;
            }
            // Passes the "tag" string to the scanner's EPC write; a missing key passes null.
            case 126:
            {
                SdmHandler.gLogger.putt("BluetoothService.MSG_WRITE_EPC\n");
                if (b != null)
                {
                    strNewTag = b.getString("tag");
                    SdmHandler.gLogger.putt("BluetoothService:MSG_WRITE_EPC Address:%s strNewTag=%s\n", strAddress, strNewTag);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.writeEPC(strNewTag);
                        }
                    }

                }
                break;
            }
            // Writes NDEF bytes at "offset" for the tag in "id". The bytes are logged both as a
            // decimal array and as hex before the write.
            case 151:
            {
                SdmHandler.gLogger.putt("MESSAGE_WRITE_NDEF\n");
                if (b != null)
                {
                    byte[] data = b.getByteArray("ndef_data");
                    final String strId = b.getString("id");
                    int iOffset = b.getInt("offset");
                    SdmHandler.gLogger.putt("BluetoothService:MESSAGE_WRITE_NDEF Address:%s data=%s strId=%s iOffset=%d\n", strAddress, Arrays.toString(data), strId, iOffset);
                    SdmHandler.gLogger.putHex(data);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.writeNDEFMessage(strId, data, iOffset);
                        }
                    }
                }
                break;
            }
            // Same inputs as case 151, but calls the write that also reads the tag back to check
            // it.
            case 202:
            {
                SdmHandler.gLogger.putt("MESSAGE_WRITE_NDEF_WITH_READ_CHECK\n");
                if (b != null)
                {
                    byte[] data = b.getByteArray("ndef_data");
                    final String strId = b.getString("id");
                    int iOffset = b.getInt("offset",0);
                    SdmHandler.gLogger.putt("BluetoothService:MESSAGE_WRITE_NDEF_WITH_READ_CHECK Address:%s data=%s strId=%s iOffset=%d\n", strAddress, Arrays.toString(data), strId, iOffset);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.writeNDEFMessageWithReadCheck(strId, data, iOffset);
                        }
                    }
                }

                break;
            }
            // Sets user-data posting to "OFF" before changing constant read. arg2 == 1 turns
            // constant read on and any other value turns it off. The RSSI flag is always passed as
            // true, and the beep flag comes from the bundle with false as default.
            case 145:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_SET_CONSTANT_READ\n");
                if (b != null)
                {
                    final boolean bBeep_rfid = b.getBoolean("beep", false);
                    SdmHandler.gLogger.putt("MESSAGE_SET_CONSTANT_READ. Address:%s bBeep_rfid=%B\n", strAddress, bBeep_rfid);
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.setUserDataPostingFormat("OFF");

                            final boolean bConstRead_local = theMessage.arg2 == 1;
                            final boolean bRssiBLE = true;
                            scanner.setConstantRead(bConstRead_local, bBeep_rfid, bRssiBLE);
                        }
                        else
                            SdmHandler.gLogger.putt("MESSAGE_SET_CONSTANT_READ. Address. scanner == null\n");
                    }
                    else
                        SdmHandler.gLogger.putt("MESSAGE_SET_CONSTANT_READ. Address. BtDevice == null\n");
                }

                break;
            }
            // Relays a bad-format report to clients unchanged. obj must be a String or null,
            // because the cast throws ClassCastException for any other type.
            case 123:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_BAD_DATA_FORMAT Address:%s\n", strAddress);
                sendDataToClients(123, strAddress, theMessage.arg1, theMessage.arg2, (String)theMessage.obj, null);
                break;
            }
            // Asks the scanner to set the device clock.
            case 124:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_SETTIME Address:%s\n", strAddress);
                BtDevice device = ListDevices.get(strAddress);
                if (device != null)
                {
                    ScannerHandler scanner = device.getScanner();
                    if (scanner != null)
                    {
                        scanner.setCurrentTime();
                    }
                }
                break;
            }
            // Client-to-scanner direction of code 183, reading "cmd" and "param"; the same code in
            // SendMessage carries scanner text the other way.
            case 183:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_ITAG_CMD\n");
                if (b != null)
                {
                    final int iCmd = b.getInt("cmd");
                    final int iParam = b.getInt("param");

                    SdmHandler.gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_ITAG_CMD Address:%s cmd=%d mime ms=%d\n", strAddress, iCmd, iParam);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.setITagCmd(iCmd, iParam);
                        }
                    }
                }
                break;
            }
            // Reads the RTS line command from "cmd" and its duration from "ms".
            case 182:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_RTS_LINE\n");
                if (b != null)
                {
                    final int iCmd = b.getInt("cmd");
                    final int iParam = b.getInt("ms");

                    SdmHandler.gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_RTS_LINE Address:%s cmd=%d mime ms=%d\n", strAddress, iCmd, iParam);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.setRTSline(iCmd, iParam);
                        }
                    }
                }
                break;
            }
            // Toggles raw mode on the scanner, defaulting to false.
            case 152:
            {
                SdmHandler.gLogger.putt("MESSAGE_SET_RAW_MODE\n");
                if (b != null)
                {
                    final boolean bRawMode = b.getBoolean("rawmode", false);
                    SdmHandler.gLogger.putt("BluetoothService:MESSAGE_SET_RAW_MODE Address:%s RawMode=%B\n", strAddress, bRawMode);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.setRawMode(bRawMode);
                        }
                    }
                }
                break;
            }
            // Writes "user_data" to the tag in "tag" at "offset".
            case 128:
            {
                SdmHandler.gLogger.putt("MSG_WRITE_USERDATA\n");
                if (b != null)
                {
                    final String strTag = b.getString("tag");
                    final String strUserData = b.getString("user_data");
                    final int iOffset = b.getInt("offset");
                    SdmHandler.gLogger.putt("BluetoothService:MSG_WRITE_USERDATA Address:%s Tag=%s UD=%s Offset=%d\n", strAddress, strTag, strUserData, iOffset);
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.writeUserData( strTag, strUserData, iOffset );
                        }
                    }
                }
                break;
            }
            // readUserData takes offset, length, then tag, an order different from writeUserData's
            // tag, data, offset.
            case 148:
            {
                SdmHandler.gLogger.putt("MSG_READ_USERDATA\n");
                if (b != null)
                {
                    final String strTag = b.getString("tag");
                    final int iOffset = b.getInt("offset");
                    final int iLenUserData = b.getInt("length");
                    SdmHandler.gLogger.putt("BluetoothService:MSG_READ_USERDATA Address:%s Tag=%s length=%s offset=%d\n", strAddress, strTag, iLenUserData, iOffset);
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.readUserData( iOffset, iLenUserData, strTag);
                        }
                    }
                }

                break;
            }
            // Passes the "payload" string to the scanner's lockTag.
            case 149:
            {
                SdmHandler.gLogger.putt("MESSAGE_LOCK_TAG\n");
                if (b != null)
                {
                    final String strUserData = b.getString("payload");
                    SdmHandler.gLogger.putt("BluetoothService:MESSAGE_LOCK_TAG Address:%s payload=%s\n", strAddress, strUserData);
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.lockTag( strUserData );
                        }
                    }
                }

                break;
            }
            // Sets whether the scanner ignores its scanning mode, defaulting to false.
            case 216:
            {
                SdmHandler.gLogger.putt("MESSAGE_SET_IGONRE_SCANNING_MODE\n");
                if (b != null)
                {
                    final boolean bIsIgnore = b.getBoolean("isIgnore", false);
                    SdmHandler.gLogger.putt("BluetoothService:MESSAGE_SET_RAW_MODE Address:%s RawMode=%B\n", strAddress, bIsIgnore);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.setIgnoreScanningMode( bIsIgnore );
                        }
                    }
                }
                break;
            }
            // arg2 == 1 enables local constant read. The bundle must be present even though none
            // of its keys are used.
            case 1145:
            {
                SdmHandler.gLogger.putt("BluetoothService:MESSAGE_SET_CONSTANT_READ_LOCAL\n");
                if (b != null)
                {
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            final boolean bConstRead_local = theMessage.arg2 == 1;
                            scanner.setConstantReadLocal(bConstRead_local);
                        }
                    }
                }
                break;
            }
            // Sends raw client bytes with iParam 0, so the BluetoothThread path writes the whole
            // array at once instead of byte by byte.
            case 103:
            {
                SdmHandler.gLogger.putt("BluetoothService.MSG_SEND_DATA\n");
                BtDevice device = ListDevices.get(strAddress);
                if (device != null)
                {
                    final byte[] cmd = b.getByteArray("data");
                    sendTo(strAddress, 0, cmd);
                }

                break;
            }
            // The "ndx" string goes to writeHDXProtocol with a fixed second argument of 0.
            case 208:
            {
                SdmHandler.gLogger.putt("MESSAGE_WRITE_NDX\n");
                if (b != null)
                {
                    final String strId = b.getString("ndx");
                    SdmHandler.gLogger.putt("BluetoothService:MESSAGE_WRITE_NDX Address:%s data=%s \n", strAddress, strId);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.writeHDXProtocol(strId, 0);
                        }
                    }
                }
                break;
            }
            // getByte returns 0 when "afi" is absent.
            case 209:
            {
                SdmHandler.gLogger.putt("BluetoothService.MSG_WRITE_AFI\n");
                if (b != null)
                {
                    byte bAFI = b.getByte("afi");
                    SdmHandler.gLogger.putt("BluetoothService:MSG_WRITE_AFI Address:%s bAFI=0x%X\n", strAddress, bAFI);

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.writeAFI( bAFI );
                        }
                    }
                }
                break;
            }
            // Applies a status delivered through the client path, with the same steps as the
            // non-waiting branch of IncomingHandler case 113.
            case 113:
            {
                final int iState = theMessage.arg1;
                if (strAddress.length() > 0)
                {
                    SdmHandler.gLogger.putt("BluetoothService.MSG_CONNECTION_STATUS [%s] State=%s\n", strAddress, BluetoothThread.getStateName(iState));
                    processConnectionStatus(iState, strAddress);
                    sendDataToClients(113, strAddress, iState, -1, null, null);
                }
                break;
            }
            // BLE data path: the whole array is copied because no valid-length count is used,
            // unlike case 112 in IncomingHandler. Data for an unknown device is logged and
            // dropped.
            case 212:
            {
                if (b != null)
                {
                    final byte[] data = b.getByteArray("data");
                    final String dev_name = b.getString("characteristic", "");

                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        final ByteArrayBuffer baf = new ByteArrayBuffer(0);
                        if (data != null)
                        {
                            // Copies the data (arg1 carries the sender's wait time), and passes the
                            // characteristic name as dev_name so the parser can tell BLE sources apart.
                            baf.append(data, 0, data.length);
                            processData(strAddress, dev_name, baf);
                        }
                        else SdmHandler.gLogger.putt("data = NULL!!!\n");
                    }
                    else SdmHandler.gLogger.putt("BluetoothService.handleMessage: MSG_RECEIVE_DATA_B - NULL data detected!\n");
                }
                else SdmHandler.gLogger.putt("BluetoothService.handleMessage: MSG_RECEIVE_DATA_B - bundle == null!\n");
                break;
            }
            // "start_stop" defaults to false, so a bundle without it stops waiting.
            case 133:
            {
                boolean bStart = false;
                if (b != null)
                    bStart = b.getBoolean("start_stop");
                SdmHandler.gLogger.putt("BluetoothService:MSG_WAIT_CONNECTION. Start:%B\n", bStart);

                WaitConnection( bStart );

                break;
            }
            // Sets the scanner's keyboard mode, defaulting to 0.
            case 214:
            {
                SdmHandler.gLogger.putt("BluetoothService.MSG_SET_KEYBOARD_MODE\n");
                if (b != null)
                {
                    SdmHandler.gLogger.putt("BluetoothService:MSG_SET_KEYBOARD_MODE Address:%s\n", strAddress);
                    BtDevice device = ListDevices.get(strAddress);
                    if (device != null)
                    {
                        final int iMode = b.getInt("mode", 0);
                        ScannerHandler scanner = device.getScanner();
                        if (scanner != null)
                        {
                            scanner.setKeyboardMode(iMode);
                        }
                        else SdmHandler.gLogger.putt("BluetoothService:MSG_SET_KEYBOARD_MODE Address:%s SCANNER NOT FOUND\n", strAddress);
                    }
                }
                break;
            }

            // Unknown codes are only logged.
            default:
                SdmHandler.gLogger.putt("BluetoothService:UNKNOWN_COMMAND [%d]\n", theMessage.what);
                break;
        }
    }
    // </editor-fold>

    // <editor-fold default state="collapsed" desc="sendDataToClients">
    public void sendDataToClients( int cmd, String strAddress, int arg1, int arg2, String strMsg, Bundle b )
    {

        SdmHandler.gLogger.putt("BluetoothService.sendDataToClients [Addr:%s] Msg:%d arg1:%d arg2:%d \n", strAddress, cmd, arg1, arg2);
        String strPar = String.format("Msg=%d Arg1=%d, Arg2=%d", cmd, arg1, arg2);

        if (b == null) {
            b = new Bundle();
            b.putString("address", strAddress);
        }
        else
            b.putString("address", strAddress);
        if (strMsg != null) b.putString("string", strMsg);

        // Message.obtain reuses a pooled message, and arg1/arg2 carry the command's two integers.
        final Message msg = Message.obtain(null, cmd, arg1, arg2);
        msg.setData(b);

        if (mDHInterface != null)
            mDHInterface.BtCmdProcData(msg);
    }
    // </editor-fold>

    /////////////////////////////////////////////////////////////////////////////
    //////////////////////START SCANNERS CALLBACKS///////////////////////////////
    /////////////////////////////////////////////////////////////////////////////
    public class ScannerLibCallbacks implements ScannerCallbacks
    {
        // <editor-fold default state="collapsed" desc="MgapPushVariable">
        @Override
        public void MgapPushVariable(final String strAddress, String strMgapName, String strMgapValue)
        {
            Bundle b = new Bundle();
            b.putString("mgap_name", strMgapName);
            b.putString("mgap_value", strMgapValue);

            sendDataToClients(201, strAddress, -1, -1, null, b);
        }
        // </editor-fold>

        // <editor-fold default state="collapsed" desc="SendMessage">
        @Override
        public void SendMessage(String strAddress, int what, int arg1, int arg2, Object obj)
        {
            int iDeviceState = 0;
            BtDevice device = ListDevices.get(strAddress);
            if (device != null)
            {
                iDeviceState = device.getDeviceState();
            }

            if (iDeviceState != 3)
            {
                SdmHandler.gLogger.putt("ScannerLibCallbacks. Scanner %s not connected. command ignored [state: %d]\n", strAddress, iDeviceState);
                return;
            }

            switch (what)
            {
                // Writes scanner-originated bytes to the device. The scanner's arg1 becomes
                // sendTo's per-byte delay, so a positive arg1 sends the bytes one at a time.
                case 103:
                    if (obj != null)
                    {
                        byte[] data = (byte[]) obj;
                        sendTo(strAddress, arg1, data);
                    } else
                        SdmHandler.gLogger.putt("ScannerLibCallbacks.handleMessage: MSG_SEND_DATA - NULL data detected!\n");
                    break;

                case 12:
                case 13:
                case 14:
                case 109:
                case 111:
                case 116:
                case 118:
                case 119:
                case 125:
                case 161:
                case 169:
                case 174:
                case 183:
                case 204:
                case 205:
                case 206:
                case 207:
                case 215:
                {
                    // obj must be a non-null String. For example, what = 109, obj = "ABC", arg1 =
                    // 7 gives a client message 109 with arg1 = 3, arg2 = 7 and "string" = "ABC".
                    String strPost = (String) obj;
                    sendDataToClients(what, strAddress, strPost.length(), arg1, strPost, null);
                    break;
                }
                case 127:
                case 129:
                case 130:
                {
                    // Same as the group above but with the args swapped: the scanner's arg1 stays
                    // in arg1 and the text length goes in arg2.
                    String strPost = (String) obj;
                    sendDataToClients(what, strAddress, arg1, strPost.length(), strPost, null);
                    break;
                }
                case 41:
                    sendBatchToClients(strAddress);
                    break;

                case 115:
                {
                    // RSSI from arg2 goes into the bundle, the data length into arg1, and the
                    // scanner's arg1 into arg2. A null array is sent as a null "data" entry with
                    // length 0.
                    byte[] data = (byte[]) obj;
                    SdmHandler.gLogger.putt("ScannerLibCallbacks.MSG_POST_RAWDATA\n");
                    final Bundle b = new Bundle();
                    b.putInt("rssi", arg2);
                    if (data != null)
                    {
                        b.putByteArray("data", data);
                        sendDataToClients(115, strAddress, data.length, arg1, "", b);
                    }
                    else
                    {
                        SdmHandler.gLogger.putt("ScannerLibCallbacks.MSG_POST_RAWDATA. empty data\n");
                        b.putByteArray("data", null);
                        sendDataToClients(115, strAddress, 0, arg1, "", b);
                    }
                    break;
                }
                case 117:
                case 134:
                case 156:
                case 158:
                case 159:
                case 162:
                case 170:
                case 171:
                case 172:
                case 181:
                case 1162:
                    // These codes carry only the event and the address to clients.
                    sendDataToClients(what, strAddress, -1, -1, null, null);
                    break;

                case 150:
                case 166:
                case 180:
                case 203:
                case 210:
                case 211:
                    // These codes forward only the scanner's arg1.
                    sendDataToClients(what, strAddress, arg1, -1, null, null);
                    break;

                case 163:
                {
                    // The configuration object is broadcast locally under "rs4_configuration"
                    // rather than sent to mDHInterface. LocalBroadcastManager.getInstance needs
                    // mContext to be set.
                    RS4ContactlessConfig contactlessConfig = (RS4ContactlessConfig) obj;
                    final Intent i = new Intent("rs4_configuration");
                    i.putExtra("rs4_config", contactlessConfig);

                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                    break;
                }
                case 167:
                    // Moves the scanner's arg1 into arg2 and leaves arg1 at -1.
                    sendDataToClients(what, strAddress, -1, arg1, null, null);
                    break;

                case 168:
                case 177:
                    // Passes the raw object through to the interface unchanged, skipped when no
                    // interface is set.
                    if (mDHInterface != null)
                        mDHInterface.BtCmdProcDataObj(strAddress, what, obj);
                    break;

                // These two codes are accepted and ignored.
                case 175:
                case 176:
                    break;

                default:
                    SdmHandler.gLogger.putt("***** ScannerLibCallbacks.SendMessage!!! *****\n");
                    break;
            }
        }
        // </editor-fold>
    }
    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////END SCANNERS CALLBACKS/////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    public class BTServiceBinder extends Binder
    {
        BluetoothService getService()
        {
            return BluetoothService.this;
        }
    }
}
