/*
 * Drives a paired classic Bluetooth serial-port scanner through the SDM on Robolectric, playing
 * the scanner's side through the shadow RFCOMM socket. The before-method bonds the device on an
 * enabled shadow adapter, and startSdm initialises the SDM with callbacks that append
 * address-bearing "data" and "state" strings to events. The test reaches the SDM's link by asking
 * the same device for a socket on the serial port UUID: its input stream feeder carries what the
 * SDM reads, and its output stream sink holds what the SDM writes. scannerAnswering runs a daemon
 * thread that records those commands in received and answers them until stop() sets stopped.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.mobileorder.sdm.SDMRepository;
import com.garrobex.mobileorder.sdm.ScanDTO;
import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.ScannerCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbackDiscoverBluetooth;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SppScannerTest {
    static final String ADDR = "00:11:22:33:44:55";
    /**
     * Synchronized, since the SDM calls back from its link threads while the test reads; byte[]
     * data is recorded as text.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    Application app;
    BluetoothDevice device;
    SdmHandler sdm;

    @Before
    public void startSdmWithAPairedScanner() {
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDR);
        // Bonded and listed as bonded, as an already paired scanner would be.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        startSdm();
    }

    /**
     * Kept apart from the before-method so a test can start the SDM again after deinit on the same
     * paired adapter.
     */
    void startSdm() {
        sdm = SdmSingleton.getInstance();
        sdm.setLogging(app, true, new File(app.getFilesDir(), "sdm_log.txt").getPath());
        assertEquals(0, sdm.init(app, new iSdmCallbacks() {
            public void onReceiveData(String a, int type, int b, int ant, int rssi, Object data) {
                events.add("data " + a + " " + type + " " + (data instanceof byte[] ? new String((byte[]) data) : data));
            }
            public void onConnectionStatus(String a, int state) { events.add("state " + a + " " + state); }
            public void onDexDataResult(String a, DexStatus s, String m, byte[] d) { }
        }, null));
        idle();
    }

    @After
    public void stop() {
        // Set first, so scanner threads stop looping before the SDM and the shadow devices are
        // torn down.
        stopped = true;
        sdm.deinit();
        ShadowBluetoothDevice.reset();
        System.clearProperty("robolectric.bindRealServices");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (String e : events) {
            // Keeps only the number after the last space: "state 00:11:22:33:44:55 6" gives 6.
            if (e.startsWith("state ")) states.add(Integer.parseInt(e.substring(e.lastIndexOf(' ') + 1)));
        }
        return states;
    }

    // Real threads carry the link; the piped socket streams wake their reader within a second
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 20 s of real time, each round sleeping 20 ms and then idling the main looper; the
        // final assert prints the events seen.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(events.toString(), done.getAsBoolean());
    }

    @Test
    public void connectTwiceReceiveScanAndDisconnect() throws Exception {
        assertEquals(0, sdm.connect(ADDR, "Scanfob-2006", 1));
        waitFor(() -> events.contains("state " + ADDR + " 3"));
        // The first event is state 2, before the state 3 just awaited.
        assertEquals("state " + ADDR + " 2", events.get(0));
        waitFor(() -> sdm.getConnectedDeviceList().get(ADDR).getSetupDone());
        assertEquals(0, sdm.connect(ADDR, "Scanfob-2006", 1)); // already connected: nothing new
        idle();
        // Still only states 2 and 3: the repeated connect added no event.
        assertEquals(2, events.size());

        List<ScanDTO> appScans = Collections.synchronizedList(new ArrayList<>());
        // Collects the app-side scan flow on the unconfined dispatcher, so each scan is added in
        // whatever thread emits it, with no looper needed; cancelled once checked.
        Job collecting = FlowKt.launchIn(FlowKt.onEach(SDMRepository.INSTANCE.getScansFlow(), (scan, continuation) -> {
            appScans.add(scan);
            return Unit.INSTANCE;
        }), CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined()));
        // A socket asked of the same device on the same UUID reaches the SDM's link, so writing to
        // its feeder is the scanner sending.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).getInputStreamFeeder().write("0123456789\r".getBytes());
        // One scan must reach both the callback, as type 1 without the CR, and the repository
        // flow.
        waitFor(() -> events.contains("data " + ADDR + " 1 0123456789") && appScans.size() == 1);
        assertEquals("0123456789", appScans.get(0).getScan());
        assertEquals(ADDR, appScans.get(0).getBtAddr());
        collecting.cancel(null);

        assertEquals(0, sdm.disconnect(ADDR));
        waitFor(() -> events.contains("state " + ADDR + " 0"));
    }

    @Test
    public void connectingToAnUnreachableScannerOrWithBluetoothOff() throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.close(); // the device does not answer: its socket cannot connect
        // connect still returns 0; the failure arrives as states.
        assertEquals(0, sdm.connect(ADDR, "Restock-0042", 1));
        // Fail, reported as "trying" (6) while two retries run, then the last fail
        waitFor(() -> Collections.frequency(events, "state " + ADDR + " 1") == 3);
        idle();
        // 2, 6, 1 twice for the retried attempts, then 2, 1 for the last, which has nothing left
        // to retry.
        assertEquals(List.of(2, 6, 1, 2, 6, 1, 2, 1), states());

        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        // Sets both the adapter flag and the state-change broadcast, as the system does when
        // Bluetooth turns off.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(22, sdm.connect(ADDR, "Restock-0042", 1)); // Bluetooth is off
    }

    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read by scanner threads and set from stop(), hence volatile.
     */
    volatile boolean stopped;

    // The scanner at the other end of the socket: records each command it receives and answers it
    BluetoothSocket scannerAnswering(Function<String, String> reply) throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The sink holds the SDM's writes, so the scanner reads from it; the feeder feeds the
        // SDM's reads, so the scanner writes to it.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Thread scanner = new Thread(() -> {
            StringBuilder cmd = new StringBuilder();
            while (!stopped) {
                try {
                    int c = in.read();
                    cmd.append((char) c);
                    // A command ends at LF, or at CR unless it starts with '$': "\033Z\r" ends at
                    // its CR, while a "$:...\r\n" frame runs through the CR to the LF.
                    if (c == '\n' || (c == '\r' && cmd.charAt(0) != '$')) {
                        received.add(cmd.toString());
                        String answer = reply.apply(cmd.toString());
                        cmd.setLength(0);
                        // A null answer keeps the scanner silent, but the command is still
                        // recorded.
                        if (answer != null) {
                            out.write(answer.getBytes());
                            out.flush();
                        }
                    }
                } catch (IOException e) { // the thread that wrote last has ended: wait for the next write
                    SystemClock.sleep(5);
                }
            }
        });
        // Daemon, so a thread still blocked on read cannot keep the JVM running after the tests.
        scanner.setDaemon(true);
        scanner.start();
        return socket;
    }

    void connectConfigured(String name, Function<String, String> reply) throws Exception {
        // The answering thread starts only when a reply is given; with null the test feeds the
        // socket itself or needs no answers.
        if (reply != null) scannerAnswering(reply);
        assertEquals(0, sdm.connect(ADDR, name, 1));
        // Both the connected state and the finished setup are awaited, since setup commands follow
        // the connect.
        waitFor(() -> events.contains("state " + ADDR + " 3") && sdm.getConnectedDeviceList().get(ADDR).getSetupDone());
        // Drops the setup commands, so a test sees only the commands it causes.
        received.clear();
    }

    @Test
    public void controlAConnectedScanner() throws Exception {
        connectConfigured("Scanfob-2Di", cmd -> "\006"); // a Scanfob acknowledges every command
        assertEquals(0, sdm.sendScanCommand(ADDR));
        waitFor(() -> received.contains("\033Z\r"));
        assertEquals(0, sdm.sendCommand(ADDR, "\033BL1\r".getBytes()));
        waitFor(() -> received.contains("\033BL1\r"));
        assertEquals(0, sdm.setConstantRead(ADDR, true));
        // Constant read sends two commands, CR1 and TM1, checked in either order.
        waitFor(() -> received.containsAll(List.of("\033CR1\r", "\033TM1\r")));
        assertEquals(0, SdmSingleton.getInstance().setKeyboardMode(ADDR, 1));
        // Keyboard mode is followed by SV, both awaited together.
        waitFor(() -> received.containsAll(List.of("\033KB1\r", "\033SV\r")));
        assertEquals(1, sdm.setRTS(ADDR, true)); // served, but a Scanfob has no RTS line
        // 4 for an address the SDM has no connection to.
        assertEquals(4, sdm.sendScanCommand("00:11:22:33:44:99"));
    }

    @Test
    public void writeEpcOnAnRfidReader() throws Exception {
        List<Integer> results = Collections.synchronizedList(new ArrayList<>());
        // Write results come as local broadcasts; the -1 default shows only when the extra is
        // absent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_RESULT", -1));
            }
        }, new IntentFilter("com.garrobex.serialdevicemanager.WRITEEPC_RESPONSE"));
        // The reader answers its mode query with its mode and every other frame with status 0
        connectConfigured("Scanfob UHF-01", cmd -> cmd.startsWith("$:06000E") ? "$:0A00000E01\r\n" : "$:06000000\r\n");
        // writeEPC returns 0 on sending; the outcome, 1 here, comes later in the broadcast.
        assertEquals(0, sdm.writeEPC(ADDR, "E2004233B802011990507F36"));
        waitFor(() -> results.contains(1));
        // The 24 hex digits of the EPC sit inside the frame, which ends with CR LF.
        assertTrue(received.contains("$:2400120AE2004233B802011990507F360000\r\n"));
        assertEquals(0, sdm.writeUserData(ADDR, 0, "", "1234"));
        assertEquals(0, sdm.readUserData(ADDR, 16, 0, "")); // 16 bytes at address 0
        waitFor(() -> received.contains("$:0E001315030004\r\n"));
    }

    List<String> scans() {
        List<String> scans = new ArrayList<>();
        for (String e : new ArrayList<>(events)) {
            // Iterates a copy, since a link thread may append while this runs; stripping the "data
            // ADDR " prefix leaves type and text.
            if (e.startsWith("data ")) scans.add(e.substring(("data " + ADDR + " ").length()));
        }
        return scans;
    }

    @Test
    public void filtersAndScanModificationChangeWhatReachesTheApp() throws Exception {
        // Clips 2 characters at the start and 1 at the end, treats a repeat as new only after 60,
        // and allows length 13 only; reopenDataFilter then rebuilds the filter from these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_clip_scan_data_btn", true).putInt("filter_clip_at_start_sdm", 2).putInt("filter_clip_at_end_sdm", 1)
                .putBoolean("filter_see_as_new_sdm", true).putInt("filter_see_as_new_value_sdm", 60)
                .putBoolean("pref_tag_enable_filter_by_length", true).putString("pref_allow_length_equals", "13").commit();
        ((SdmSingleton) sdm).reopenDataFilter();
        // A silent scanner thread consumes the SDM's commands, and the test keeps the socket's
        // feeder to send scans itself.
        OutputStream scanner = shadowOf(scannerAnswering(cmd -> null)).getInputStreamFeeder();
        connectConfigured("Scanfob-2006", null);
        // AB0123456789Z has 13 characters, passes the length check and is clipped to 0123456789;
        // its repeat is dropped; SHORT fails the length check; CD9876543210Y becomes 9876543210.
        // Length is tested before clipping, since the clipped scans have 10 characters.
        for (String scan : new String[]{"AB0123456789Z", "AB0123456789Z", "SHORT", "CD9876543210Y"}) {
            scanner.write((scan + "\r").getBytes());
        }
        waitFor(() -> scans().size() == 2);
        assertEquals(List.of("1 0123456789", "1 9876543210"), scans());

        assertEquals(0, sdm.setRawMode(ADDR, true));
        idle();
        scanner.write("AB0123456789Z\r".getBytes());
        waitFor(() -> scans().size() == 3);
        // Raw mode skips clipping and repeat dropping: the same scan comes back whole, CR
        // included, as type 3.
        assertEquals("3 AB0123456789Z\r", scans().get(2));
    }

    // The scanner sends a last scan and goes out of range: the thread feeding its link ends
    static void goOutOfRange(BluetoothSocket socket) throws InterruptedException {
        // The write runs in its own thread and join waits for that thread to end: once a piped
        // stream's last writer thread is dead, the SDM's next read after the scan fails, and the
        // link is lost.
        Thread last = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write("0123456789\r".getBytes());
            } catch (IOException ignored) {
            }
        });
        last.start();
        last.join();
    }

    @Test
    public void reconnectsAfterALostLinkAndListsConnectedDevices() throws Exception {
        ScannerCommonParams common = sdm.getScannerCommonSettings();
        common.bAutoReconnect = true;
        // Auto-reconnect is switched on through the common settings, which must be accepted with
        // 0.
        assertEquals(0, sdm.setScannerCommonSettings(common));
        // Made before connecting, so it is the socket the SDM uses and goOutOfRange can end its
        // link.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        connectConfigured("Scanfob-2006", null);
        assertEquals(1, sdm.getConnectedDeviceList().size());

        goOutOfRange(socket);
        ShadowBluetoothDevice.reset(); // when it is back, a new link is made
        waitFor(() -> events.contains("state " + ADDR + " 4"));
        // By the time state 4 is seen, the device is gone from the connected list.
        assertEquals(0, sdm.getConnectedDeviceList().size());
        // Cleared so the next state 3 can only come from the reconnect.
        events.clear();
        waitFor(() -> events.contains("state " + ADDR + " 3"));
        assertEquals(List.of(ADDR), List.of(sdm.getConnectedDeviceList().get(0).getDeviceAddr()));
    }

    @Test
    public void discoversBluetoothDevicesForTheApp() {
        List<String> found = new ArrayList<>();
        iSdmCallbackDiscoverBluetooth callback = new iSdmCallbackDiscoverBluetooth() {
            public void onFoundBluetoothDevice(BluetoothDevice d, int rssi) { found.add(d.getAddress() + " " + rssi); }
            public void onScanBluetoothFinished() { found.add("finished"); }
            public void onErrorBluetoothDiscover(String error) { found.add(error); }
        };
        assertEquals(0, sdm.startDiscoverBluetooth(app, callback));
        assertTrue(sdm.isScanningBluetooth());
        // What the Bluetooth stack broadcasts while it discovers
        BluetoothDevice other = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:77");
        // RSSI travels as a short extra, as the stack sends it, and reaches the callback as -60.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(List.of("00:11:22:33:44:77 -60", "finished"), found);
        // The finished broadcast also ends the SDM's scanning state.
        assertFalse(sdm.isScanningBluetooth());

        assertEquals(0, sdm.startDiscoverBluetooth(app, callback));
        // Stopping by hand clears the SDM's flag and cancels discovery on the adapter.
        sdm.stopDiscoverBluetooth();
        assertFalse(sdm.isScanningBluetooth());
        assertFalse(app.getSystemService(BluetoothManager.class).getAdapter().isDiscovering());
    }

    @Test
    public void outOfRangeAndLowBatteryNotifications() throws Exception {
        // Turns on the out-of-range alarm; loadPreferences rereads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_alarm_out_of_range", true).commit();
        ((SdmSingleton) sdm).loadPreferences();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        connectConfigured("Scanfob-2006", null);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        // Level 20 is fed straight into the device handler, as if the scanner had reported it.
        sdm.getDeviceHandler().onBatteryLevel(ADDR, 20); // the level a scanner reports
        idle();
        Notification battery = notifications.getAllNotifications().get(0);
        assertEquals("SDM_Channel_low_battery", battery.getChannelId());
        // Exact text, including two spaces before Battery and the trailing newline.
        assertEquals("Device Scanfob-2006  Battery 20\n", shadowOf(battery).getContentText().toString());

        goOutOfRange(socket);
        waitFor(() -> events.contains("state " + ADDR + " 4"));
        // The out-of-range notification is expected first in the list, ahead of the battery one.
        Notification outOfRange = notifications.getAllNotifications().get(0);
        assertEquals("SDM_Channel_out_of_range", outOfRange.getChannelId());
        assertEquals("Device Scanfob-2006 is out of range", shadowOf(outOfRange).getContentText().toString());
        // Its sound is the app's disconnect raw resource.
        assertEquals("android.resource://com.garrobex.mobileorder/raw/disconnect", outOfRange.sound.toString());
    }

    @Test
    public void connectsTheLastDeviceWhenTheManagerStartsAgain() throws Exception {
        // With this preference the SDM connects the last device by itself when it starts again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_scan_and_connect_last_device", true).commit();
        connectConfigured("Scanfob-2006", null);
        sdm.deinit();
        // Resets the shadow devices so the restarted SDM makes a new link, as in the reconnect
        // test.
        ShadowBluetoothDevice.reset();
        events.clear();
        startSdm();
        waitFor(() -> events.contains("state " + ADDR + " 3"));
        // The device is connected again under the name it was first connected with.
        assertEquals("Scanfob-2006", sdm.getConnectedDeviceList().get(0).getDeviceName());
    }
}
