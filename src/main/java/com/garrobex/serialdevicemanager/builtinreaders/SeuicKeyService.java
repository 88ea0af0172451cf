/*
 * A bound service that relays the scanner's system broadcasts into app-local broadcasts and
 * triggers a scan by sending a system broadcast. The receiver is registered in onCreate and
 * unregistered in onDestroy, so relaying lasts only as long as the service exists.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.loggerlib.Logger;

/**
 * Bridges the PDT-90P scanner to SEUICScanner: SendCommandScan triggers the scanner, and the
 * scanner's barcodes ("seuic.android.scanner.code", extra "code") and key presses
 * ("seuic.android.scanner.key", extra "key") come back as the local broadcasts
 * "seuic.android.scanner.code_sdm" and "seuic.android.scanner.key_down".
 */
public class SeuicKeyService extends Service {
    /**
     * Lets a bound client get this service so it can call setLogger and SendCommandScan.
     */
    private final IBinder binder = new SeuicKeyBinder();
    private Logger logger;

    public class SeuicKeyBinder extends Binder {
        public SeuicKeyService getService() { return SeuicKeyService.this; }
    }

    private final BroadcastReceiver scannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent local;
            if ("seuic.android.scanner.code".equals(intent.getAction())) {
                local = new Intent("seuic.android.scanner.code_sdm");
                local.putExtra("code", intent.getStringExtra("code"));
            } else {
                local = new Intent("seuic.android.scanner.key_down");
                local.putExtra("key", intent.getIntExtra("key", -1));
            }
            // Nothing is logged until a client calls setLogger.
            if (logger != null) logger.putt("SeuicKeyService.onReceive: %s\n", intent.getAction());
            LocalBroadcastManager.getInstance(context).sendBroadcast(local);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("seuic.android.scanner.code");
        filter.addAction("seuic.android.scanner.key");
        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_EXPORTED lets
        // broadcasts sent by the scanner's own app reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(scannerReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(scannerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(scannerReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    public void setLogger(Logger logger) { this.logger = logger; }

    public void SendCommandScan() {
        // A global broadcast with no extras; the barcode it produces comes back through
        // scannerReceiver.
        sendBroadcast(new Intent("seuic.android.scanner.trigger"));
    }
}
