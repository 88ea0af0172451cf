/*
 * Bridges USB serial devices served by the UART library into the app's device list and message
 * handler. init asks UartManager for an instance; when ApiCallback receives the manager it
 * registers AvailablCallback, enumerates devices into DeviceListSingleton through
 * addToDeviceManagerList, and after 500 ms asks SdmHandler to reconnect the first listed device.
 * openTrimbleUsbEM matches an address to a listed UART, opens it at a baud chosen from the display
 * name, and starts a thread whose readLoop posts received bytes to handler_parse; writeTrimble
 * sends bytes on the same device. mUartManager, mUartDevice and handler_parse are shared by all of
 * these, so init must come before opening, opening before reads and writes, and deinit closes the
 * device and joins the reader.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garrobex.siousblib.SioUSBUtils;
import com.trimble.empower.uart.UartApiStatusCallback;
import com.trimble.empower.uart.UartDevice;
import com.trimble.empower.uart.UartDeviceInfo;
import com.trimble.empower.uart.UartEventListener;
import com.trimble.empower.uart.UartException;
import com.trimble.empower.uart.UartManager;

/**
 * Only the most recently opened device is kept: each successful openUARTdevice overwrites
 * mUartDevice and mReadThread, and writeTrimble and deinit act on that one device.
 */
public class TrimbleEM  {

    /**
     * Created in init, registered in onUartApiConnected and unregistered in deinit; the same
     * instance must reach both calls, so it must not be replaced in between.
     */
    AvailablCallback mAvailabilityCallback ;
    /**
     * new Handler() without a Looper argument binds to the calling thread's looper, so init must
     * run on a thread that has one; availability events are delivered there.
     */
    Handler mAvailablHandler;

    private static final String TAG = "UART_Trimble" ;
    private static final boolean D = true;

    /**
     * Indexes into ASSIGNED_USB_DEVICE_NAMES_EM; index 3 (OEM200) selects the "EM-NF3" name, and
     * getBaudEM and addToDeviceManagerList both rely on this pairing.
     */
    public static final int ASSIGNED_USB_DEVICE_RS3 = 0 ;
    public static final int ASSIGNED_USB_DEVICE_RS4 = 1 ;
    public static final int ASSIGNED_USB_DEVICE_NF2 = 2 ;
    public static final int ASSIGNED_USB_DEVICE_OEM200 = 3;
    public static final int ASSIGNED_USB_DEVICE_NF4 = 4 ;

    public static final String[] ASSIGNED_USB_DEVICE_NAMES_EM = {"idChamp EM-RS3", "idChamp EM-RS4", "idChamp EM-NF2", "idChamp EM-NF3", "idChamp NF4"};
    /**
     * Compared by exact string equality with SioUSBUtils.getUSBDeviceAddress output, so each must
     * be written exactly as that formatter produces it, including the newline and the hex digit
     * count.
     */
    public static final String sNomadAddrRS3 = "PID:0x6FA0\nVID:0x403";
    public static final String sNomadAddrRS4 = "PID:0x6FA1\nVID:0x403";
    public static final String sNomadAddrNF2 = "PID:0x0428\nVID:0x09D8";
    public static final String sNomadAddrOEM200 = "PID:0x6FA3\nVID:0x403";
    public static final String sNomadAddrNF4 = "PID:0x6FA2\nVID:0x403";

    /**
     * Only stores the context; nothing touches the UART library until init is called.
     */
    TrimbleEM (Context mContext)
    {
        this.mContext = mContext;
    }

    // UART Trimble
    UartDeviceInfo[] mUartDeviceInfo = null;
    private UartManager mUartManager = null;
    /**
     * The same callback object is passed to both acquireInstance and releaseInstance, so it is
     * final and created once per instance.
     */
    private final ApiCallback mApiCallback = new ApiCallback();	// apicolback
    private UartDevice mUartDevice;		// uart nomad EM хэндл дескриптор
    /**
     * Probe order used by findbaud; the first rate at which the device answers wins, so earlier
     * entries are tried first.
     */
    private static final int[] mSupportedBauds = {9600, 57600, 115200, 230400, 38400, 28800, 19200, 14400, 2400, 1200};
    /**
     * Last value passed to setState; it is read only to log the old-to-new transition.
     */
    private int mState;

    SdmHandler sdmHandler = null;
    DeviceListSingleton devListSingl = null;
    /**
     * Set by the delayed auto-connect in onUartApiConnected when at least one device is listed;
     * here it is only logged.
     */
    boolean bFirstConnect = false;
    /**
     * Gates isTrimbleDevice; set at the start of init and never cleared in this class, not even by
     * deinit.
     */
    boolean bInit = false;

    /**
     * Target for both state messages (what 113) and data messages (what 112); it is assigned on
     * each openTrimbleUsbEM call, and setState does nothing while it is null.
     */
    Handler handler_parse;

    Context mContext;

    /**
     * Started by openUARTdevice; deinit interrupts it and waits for it to end.
     */
    private Thread mReadThread;		// uart nomad EM read data thread

    // оповещение об изменении конфигурации usb устройств
    private class AvailablCallback implements UartManager.AvailabilityCallback {
        @Override
        public void onUartDeviceAvailable(UartDeviceInfo uartDeviceInfo) {
            // A device with a non-null UsbDevice is handed to SdmHandler for reconnection; the
            // unavailable and removed events below are only logged and change no state.
            UsbDevice uD = uartDeviceInfo.getUsbDevice();
            SdmHandler.gLogger.putt("TrimbleEM.onUartDeviceAvailable[bFirstConnect=%B]: %s\n", bFirstConnect, uD != null ? uD.getDeviceName() : null);
            SdmHandler.gLogger.putt("AvailablCallback.onUartDeviceAvailable.tryReconnectUsbDevice\n");
            if (uD != null) sdmHandler.tryReconnectUsbDevice(uD);
        }

        @Override
        public void onUartDeviceUnavailable(UartDeviceInfo uartDeviceInfo) {
            UsbDevice uD = uartDeviceInfo.getUsbDevice();
            SdmHandler.gLogger.putt("TrimbleEM.onUartDeviceUnavailable: %s\n", uD != null ? uD.getDeviceName() : null);
        }

        @Override
        public void onUartDeviceRemoved(UartDeviceInfo uartDeviceInfo) {
            UsbDevice uD = uartDeviceInfo.getUsbDevice();
            SdmHandler.gLogger.putt("TrimbleEM.onUartDeviceRemoved:  %s\n", uD != null ? uD.getDeviceName() : null);
        }

    }

    /**
     * Steps run in this order because onUartApiConnected registers mAvailabilityCallback with
     * mAvailablHandler and, through updateUartDeviceList, uses sdmHandler and devListSingl, so all
     * four must be set before that callback runs.
     */
    public void  init(){
        bInit = true;
        mAvailabilityCallback = new AvailablCallback();
        mAvailablHandler = new Handler();

        SdmHandler.gLogger.putt("TrimbleEM.UartManager.acquireInstance\n");
        // The manager is not returned here; it arrives in mApiCallback.onUartApiConnected, and
        // until then mUartManager stays null and updateUartDeviceList does nothing.
        UartManager.acquireInstance(mContext.getApplicationContext(), mApiCallback);    // с этого метода начинается отслеживание подключенного/отключенного устройства
        sdmHandler = SdmSingleton.getInstance();
        devListSingl = DeviceListSingleton.getInstance();
    }
    public void  deinit(){
        SdmHandler.gLogger.putt("TrimbleEM.UartManager.releaseInstance\n");
        // The availability callback is unregistered whenever the manager is still connected. Closing happens
        // before the read thread is interrupted and joined, and join waits for readLoop to leave
        // its loop.
        if (mUartManager != null) {
            try {
                mUartManager.unregisterAvailabilityCallback(mAvailabilityCallback);
            } catch (UartException e) {
                e.printStackTrace();
            }
        }
        if(mUartDevice!=null) {
            try {
                mUartDevice.close();
            } catch (UartException e) {
                e.printStackTrace();
            }
        }
        if (mReadThread != null) {
            mReadThread.interrupt();
            try {
                mReadThread.join();
            } catch (InterruptedException e) {}
            mReadThread = null;
        }
        // Clearing the device makes later writeTrimble calls no-ops; releaseInstance must receive
        // the same callback that acquired the manager.
        mUartDevice = null;
        UartManager.releaseInstance(mApiCallback);
    }


    private	void appendLine(final String message){
        appendString(message +"\n");
    }
    private	void appendString(final String message){
        SdmHandler.gLogger.putt("TrimbleEM:%s", message);
    }

    /**
     * Before init every address is rejected, so callers route it elsewhere; after init the result
     * is true only for an exact match with one of the five address constants, and DevName must not
     * be null.
     */
    public boolean isTrimbleDevice(String DevName) {
        if (!bInit) {
            SdmHandler.gLogger.putt("isTrimbleDevice. Not Inited. return\n");
            return false;
        }
        // 0 - rs3, 1-rs4, 2-nf2, 3 oem200
        boolean rt = (DevName.equals(TrimbleEM.sNomadAddrRS3) ||
                DevName.equals(TrimbleEM.sNomadAddrRS4) ||
                DevName.equals(TrimbleEM.sNomadAddrNF2) ||
                DevName.equals(TrimbleEM.sNomadAddrOEM200) ||
                DevName.equals(TrimbleEM.sNomadAddrNF4));
        if (SdmHandler.gLogger != null) {
            SdmHandler.gLogger.putt("isTrimbleDevice[%s].ret:%B\n",DevName, rt);
        }
        return rt;
    }

    /**
     * Refreshes the UART list, takes the first entry whose USB address equals deviceAddress and
     * opens it at getBaudEM(UsbName). For example, "PID:0x6FA1\nVID:0x403" with UsbName "idChamp
     * EM-RS4" opens at 115200. The loop stops at the first address match whether or not the open
     * succeeds, so a second device with the same address is never tried.
     */
    public boolean openTrimbleUsbEM(Handler hnd, String context, String deviceAddress, String UsbName) {
        SdmHandler.gLogger.putt("openTrimbleUsbEM\n");
        // A false return means the address is not one of the five listed ones, so the caller can
        // route it elsewhere.
        if (!isTrimbleDevice(deviceAddress)) {
            return false;
        } else {
            updateUartDeviceList();	// Обновляем список Uart устройств для работы с EM
            int deviceCount = mUartDeviceInfo != null ? mUartDeviceInfo.length : 0;
            SdmHandler.gLogger.putt("openTrimbleUsbEM[cnt:%d]:%s [%s] %s\n",deviceCount, context, deviceAddress, UsbName );
            handler_parse = hnd;
            boolean rt = false;
            if (mUartDeviceInfo != null) {
                for (UartDeviceInfo info : mUartDeviceInfo) {
                    UsbDevice udevice = info.getUsbDevice();
                    if ((SioUSBUtils.getUSBDeviceAddress(udevice).equals(deviceAddress))) {
                        int baud = getBaudEM(UsbName);
                        int ret = openUARTdevice(info, baud);
                        if (ret == 0) {
                            rt = true;
                            break;
                        }
                        break;
                    }
                }
            }
            // Fail is reported also when no listed UART matches; true still tells the caller that
            // this Trimble address is handled here and must not go to SioUSB.
            if (!rt) setState(1, deviceAddress);
            SdmHandler.gLogger.putt("openTrimbleUsbEM.ret:%B\n",rt);
            return true;
        }
    }

    // строим лист из устройств
    void updateUartDeviceList ()
    {
        appendLine("updateUartDeviceListd\n");
        if(mUartManager!=null)
        {
            try {
                mUartDeviceInfo = mUartManager.getDeviceInfoList();
            } catch (UartException e) {
                Log.e(TAG,"Failed to get device infos");
                fatalError("Failed to get device infos", e);
                return;
            }

            if(mUartDeviceInfo!=null) SdmHandler.gLogger.putt("updateUartDeviceList.mUartDeviceInfo.length: %d\n", mUartDeviceInfo.length);
            if (mUartDeviceInfo != null && mUartDeviceInfo.length > 0) {
                for(int ii=0;ii<mUartDeviceInfo.length;ii++) {
                    boolean isAvail = false;
                    try {
                        // A failed availability query leaves isAvail false, and that affects only
                        // the log line below.
                        isAvail = mUartManager.isDeviceAvailable(mUartDeviceInfo[ii]);
                    } catch (UartException e) {
                        e.printStackTrace();
                    }
                    UsbDevice usbDev = mUartDeviceInfo[ii].getUsbDevice();
                    appendLine( String.format("DevInfoList[%d] [isDeviceAvailable:%B]: Pid:%s Vid:%s Sn:%s Name:%s", ii, isAvail, usbDev.getProductId(), usbDev.getVendorId(), usbDev.getSerialNumber(), usbDev.getDeviceName()) );

                    addToDeviceManagerList(usbDev);
                }
            }
        }
    }



    /**
     * Maps the USB address to a display name, with the OS device name as the fallback. It then
     * creates or reactivates the matching SioDevice, syncs its stored USB name, and pushes the
     * result to the device list, SdmHandler and CallbacksSender, in that order. A null device does
     * nothing.
     */
    void addToDeviceManagerList(UsbDevice uDevice) {		// todo: общий обработчик для сиошных ус-в
        if (uDevice == null) {
        } else {
            SdmHandler.gLogger.putt("TrimbleEM.addToDeviceManagerList [%s]%s \n",SioUSBUtils.getUSBDeviceAddress(uDevice), uDevice.getDeviceName() );
            String nDevName = "";
            // 0 - rs3, 1-rs4, 2-nf2, 3, 4 nf4
            String dAddr = SioUSBUtils.getUSBDeviceAddress(uDevice);
            if (dAddr.equals(TrimbleEM.sNomadAddrRS3)) {
                nDevName = TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_RS3];
            }
            else {if(dAddr.equals(TrimbleEM.sNomadAddrRS4)) {
                nDevName = TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_RS4];
                }
                else {if(dAddr.equals(TrimbleEM.sNomadAddrNF2)) {
                    nDevName = TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_NF2];
                    }
                    else {if(dAddr.equals(TrimbleEM.sNomadAddrOEM200)) {
                        nDevName = TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_OEM200];
                        }
                        else {if(dAddr.equals(TrimbleEM.sNomadAddrNF4)) {
                            nDevName = TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_NF4];
                            }
                            else {
                                nDevName = uDevice.getDeviceName();
                            }
                        }
                    }
                }


            }

            SioDevice dev =  devListSingl.getDevice(SioUSBUtils.getUSBDeviceAddress(uDevice));
            if (dev == null) {
                boolean bHasPerm = false;
                // From Android Q on, UsbDevice.getSerialNumber needs USB permission and throws
                // SecurityException without it, so without permission an empty serial is stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    UsbManager mUsbManager = (UsbManager) (mContext.getSystemService(Context.USB_SERVICE));
                    if (mUsbManager != null && mUsbManager.hasPermission(uDevice)) {
                        bHasPerm = true;
                    }
                } else {
                    bHasPerm = true;
                }
                String SerNo = bHasPerm ? uDevice.getSerialNumber() : "";
                dev = new SioDevice(nDevName, SioUSBUtils.getUSBDeviceAddress(uDevice), SerNo, 4, -1, true, -1);
                dev.setActive(true);
                devListSingl.addDevice(dev);
                SdmHandler.gLogger.putt("TrimbleEM.addToDeviceManagerList: added\n");

            } else {
                if (!dev.getActive()) {
                    dev.setActive(true);
                }
                // An existing entry always gets its name replaced by the mapped name, so any other
                // name set on it is overwritten on each enumeration.
                dev.setDeviceName(nDevName);
                SdmHandler.gLogger.putt("TrimbleEM.addToDeviceManagerList: updated\n");
            }
            // UsbDevice.getDeviceName is the OS device path, which can change after the device is
            // plugged in again; the stored copy is refreshed when it differs.
            if (!dev.getBleName().equals(uDevice.getDeviceName())) {
                String old = dev.getBleName();
                String cur = uDevice.getDeviceName();
                SdmHandler.gLogger.putt("TrimbleEM.Update device UsbName[%s]:\nold:%s\nnew:%s \n",SioUSBUtils.getUSBDeviceAddress(uDevice), old,cur);
                dev.setBleName(uDevice.getDeviceName());
            }

            // The entry is fully updated before these three notifications, so listeners see the
            // final name, serial and active flag.
            devListSingl.updateDeviceMainValue(dev);
            sdmHandler.updateUsbAdress(uDevice);
            CallbacksSender.getInstance().sendUpdateDeviceList(SioUSBUtils.getUSBDeviceAddress(uDevice));
        }
    }


    /**
     * Rates by display name: RS4 gets 115200 and NF2 gets 19200, while RS3, the EM-NF3 name, NF4
     * and any unrecognized name keep 9600. For example, "idChamp EM-NF2" returns 19200.
     */
    private int getBaudEM(String sUsbName) {
        int rt = 9600;
        if (sUsbName.equals(TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_RS3])) {        // "idChamp EM-RS3"
            // по умолчанию;
        } else if (sUsbName.equals(TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_OEM200])) {        // "idChamp EM-NF3"
            // по умолчанию
        } else if (sUsbName.equals(TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_NF4])) {        // "idChamp NF4"
            // по умолчанию
        } else if (sUsbName.equals(TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_RS4])) {        // "idChamp EM-RS4"
            rt = 115200;
        } else if (sUsbName.equals(TrimbleEM.ASSIGNED_USB_DEVICE_NAMES_EM[TrimbleEM.ASSIGNED_USB_DEVICE_NF2])) {        // "idChamp EM-NF2"
            rt = 19200;
        }
        SdmHandler.gLogger.putt("getBaudEM[%s]: %d\n",sUsbName, rt);
        return rt;
    }

    // перебираем скорости, пока устройство не ответит символом '>'
    private int findbaud() {
        final byte[] buffer = new byte[128];
        int foundBaud = 0;
        for (int baud : mSupportedBauds) {
            if (Thread.interrupted()) {
                break;
            }
            try {
                Log.d(TAG, "Setting baud rate: " + baud);
                appendLine("Trying baud rate: " + baud);
                if (!mUartDevice.setBaudRate(baud)) {
                    Log.e(TAG, "Failed to set baud rate: " + baud);
                    return 0;
                }
                // ждем, пока линия не замолчит на 500 мс
                long startTm = System.currentTimeMillis();
                Log.d(TAG, "Waiting for purge");
                SdmHandler.gLogger.putt("Waiting for purge.\n");
                while (true) {
                    if (mUartDevice.bytesAvailable() != 0) {
                        mUartDevice.purge(UartDevice.PurgeType.TX_AND_RX_BUFS);
                        startTm = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - startTm > 500) {
                        break;
                    } else {
                        Thread.sleep(5);
                    }
                }
                Log.d(TAG, "UART purge complete");
                mUartDevice.setDtr();
                long dtrTm = System.currentTimeMillis();
                boolean found = false;
                // Reads one byte at a time and discards anything other than '>'; dtrTm is never
                // reset, so a silent line gives up 500 ms after DTR was raised.
                while (!found) {
                    int avail = mUartDevice.bytesAvailable();
                    if (avail != 0) {
                        int bytesRead = mUartDevice.read(buffer, 0, 1);
                        if (bytesRead < 0) {
                            Log.d(TAG, "read returned error: " + avail);
                            return 0;
                        }
                        if (bytesRead > 0 && buffer[0] == '>') {
                            Log.d(TAG, "Found '>'");
                            foundBaud = baud;
                            found = true;
                        }
                        // Skipping the timeout check while bytes keep arriving means a steady
                        // stream without '>' can hold this loop past 500 ms.
                        continue;
                    }
                    if (System.currentTimeMillis() - dtrTm > 500) {
                        break;
                    }
                    Thread.sleep(5);
                }
                // DTR is cleared here and again in finally, so it drops even when an exception
                // ends this rate's attempt.
                mUartDevice.clearDtr();
                if (found) {
                    appendLine("Communication successful at baud: " + baud);
                    break;
                }
            } catch (InterruptedException | UartException e) {
                fatalError("Failed to establish baud rate", e);
            } finally {
                try {
                    mUartDevice.clearDtr();
                } catch (UartException e) {}
            }
        }
        appendLine("Device ready");
        return foundBaud;
    }


    // 0- ок, 1 ошибка конфигурации uart, 2 ошибка невозможно установить baud rate, 3 ошибка открытия порта
    int openUARTdevice(UartDeviceInfo devInfo, int baudRate) {

        try {
            appendLine(String.format("Opening UART device: %s", devInfo.getUsbDevice().getDeviceName()));
            boolean isAvail = mUartManager.isDeviceAvailable(devInfo);
            appendLine(String.format("isDeviceAvailable: %B",isAvail));
            if (isAvail) {
                // An exception from openDevice reaches the catch below and returns 3, the same
                // code as an unavailable device.
                mUartDevice = mUartManager.openDevice(devInfo, baudRate, UartDevice.DataBits.BITS_8, UartDevice.Parity.NONE,
                        UartDevice.StopBits.BITS_1, UartDevice.FlowControl.NONE, 0, 0); // Specify Xon/Xoff chars here if Xon/Xoff flow control is enabled.
            if (mUartDevice == null) {
                appendLine("failed to create UartDevice");
                return 1;
            }
            if (!mUartDevice.setBaudRate(baudRate)) {
                Log.e(TAG, "Failed to set baud rate: " + baudRate);
                appendLine("Failed  to set baud rate");
                return 2;
            }
            setState(3, SioUSBUtils.getUSBDeviceAddress(devInfo.getUsbDevice()));
            // Line and modem notifications are delivered on the main looper and only logged.
            Handler eventHandler = new Handler(Looper.getMainLooper());
            mUartDevice.setEventListener(new UartEventListener() {
                @Override
                public void onBytesAvailable(int i) {
                }

                @Override
                public void onLineStatusChanged(int lineStatus) {
                    appendLine("\nNotification: line status: " + String.format("0x%04x", lineStatus));
                }

                @Override
                public void onModemStatusChanged(int modemStatus) {
                    appendLine("\nNotification: modem status: " + String.format("0x%04x", modemStatus));
                }
            }, 7, eventHandler);

            appendLine("Successfully opened UART device");
            // readLoop reads the mUartDevice field, so the field must be assigned before the
            // thread starts.
            mReadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            });

            mReadThread.start();
        } else {
            appendLine("UART device is not available");
            return 3;
        }
        } catch (UartException e) {
            Log.e(TAG, "Failed to open UART device", e);
            appendLine("Failed to open UART device: " + e.getMessage());
            return 3;
        }
        return 0;
    }

    /**
     * Only logs, and only when e is non-null; a call with a null exception produces no output and
     * changes no state.
     */
    private	void   fatalError(String msg, Exception e)
    {	if	(e != null) {
            msg += "\nException: " + e.getMessage();
            appendLine("fatalError: " + msg);
        }
    }

    //  апи и ддевайс
    private class ApiCallback implements UartApiStatusCallback {
        @Override
        public void onUartApiConnected(UartManager manager) {
            // The manager is stored before registering and listing, because both of those steps
            // read mUartManager.
            mUartManager = manager;
            Log.d(TAG, "onUartApiConnected()");
            appendLine("Connected to UART API");
            try {
                mUartManager.registerAvailabilityCallback(mAvailabilityCallback, mAvailablHandler);
            } catch (UartException e) {
                e.printStackTrace();
                appendLine("registerAvailabilityCallback: " + e.getMessage());
            }
            updateUartDeviceList();

            // delay device connect after init
            int delayTm = 500;//ms
            // new Handler() binds to the looper of the thread delivering this callback; after 500
            // ms only the first listed device is handed to tryReconnectUsbDevice.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    if(mUartDeviceInfo != null && mUartDeviceInfo.length>0) {
                        bFirstConnect=true;
                        UsbDevice FirsUsbDevice =  mUartDeviceInfo[0].getUsbDevice();
                        SdmHandler.gLogger.putt("Timeout %dms. Try to auto-connect\n",delayTm );
                        sdmHandler.tryReconnectUsbDevice(FirsUsbDevice);
                    }
                }
            }, delayTm);

        }

        @Override
        public void onUartApiDisconnected() {
            // With both cleared, updateUartDeviceList does nothing and openTrimbleUsbEM finds no
            // match, so it reports state 1.
            mUartDeviceInfo = null;
            mUartManager = null;
            appendLine("Disconnected from UART API");
        }
    }

    // get data from nomad EM
    private void readLoop(){

        final byte[] buffer = new byte[128];
        Log.d(TAG, "readLoop() started");
        SdmHandler.gLogger.putt("readLoop() started\n");
        String dAddr = "";
        try {
            dAddr = SioUSBUtils.getUSBDeviceAddress(mUartDevice.getInfo().getUsbDevice());
        } catch (UartException e) {
            dAddr="";
            e.printStackTrace();
        }
        while(true){
            if(Thread.interrupted()) {
                break;
            }

            try{

                int bytesRead;
                {
                    bytesRead = mUartDevice.read(buffer, 0, 128);
                    if(bytesRead < 0)
                    {
                        Log.d(TAG, "Encountered end of stream when reading.");
                        SdmHandler.gLogger.putt("Encountered end of stream when reading.\n");
                        break;
                    }
                    if (bytesRead > 0) {
                        Log.d(TAG, "Trimble Raw data length: " + bytesRead);
                        SdmHandler.gLogger.putt("TrimbleEM.Raw data [%s]: %d bytes\n", dAddr, bytesRead);
                        // The same buffer is reused on each read; sendRawDataToClient clones it
                        // before posting, so the next read cannot change a queued message.
                        sendRawDataToClient(buffer, dAddr, bytesRead);
                    }

                }
            }catch (UartException e) {
                // Thread.interrupted clears the flag, so it is set again here to keep the
                // interrupt visible after the loop exits.
                if(!Thread.interrupted()) {
                    fatalError("Error while reading from UART", e);
                }
                else {
                    Thread.currentThread().interrupt();
                }
                setState(1, dAddr);
                break;
            }
        }
    }

    /**
     * Synchronized because it is called both from the read thread and from openTrimbleUsbEM; the
     * message carries the state in arg1 and the address under "address" when it is non-null.
     */
    private synchronized void	setState(int state, final String addrUsb) {
        if (handler_parse != null) {
            Log.d(TAG, "setState() " + mState + " -> " + state);
            SdmHandler.gLogger.putt("TrimbleEM.setState %d -> %d\n", mState, state);
            mState = state;
            // obtain message
            Message message = handler_parse.obtainMessage(113, state, 0);
            Bundle bundle = new Bundle();
            if (addrUsb != null) {
                bundle.putString("address", addrUsb);
            }
            message.setData(bundle);
            // Send the  notification
            message.sendToTarget();
        }
    }

    /**
     * Data is dropped while the listed device's state is 0 or 2; an address missing from the list
     * is still forwarded.
     */
    public synchronized void sendRawDataToClient(byte[] msg, final String addrUsb, int len) {
        Log.d(TAG, "TrimbleEM.sendRawDataToClient");

        SioDevice sioDevice = devListSingl.getDevice(addrUsb);
        if ((sioDevice  != null) && ((sioDevice.getDeviceState() == 0) || (sioDevice.getDeviceState() == 2))) {
            SdmHandler.gLogger.putt("TrimbleEM.sendRawDataToClient[%s] state=%s. Data ignored !!!\n", addrUsb, SioDevice.getDeviceTypeString(sioDevice.getDeviceState()));
        } else {
            // The whole 128-byte buffer is copied, and arg1 tells how many bytes are valid; for
            // example, a 20-byte read posts a 128-byte array with arg1 = 20.
            byte[] misc = msg.clone();
            // obtain message
            Message message = Message.obtain(handler_parse, 112, len, -1);
            Bundle bundle = new Bundle();
            bundle.putString("address", addrUsb);
            bundle.putByteArray("data", misc);
            message.setData(bundle);
            // Send the  notification
            message.sendToTarget();
        }
    }

    /**
     * Does nothing without an open device or with a null msg; the written count is logged but not
     * returned, exceptions are only logged, and deviseName is used only in the log.
     */
    public void writeTrimble(String deviseName, byte[] msg) {
        if (mUartDevice != null) {
            if (msg != null) {
                try {
                    int cnt = mUartDevice.write(msg, msg.length, false);
                    SdmHandler.gLogger.putt("TrimbleEM.writeTrimble[%s] [written: %d]: %d bytes\n",deviseName,  cnt, msg.length);
                    // The payload is logged twice, once decoded as text with the default charset
                    // and once as hex.
                    SdmHandler.gLogger.put(new String(msg) + "\n");
                    SdmHandler.gLogger.putHex(msg);
                } catch (UartException e) {
                    e.printStackTrace();
                    SdmHandler.gLogger.putt("TrimbleEM.writeTrimble exception: %s\n", e.getMessage());
                }
            }
        }
    }
}
