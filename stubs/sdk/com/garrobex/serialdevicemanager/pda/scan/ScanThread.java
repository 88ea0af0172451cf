// Stand-in for the vendor serial-port scan thread of the LFR1102 barcode engine (not available here); only the members the project calls.
package com.garrobex.serialdevicemanager.pda.scan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

/**
 * Drives the barcode engine on its serial port: scan() triggers a read, stopScan() ends it; each
 * trigger gives the next barcode the engine decodes, sent to the handler as message 1001 with "data".
 */
public class ScanThread extends Thread {
    static final LinkedList<String> decoded = new LinkedList<>();
    final Handler handler;
    volatile boolean triggered;

    public ScanThread(Handler handler) {
        this.handler = handler;
    }

    public void scan() { triggered = true; }

    public void stopScan() { triggered = false; }

    @Override
    public void run() {
        while (!isInterrupted()) {
            String barcode = null;
            synchronized (decoded) {
                if (triggered && !decoded.isEmpty()) {
                    barcode = decoded.removeFirst();
                    triggered = false;
                }
            }
            if (barcode != null) {
                Message msg = handler.obtainMessage(1001);
                Bundle b = new Bundle();
                b.putString("data", barcode);
                msg.setData(b);
                handler.sendMessage(msg);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
