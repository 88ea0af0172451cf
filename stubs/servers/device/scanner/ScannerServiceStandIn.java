// Stand-in for the "ScannerService" system service of the XG3 handheld (a device): it records the
// commands it gets, and while its trigger is on decodes the barcodes a run puts in view,
// announcing each with the "device.scanner.USERMSG" broadcast.
package device.scanner;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ScannerServiceStandIn extends IScannerService.Stub {
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    final LinkedList<String> inView = new LinkedList<>();
    final Context context;
    String last = "READ_FAIL";
    int triggerMode;
    boolean triggerOn;

    public ScannerServiceStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void show(String barcode) {
        inView.add(barcode);
        decodeIfTriggered();
    }

    synchronized void decodeIfTriggered() {
        while (triggerOn && !inView.isEmpty()) {
            last = inView.removeFirst();
            context.sendBroadcast(new Intent("device.scanner.USERMSG"));
            if (triggerMode != 2) triggerOn = false;
        }
    }

    @Override public void aDecodeAPIInit() { commands.add("init"); }
    @Override public void aDecodeAPIDeinit() { commands.add("deinit"); }
    @Override public synchronized void aDecodeGetResult(DecodeResult result) { result.set(last); }
    @Override public void aDecodeSetDecodeEnable(int enable) { commands.add("decode " + enable); }
    @Override public void aDecodeSetResultType(int type) { commands.add("result type " + type); }
    @Override public synchronized void aDecodeSetTriggerMode(int mode) {
        commands.add("trigger mode " + mode);
        triggerMode = mode;
        if (mode == 2) triggerOn = true;
        decodeIfTriggered();
    }
    @Override public synchronized void aDecodeSetTriggerOn(int on) {
        commands.add("trigger " + on);
        triggerOn = on == 1;
        decodeIfTriggered();
    }
    @Override public void aDecodeSymSetEnable(int symId, int enable) { commands.add("symbology " + symId + " " + enable); }
}
