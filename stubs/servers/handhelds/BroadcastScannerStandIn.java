// Stand-in for the broadcast-driven scanners of the LFR1115 and PDT-90P handhelds and the Juno
// T41 RFID service (devices): it records the command broadcasts the app sends, and on a trigger
// answers with the barcode or tag a run put in view, as the device's result broadcast.
package handhelds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BroadcastScannerStandIn extends BroadcastReceiver {
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    final LinkedList<String> inView = new LinkedList<>();
    final String trigger;

    /** Listens to the device's command actions; the first is the one that triggers a read. */
    public BroadcastScannerStandIn(Context context, String... actions) {
        trigger = actions[0];
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        if (Build.VERSION.SDK_INT >= 33) context.getApplicationContext().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        else context.getApplicationContext().registerReceiver(this, filter);
    }

    public synchronized void show(String scan) {
        inView.add(scan);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        commands.add(intent.getAction());
        if (!intent.getAction().equals(trigger) || inView.isEmpty()) return;
        String scan = inView.removeFirst();
        switch (trigger) {
            case "com.rfid.SCAN_CMD":
                context.sendBroadcast(new Intent("com.rfid.SCAN").putExtra("data", scan.getBytes(StandardCharsets.ISO_8859_1)));
                break;
            case "seuic.android.scanner.trigger":
                context.sendBroadcast(new Intent("seuic.android.scanner.code").putExtra("code", scan));
                break;
            default:
                context.sendBroadcast(new Intent("com.sdgsystems.android.rfid.RFID_TAG_SCANNED").putExtra("com.sdgsystems.android.rfid.FIELD_ID", scan));
        }
    }
}
