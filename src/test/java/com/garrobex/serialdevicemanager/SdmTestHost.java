/*
 * Starts the SDM the way an app would and keeps what reaches the app as text in events, for tests
 * to wait on and check. start() turns Bluetooth on, lets real services bind and listens once for
 * the progress and built-in reader broadcasts. It then turns logging on and calls init with
 * callbacks that append scan and state lines. await() polls a condition while driving the main
 * looper, stop() deinits, and scans() picks out the scan lines.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's side of the SDM in tests: starts it as an app does (Bluetooth on, services bound by the
 * host) and writes what reaches the app into events: "scan <addr> <builtInType> <ant> <rssi> <data>",
 * "state <addr> <state>", "progress <text>" and the MESSAGE_* broadcasts by name.
 */
public class SdmTestHost {
    public final List<String> events = new CopyOnWriteArrayList<>();
    public Application app;
    /**
     * Keeps a second start() from registering another receiver, which would record each broadcast
     * twice.
     */
    boolean listening;

    public SdmTestHost start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Robolectric binds real services only while this property is set; stop() clears it again.
        System.setProperty("robolectric.bindRealServices", "true");
        if (!listening) LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action minus the shared prefix gives the bare message name; progress
                // messages add their text after "progress ".
                String action = intent.getAction().substring(CallbacksSender.PREFIX.length());
                events.add(action.equals("MESSAGE_PROGRESS_UI") ? "progress " + intent.getStringExtra(CallbacksSender.EXTRA_TEXT) : action);
            }
        }, filter("MESSAGE_PROGRESS_UI", "MESSAGE_BUILTIN_READER_INITIALISED"));
        listening = true;
        // Logging goes to sdm_log.txt in the app's files directory before init.
        SdmSingleton.getInstance().setLogging(app, true, new File(app.getFilesDir(), "sdm_log.txt").getPath());
        // init must return 0; the callbacks record scan and state lines, and DEX results are
        // ignored.
        assertEquals(0, SdmSingleton.getInstance().init(app, new iSdmCallbacks() {
            public void onReceiveData(String a, int type, int builtIn, int ant, int rssi, Object d) { events.add("scan " + a + " " + builtIn + " " + ant + " " + rssi + " " + d); }
            public void onConnectionStatus(String a, int state) { events.add("state " + a + " " + state); }
            public void onDexDataResult(String a, DexStatus s, String m, byte[] d) { }
        }, null));
        // One second of main looper time lets init's posted work and service binding finish before
        // tests use the SDM.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return this;
    }

    static IntentFilter filter(String... messages) {
        IntentFilter f = new IntentFilter();
        for (String m : messages) f.addAction(CallbacksSender.PREFIX + m);
        return f;
    }

    public void stop() {
        SdmSingleton.getInstance().deinit();
        // Runs what deinit posted before the property is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    public void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each 20 ms of looper time plus 20 ms of real sleep, so about ten
        // seconds of real time before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The final idle and check fail the test with the recorded events as the message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    /** Lets what is on its way arrive, for checks that something did not. */
    public void settle() throws InterruptedException {
        // Ten rounds of the same 20 ms step, about 200 ms, with no condition to stop early.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public List<String> scans() {
        // Filters a snapshot of events, so lines added later are not in the returned list.
        return events.stream().filter(e -> e.startsWith("scan ")).toList();
    }
}
