// Stand-in for the serial barcode engine of the LFR1102 (a device): the barcodes a run shows it are
// decoded by stubs/sdk/.../pda/scan/ScanThread on the next triggers.
package com.garrobex.serialdevicemanager.pda.scan;

public class BarcodeEngineStandIn {
    public static void show(String barcode) {
        synchronized (ScanThread.decoded) {
            ScanThread.decoded.add(barcode);
        }
    }
}
