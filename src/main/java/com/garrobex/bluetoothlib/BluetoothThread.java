/*
 * Runs one classic Bluetooth RFCOMM link and reports it to an Android Handler. start() listens on
 * a server socket through WaitConnectionThread and connect() dials an address through
 * ConnectThread. Both hand the open socket to connected(), which starts ConnectedThread to read
 * bytes and post them as message 112 with the address and data in its bundle. Every state change
 * goes through setState2 as message 113 with the new state in arg1 (0 Disconnected, 1 Fail, 2
 * Connecting, 3 Connected, 4 Lost). The outer instance's monitor guards the state and the thread
 * references, and stopRequested tells a user disconnect apart from a lost link.
 */
package com.garrobex.bluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public class BluetoothThread {

    /**
     * Replaced by the constructor's logger argument.
     */
    Logger logger = new Logger();

    // Serial Port Profile UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member fields
    private final BluetoothAdapter adapter;
    /**
     * Target of every message this class posts: 113 for state changes, 112 for received bytes.
     */
    private Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private WaitConnectionThread waitConnectionThread = null;

    /**
     * Filled only when a server-side connection is accepted.
     */
    private BluetoothDevice remoteDevice = null;
    private int state;
    /**
     * Sent in every message bundle; set by the constructor and overwritten with the peer's address
     * when an incoming connection is accepted, but not by connect().
     */
    private String address;
    /**
     * When false, a failed outgoing connection also calls stop().
     */
    private boolean manualConnect = false;

    /**
     * Read by the ConnectedThread loop and written from other threads, hence volatile. Only
     * stopThreads(false) sets it and connected() clears it; while it is set, a read that fails on
     * a closed or canceled socket counts as an interruption rather than a loss.
     */
    volatile boolean stopRequested = false;

    // Names of the connection states, indexed by state value
    private static final String[] STATE_NAMES = {"Disconnected","Fail","Connecting","Connected","Lost","Disconnecting","Trying..."};

/*
constructor
 */
    public BluetoothThread(Handler handler, String deviceAddress, Logger logger) {
        this.address = deviceAddress;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = 0;// Disconnected
        this.handler = handler;
        this.logger = logger;
    }

    /**
     * Cancels the outgoing and running connections but leaves the listening thread, the state and
     * stopRequested unchanged, and posts nothing.
     */
    public synchronized void stop() {
        Log.d("BluetoothService","start");
        // Cancel any thread attempting to make a connection
        if (java.util.Objects.nonNull(connectedThread))
        {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (null != connectThread)
        {
            synchronized (connectThread)
            {
                connectThread.cancel();
                connectThread = null;
            }
        }

    }

    /**
     * The WaitConnectionThread constructor runs here on the caller's thread and already opens the
     * listening socket; its run() then posts state 2 a second time.
     */
    public synchronized void start()
    {
        // Start the thread to listen on a BluetoothServerSocket
        if (null != waitConnectionThread) waitConnectionThread.cancel();
        waitConnectionThread = new WaitConnectionThread();
        waitConnectionThread.setDaemon(true);
        waitConnectionThread.start();
        setState2(2, true);
    }

    private void connectionFailed() {
        logger.putt("BluetoothService.connectionFailed\n");

        // stopThreads(true) posts nothing and leaves stopRequested alone, so the only state posted
        // is Fail (1).
        BluetoothThread.this.stopThreads(true);
        setState2(1, false);
    }

    private void connectionInterrupted() {
        logger.putt("BluetoothService.connectionInterrupted\n");

        stopThreads(true);
        // A user disconnect has already posted 0 through stopThreads(false); this check keeps a
        // second Disconnected message from being posted when the read loop then fails.
        if(state!=0)
        {
            setState2(0, false);
        }
    }



    /**
     * Reached when the read loop fails without a user-requested stop; posts Lost (4) after closing
     * the threads.
     */
    private void connectionLost()
    {
        logger.putt("BluetoothService.connectionLost\n");

        BluetoothThread.this.stopThreads(true);
        setState2(4, false);

    }


    public synchronized int getState()
    {
        return state;
    }

    public void disconnect()
    {
        // Sets stopRequested before closing anything, so the read loop's resulting exception is
        // handled as an interruption, and posts Disconnected (0).
        stopThreads(false);
    }


    public void logDebug(boolean bDebug, String strStage)
    {
        logger.putt("BluetoothThread:Logging: %B (%s)\n",bDebug, strStage);
    }


    public static String getStateName(int iState)
    {
        // -1 maps to "Disconnected"; values below -1 or above 6 throw
        // ArrayIndexOutOfBoundsException.
        return iState==-1? STATE_NAMES[0] : STATE_NAMES[iState];
    }


    /**
     * Posts even when the state is unchanged. wait_connection is true on the server-side paths
     * (start, the listening thread, connected after an accept) and false otherwise.
     */
    private synchronized void setState2(int new_state, boolean bWaitConnection) {
        Log.d("BluetoothService", "setState() " + state + " -> " + new_state);
        logger.putt("setState %d -> %d\n", state, new_state);
        state = new_state;

        // Give the new state to the Handler

        Message msg = handler.obtainMessage(113, new_state, 0);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putBoolean("wait_connection",bWaitConnection);
        msg.setData(bundle);
        msg.sendToTarget();

    }


    /**
     * The address argument only selects the device to dial; the address field carried in messages
     * keeps its previous value.
     */
    public synchronized void connect(String address, boolean bManualConnection) {
        Log.d("BluetoothService", "connect to: " + address);
        manualConnect = bManualConnection;
        // Cancel any thread attempting to make a connection
        if ((state == 2) && (null != connectThread)) {
            synchronized (connectThread) {
                connectThread.cancel();
                connectThread = null;
            }
        }
        // Cancel any thread currently running a connection
        if (!(null == connectedThread)) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // The ConnectThread constructor creates the socket here on the caller's thread; the
        // blocking connect happens in its run().
        connectThread = new ConnectThread(address);
        connectThread.setDaemon(true);
        connectThread.start();

        setState2(2, false);
    }

    /**
     * Called under this monitor from the accepting thread (bServer true) or from ConnectThread.run
     * (false). ConnectThread.run clears connectThread before calling, so the cancel below does not
     * close the socket just connected.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, boolean bServer) {
        Log.d("BluetoothService", "connected");

        // Cancel the thread that completed the connection
        if (connectThread != null) {
            synchronized (connectThread) {
                connectThread.cancel();
                connectThread = null;
            }
        }
        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }


        // Cleared before the new read loop starts so that an earlier disconnect doesn't end it at
        // once.
        stopRequested = false;
        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket);
        connectedThread.setDaemon(true);
        connectedThread.start();
        setState2(3, bServer);

    }

    // method attempts to stop ALL or 1 thread
    private synchronized void stopThreads(boolean bWait)
    {
        Log.d("BluetoothService", String.format("stop: Local:%B",bWait));
        if(!bWait) stopRequested = true;

        if (null != waitConnectionThread)
        {
            logger.putt("try to stop WaitConnection thread\n");
            waitConnectionThread.cancel();
            logger.putt("stopped\n");
            waitConnectionThread = null;
        }

        if (null != connectedThread)
        {
            logger.putt("try to stop Connected thread\n");
            connectedThread.cancel();
            logger.putt("stopped\n");
            connectedThread = null;
        }

        if (null != connectThread)
        {
            synchronized (connectThread)
            {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if(!bWait) setState2(0, false);

    }

    public void write(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Bytes are dropped unless the state is Connected (3) with a live read thread; the
            // reference is copied under the lock so the blocking stream write runs outside it.
            if (state != 3 || connectedThread == null) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Wraps the single byte in a one-element array and follows the same path as the array
     * overload.
     */
    public void write(byte out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (state != 3 || connectedThread == null) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        byte[] out2 = new byte[1];
        out2[0] = out;
        r.write(out2);
    }


    /**
     * Accepts one incoming RFCOMM connection on the SPP service record, then closes its server
     * socket, so a new start() is needed to listen again.
     */
    private class WaitConnectionThread extends Thread {
        private BluetoothServerSocket serverSocket;
        private BluetoothSocket clientSocket;
        /**
         * Volatile because cancel() runs on a different thread from run(), which reads the flag
         * after accept fails.
         */
        private volatile boolean cancelled = false;

        public WaitConnectionThread() {
            logger.putt("WaitConnectionThread\n");
            // Cancel discovery because it will slow down the connection
            adapter.cancelDiscovery();
            // Create a new listening server socket
            try {
                // If this throws, serverSocket stays null and run() posts Fail (1) at once.
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("Server", SPP_UUID);
                logger.putt("server socket created\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void cancel()
        {
            cancelled = true;
            if (null != serverSocket) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run()
        {
            logger.putt("WaitConnectionThread.run\n");
            setState2(2, true); // signal a server connection
            if (null == serverSocket) {
                setState2(1, true);
                return;
            }
            try {
                // Blocking call, returns when the connection succeeded.
                logger.putt("waiting for connection...\n");
                // Blocks until a client connects or cancel() closes the server socket. Closing
                // makes accept throw, which posts Fail (1) unless cancel() was called.
                clientSocket = serverSocket.accept();
                logger.putt("socket accepted\n");
                remoteDevice = clientSocket.getRemoteDevice();
                // The field is replaced with the peer's address, so every later message bundle
                // names the connected device.
                address = remoteDevice.getAddress();

                // Start the connected state, passing the connected socket
                connected(clientSocket, remoteDevice, true);
            } catch (IOException e) {
                logger.putt("connection failed: %s\n", e.toString());
                if (!cancelled) setState2(1, true); // signal a server connection
            }

            // stop waiting for connections -- close server socket
            try {
                // Only the listening socket is closed here; the accepted socket now belongs to
                // ConnectedThread.
                serverSocket.close();
                logger.putt("server socket closed\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } // end of WaitConnectionThread.run()
    } // end of class WaitConnectionThread extends Thread

    /**
     * cancelled starts true and is cleared in the constructor and again in run(); run() hands the
     * socket to connected() only if neither cancel() nor a failure has set it since.
     */
    private class ConnectThread extends Thread {

        private BluetoothSocket socket;
        private final BluetoothDevice device;
        boolean cancelled = true;

        public ConnectThread(String deviceAddress) {

            logger.putt("BluetoothService.ConnectThread\n");
            device = adapter.getRemoteDevice(deviceAddress);
            cancelled = false;
            String strDeviceName = device.getName();
            BluetoothSocket tmp = null;


            // Names containing one of the listed fragments, unless Build.MODEL is exactly the
            // listed model, first get an insecure socket on channel 1 from a hidden method found
            // by reflection. A null name skips both reflective attempts.
            if(strDeviceName!=null &&
                    ((strDeviceName.contains("KDC200")
                            || strDeviceName.contains("KDC300")
                            || strDeviceName.contains("idchamp")
                            || strDeviceName.contains("idChamp-1128")
                            || strDeviceName.contains("-US-1128")
                            || strDeviceName.contains("Socket CHS")
                            || strDeviceName.contains("iRunt")
                            || strDeviceName.contains("Scanfob")
                            || strDeviceName.contains("OPN-3002i")

            )) && (!(Build.MODEL.contentEquals("ME173X")))
            )
            {
                int iPortFOR_AUNDROID = 1;

                try {

                    logger.putt("try to create insecure RFCOMM socket to device (%s) using reflection\n", device.getAddress());
                    tmp = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(device, iPortFOR_AUNDROID);
                    logger.putt("insecure socket created\n");
                } catch (SecurityException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                }
            }
            // Second attempt, whenever no socket exists yet: the hidden createRfcommSocket on
            // channel 1, skipped when the name contains the listed fragment.
            if (null ==tmp)
            {

                if ((strDeviceName!=null) &&(!strDeviceName.contains("1862U")))
                {
                    try {
                        int iPortFOR_AUNDROID = 1;


                        logger.putt("try to create RFCOMM socket to device (%s) using reflection\n", device.getAddress());
                        tmp = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, iPortFOR_AUNDROID);

                        logger.putt("socket created\n");

                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        logger.putt("socket fail: %s\n", e.toString());
                    }
                }
            }


            // Last resort: a socket located through the SPP service record. If this also fails,
            // socket stays null and run() ends in the generic Exception branch with Fail (1).
            if(null == tmp)
            {
                logger.putt("Reflection failed\n");
                try
                {

                    //try to create SPP
                    logger.putt("try to create RFCOMM socket to device (%s) using RDP\n", device.getAddress());
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    logger.putt("ERROR createRfcommToServiceRecord: %s\n", e.toString());

                }
            }

            socket = tmp;
        }

        /**
         * Closing the socket makes a blocked connect() in run() throw, which takes the failure
         * path.
         */
        public void cancel()
        {
            logger.putt("ConnectThread.cancel\n");
            try {
                cancelled = true;
                if (null != socket) socket.close();
                logger.putt("socket closed\n");
            } catch (IOException e) {
                Log.e("BluetoothService", "close() of connect socket failed", e);
                logger.putt("close socket exception: %s\n", e.toString());
            }
        }

        public void run() {
            logger.putt("BluetoothService.ConnectThread.run\n");
            Log.i("BluetoothService", "BEGIN mConnectThread");
            setName("ConnectThread");
            cancelled = false;
            // Always cancel discovery because it will slow down a connection
            adapter.cancelDiscovery();
            // Make a connection to the BluetoothSocket
            logger.putt("try to connect to socket\n");
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception

                socket.connect();
                logger.putt("after connection\n");
            } catch (IOException e) {
                // connectionFailed posts Fail (1), and through stopThreads it cancels the current
                // ConnectThread, which closes its socket; the close below is a second attempt.
                cancelled = true;
                logger.putt("couldn't connect to socket: %s\n", e.toString());
                connectionFailed();
                try {
                    socket.close();
                } catch (IOException ee) {
                    Log.e("BluetoothService", "unable to close() socket during connection failure", ee);
                    logger.putt("couldn't close socket during connection fail: %s\n", e.toString());
                }

                if (!manualConnect)
                {// not a manual connection: stop the running threads
                    logger.putt("This is not manual connection. Try to restart service\n");
                    stop();
                }
                return;
            }
            catch(Exception ee)
            {
                // Reached, for example, when no socket could be created and connect() is called on
                // null.
                cancelled = true;
                connectionFailed();
                return;
            }
            // Reset the ConnectThread because we're done
            synchronized (BluetoothThread.this)
            {
                // Must be cleared before connected(), which would otherwise cancel this thread and
                // close the socket it just opened.
                connectThread = null;
            }
            if (!cancelled) connected(socket, device, false);
        }
    } // end of class ConnectThread extends Thread



    /**
     * Owns the connected socket: run() reads from it until an IOException, write() sends on the
     * caller's thread, and cancel() closes it.
     */
    private class ConnectedThread extends Thread
    {
        private final InputStream inputStream;
        private final OutputStream outputStream;
        BluetoothSocket socket = null;
        public ConnectedThread(BluetoothSocket socket)
        {

            Log.d("BluetoothService", "create ConnectedThread");
            logger.putt("create connectedthread\n" );
            this.socket = null;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the BluetoothSocket input and output streams
            try {
                // If getting a stream throws, this.socket stays null, as does any stream not yet
                // obtained.
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();

                this.socket = socket;


            }
            catch (IOException e) {
                Log.e("BluetoothService", "temp sockets not created", e);
            }
            inputStream = tmpIn;
            outputStream = tmpOut;



        }

        public void write(byte[] buffer)
        {
            logger.putt("Send raw data (%d)\n", buffer.length);
            logger.putHex(buffer, -1);
            try {
                // A write error is only logged and changes no state.
                outputStream.write(buffer);
            } catch (IOException e) {
                Log.e("BluetoothService", "Exception during write", e);
            }
        }

        public void run()
        {
            Log.i("BluetoothService", "BEGIN mConnectedThread");
            logger.putt("connected thread run\n" );
            // Up to 2048 bytes per read; each chunk is copied into an exact-size array so the
            // reused buffer can be overwritten by the next read.
            byte[] buffer = new byte[2048];
            int bytes;
            while (!stopRequested)
            {
                try {
                    // Read from the InputStream
                    bytes = inputStream.read(buffer);
                    if (bytes > 0)
                    {
                        logger.putt("Raw data (%d)\n", bytes);
                        byte[] readBuf = new byte[bytes];
                        System.arraycopy(buffer, 0, readBuf, 0, bytes);
                        // Posting under the outer monitor orders data messages with the state
                        // messages that synchronized methods post.
                        synchronized (BluetoothThread.this)
                        {
                            // Message 112 carries the byte count in arg1, -1 in arg2, and the
                            // address and bytes in its bundle.
                            Message msg = Message.obtain(handler, 112, bytes, -1);
                            Bundle bundle = new Bundle();
                            bundle.putString("address", address);
                            bundle.putByteArray("data",readBuf);
                            msg.setData(bundle);
                            msg.sendToTarget();
                        }

                    }
                    else
                    {
                        // A zero or negative read result is only logged, and the loop reads again.
                        logger.putt("no data\n");
                    }
                } catch (IOException e) {
                    logger.putt("Connected thread exception: %s\n", e.getMessage());

                    // Only a user-requested stop whose exception text names a canceled operation
                    // or a closed socket counts as an interruption (state 0); any other read
                    // failure is reported as Lost (4).
                    if (stopRequested &&
                            ((e.getMessage().contains("Operation Canceled"))
                        || (e.getMessage().contains("bt socket closed")))) {
                        logger.putt("WARNING: connection interrupted by user!\n");
                        connectionInterrupted(); // due to user request
                    }
                    else
                    {logger.putt("WARNING: connection lost but not canceled!\n");
                        connectionLost();/// completely lost
                    }
                    // Either way, the thread ends after the failure has been reported.
                    break;
                }
            }
        }

        public void cancel()
        {
            logger.putt("connected thread. cancel\n" );
            try {
                // Closing the streams and socket makes a blocked read in run() throw, and the
                // catch there classifies the exception.
                inputStream.close();
                outputStream.close();
                logger.putt("streams closed closed.\n" );
                socket.close();
            } catch (IOException e) {
                logger.putt("close. exception:%s\n" , e.toString());
                Log.e("BluetoothService", "close() of connect socket failed", e);
            }
        }

    }//end of class ConnectedThread extends Thread



}
