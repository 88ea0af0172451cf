// Stand-in for the barcode engine of the XG200 handheld (a device): a run puts barcodes in view;
// the engine side of stubs/sdk/device/sdk/ScanManager decodes them while its trigger is on.
package device.sdk;

import android.content.Context;

public class ScanEngineStandIn {
    public static void show(Context context, String barcode) {
        ScanManager.context = context.getApplicationContext();
        synchronized (ScanManager.inView) {
            ScanManager.inView.add(barcode);
        }
        if (ScanManager.current != null) ScanManager.current.decodeIfTriggered();
    }
}
