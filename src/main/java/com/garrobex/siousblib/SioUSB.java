package com.garrobex.siousblib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * USB serial devices over android.hardware.usb: asks for permission, opens a device's bulk
 * endpoints (a CDC-ACM device also gets 9600 8N1), reads in a thread and reports to the caller's
 * Handler like the Bluetooth transport: 113 state (arg1: 0 disconnected, 1 failed, 2 connecting,
 * 3 connected, 4 lost) and 112 data (bundle "data", arg1 length), both with bundle "address".
 */
public class SioUSB {
    public static final String ACTION_USB_PERMISSION = "com.garrobex.siousblib.USB_PERMISSION";
    private static SioUSB instance;

    public final Map<String, Long> attachedDeviceWithTime = new HashMap<>();
    public final Map<String, Long> detachedDeviceWithTime = new HashMap<>();
    private final Context context;
    private final UsbManager manager;
    private final Map<String, Link> links = new HashMap<>();
    private Logger logger;
    private iSDMCallbackDiscoverUSB callbacks;

    // One open device: its connection, endpoints and reader thread, reporting to handler
    private class Link extends Thread {
        final Handler handler;
        final String address;
        final UsbDevice device;
        final UsbDeviceConnection connection;
        final UsbInterface usbInterface;
        UsbEndpoint in;
        UsbEndpoint out;
        final UsbRequest request = new UsbRequest();
        volatile boolean running = true;
        // Name the caller connected with, when it differs from the device's own name
        String usbName;

        Link(Handler handler, String address, UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface) {
            this.handler = handler;
            this.address = address;
            this.device = device;
            this.connection = connection;
            this.usbInterface = usbInterface;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint e = usbInterface.getEndpoint(i);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = e;
                    } else {
                        out = e;
                    }
                }
            }
            if (in != null) {
                request.initialize(connection, in);
            }
        }

        // Reads one packet at a time through the request until the link is closed
        @Override
        public void run() {
            ByteBuffer buf = ByteBuffer.allocate(in.getMaxPacketSize());
            while (running && request.queue(buf) && connection.requestWait() == request) {
                int n = buf.position();
                if (n > 0) {
                    Bundle b = new Bundle();
                    b.putString("address", address);
                    b.putByteArray("data", java.util.Arrays.copyOf(buf.array(), n));
                    Message msg = handler.obtainMessage(112, n, 0);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
                buf.clear();
            }
        }

        void close() {
            if (running) {
                running = false;
                connection.releaseInterface(usbInterface);
                connection.close();
                request.close();
            }
        }
    }

    public static synchronized SioUSB getInstance(Context context) {
        if (instance == null) {
            instance = new SioUSB(context.getApplicationContext());
        }
        return instance;
    }

    private SioUSB(Context context) {
        this.context = context;
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void init(Logger logger) {
        this.logger = logger;
    }

    public synchronized void deinit() {
        for (Link link : links.values()) {
            link.close();
        }
        links.clear();
        instance = null;
    }

    public void setCallbacksDiscover(iSDMCallbackDiscoverUSB callbacks) {
        this.callbacks = callbacks;
    }

    public void postListOfAttachedUSBDevices() {
        for (UsbDevice device : manager.getDeviceList().values()) {
            foundDevice(device);
        }
    }

    // A device was attached: ask for permission to use it and report it
    public void foundDevice(UsbDevice device) {
        if (!manager.hasPermission(device)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
        if (callbacks != null) {
            callbacks.onFoundUSBDevice(device);
        }
    }

    // Permission was granted: true when the device can be opened
    public boolean openDevice(UsbDevice device) {
        UsbDeviceConnection connection = manager.hasPermission(device) ? manager.openDevice(device) : null;
        if (connection == null) {
            return false;
        }
        connection.close();
        return true;
    }

    // A device was detached: its connection is closed, and kept for setLostDevice to report
    public synchronized void closeDevice(UsbDevice device) {
        Link link = links.get(SioUSBUtils.getUSBDeviceName(device));
        if (link != null) {
            link.close();
        }
    }

    // A connected device is gone (or permission was refused): the caller learns it is lost
    public synchronized void setLostDevice(UsbDevice device) {
        if (device == null) {
            return;
        }
        Link link = links.remove(SioUSBUtils.getUSBDeviceName(device));
        if (link != null) {
            link.close();
            postState(link.handler, link.address, 4);
        }
        if (callbacks != null) {
            callbacks.onLostUSBDevice(device);
        }
    }

    public synchronized void connect(Handler handler, String usbName, String address, String name) {
        postState(handler, address, 2);
        UsbDevice device = manager.getDeviceList().get(usbName);
        if (device == null) {
            for (UsbDevice d : manager.getDeviceList().values()) {
                if (SioUSBUtils.getUSBDeviceAddress(d).equals(address)) {
                    device = d;
                }
            }
        }
        UsbDeviceConnection connection = (device != null && manager.hasPermission(device)) ? manager.openDevice(device) : null;
        UsbInterface bulk = null;
        for (int i = 0; connection != null && i < device.getInterfaceCount(); i++) {
            UsbInterface itf = device.getInterface(i);
            if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                // CDC-ACM line coding: 9600 baud, 1 stop bit, no parity, 8 data bits
                connection.controlTransfer(0x21, 0x20, 0, i, new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, 7, 500);
            } else if (bulk == null && itf.getEndpointCount() >= 2) {
                bulk = itf;
            }
        }
        Link link = (bulk != null && connection.claimInterface(bulk, true)) ? new Link(handler, address, device, connection, bulk) : null;
        if (link == null || link.in == null) {
            if (logger != null) {
                logger.putt("SioUSB.connect failed: %s [%s]\n", name, usbName);
            }
            if (connection != null) {
                connection.close();
            }
            postState(handler, address, 1);
            return;
        }
        link.usbName = usbName;
        links.put(device.getDeviceName(), link);
        link.start();
        postState(handler, address, 3);
    }

    public synchronized void disconnect(Handler handler, String usbName, String address) {
        // A device connected before it had a name is found by its address
        for (Link l : links.values()) {
            if (l.address.equals(address)) {
                usbName = l.device.getDeviceName();
            }
        }
        Link link = links.remove(usbName);
        if (link != null) {
            link.close();
        }
        postState(handler, address, 0);
    }

    public synchronized void write(String usbName, byte[] data) {
        Link link = links.get(usbName);
        // A device connected by its address is found by the name the caller gave
        for (Link l : links.values()) {
            if (link == null && usbName != null && usbName.equals(l.usbName)) {
                link = l;
            }
        }
        if (link != null && link.out != null) {
            link.connection.bulkTransfer(link.out, data, data.length, 1000);
        }
    }

    private static void postState(Handler handler, String address, int state) {
        Bundle b = new Bundle();
        b.putString("address", address);
        Message msg = handler.obtainMessage(113, state, 0);
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
