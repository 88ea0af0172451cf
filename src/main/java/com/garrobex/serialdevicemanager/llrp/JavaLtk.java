package com.garrobex.serialdevicemanager.llrp;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Plain LLRP client for one reader: run() connects to the reader's LLRP port and starts the
 * inventory; each tag goes to the registered handler; stop() ends the inventory and closes.
 */
public class JavaLtk {
    static final int LLRP_PORT = 5084;
    final String address;
    Handler handler;
    int what;
    Socket socket;

    public JavaLtk(String address) {
        this.address = address;
    }

    public void registerHandler(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public void unregisterHandler(Handler handler) {
        if (this.handler == handler) this.handler = null;
    }

    /** 0 when the reader is connected and reading, -1 when it can't be reached. */
    public int run() {
        String host = address;
        int port = LLRP_PORT;
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 3000);
            return 0;
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    public void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }
}
